/*
 * Tests the file sync server and client against each other over HTTP on 127.0.0.1. startServer
 * runs once, before any test, and starts one SyncServer on a free port with the shared temporary
 * serverDir as its base path. Every test uses the static server URL and that directory, so files
 * one test leaves there are still present for the next. The tests in turn call the /fileinfo,
 * /download and /uploadfile endpoints directly, run the client as its own JVM for one pass, and
 * start two DownloadTasks on one file against a slow local server.
 */
package p2download.filesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import p2download.AppParameter;
import p2download.ManApp;
import p2download.TestServer;

class SyncTest {
    @TempDir
    static File serverDir;
    private static String server;

    @BeforeAll
    static void startServer() throws Exception {
        int port = TestServer.freePort();
        // The property is set before SyncServer is constructed, and all requests below also go to
        // 127.0.0.1.
        System.setProperty("SyncServer.host", "127.0.0.1");
        // run must return while the server keeps answering, since otherwise startServer would
        // never finish and no test would start.
        new SyncServer().run(new AppParameter(new String[]{"port=" + port, "BASE_PATH=" + serverDir}));
        server = "http://127.0.0.1:" + port;
    }

    /**
     * Either a non-OK status or an exception such as a dropped connection counts as refused, so
     * the escape checks pass whichever way the server rejects a request.
     */
    private static boolean refused(HttpRequest request) {
        try (HttpResponse response = request.execute()) {
            return !response.isOk();
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    void serverAnswersFileInfoDownloadsAndUploadsInsideBasePathOnly() {
        // "served" is 6 bytes in UTF-8, which is the size checked below; the "sub" folder is
        // created on the way.
        File file = FileUtil.writeUtf8String("served", new File(serverDir, "sub/a.txt"));
        JSONObject info = JSONUtil.parseObj(HttpRequest.get(server + "/fileinfo?md5=true&path=sub/a.txt").execute().body());
        assertTrue(info.getBool("exists"));
        assertTrue(info.getBool("isFile"));
        assertEquals(6L, info.getLong("size"));
        assertEquals(file.lastModified(), info.getLong("lastModified"));
        assertEquals(SecureUtil.md5(file), info.getStr("md5"));
        // A missing file gives exists=false in the JSON rather than an error status.
        assertFalse(JSONUtil.parseObj(HttpRequest.get(server + "/fileinfo?path=none.txt").execute().body()).getBool("exists"));

        assertEquals("served", HttpRequest.get(server + "/download?path=sub/a.txt").execute().body());
        assertEquals(404, HttpRequest.get(server + "/download?path=none.txt").execute().getStatus());
        // A path naming a folder gets the same 404 as a missing file.
        assertEquals(404, HttpRequest.get(server + "/download?path=sub").execute().getStatus());

        // The upload source sits next to serverDir, not inside it, so "../" plus its name points
        // at a real file just outside the base path.
        File upload = FileUtil.writeUtf8String("uploaded", new File(serverDir.getParentFile(), serverDir.getName() + "-up.txt"));
        // The form's path is resolved under the base path, and the missing "new" folder must be
        // created by the server.
        assertTrue(HttpRequest.post(server + "/uploadfile").form("file", upload).form("path", "new/b.txt").execute().isOk());
        assertEquals("uploaded", FileUtil.readUtf8String(new File(serverDir, "new/b.txt")));

        assertTrue(refused(HttpRequest.get(server + "/download?path=../" + upload.getName())));
        assertTrue(refused(HttpRequest.get(server + "/fileinfo?path=../" + upload.getName())));
        assertTrue(refused(HttpRequest.post(server + "/uploadfile").form("file", upload).form("path", "../escaped.txt")));
        // Checks that the refused upload also wrote nothing outside the base path.
        assertFalse(new File(serverDir.getParentFile(), "escaped.txt").exists());
        // The upload source lies outside the @TempDir, so JUnit would not delete it.
        FileUtil.del(upload);
    }

    @Test
    void clientSyncsOnceAndExitsWhenKeepSyncIsFalse(@TempDir File clientDir) throws Exception {
        // The names hold a space, '&', '#' and a non-ASCII character, which break a query string
        // unless encoded: '&' splits parameters and '#' starts a fragment.
        File local = FileUtil.writeUtf8String("only on client", new File(clientDir, "local a&b#c 中.txt"));
        File differs = FileUtil.writeUtf8String("old", new File(clientDir, "sub/differs x&y#z.txt"));
        FileUtil.writeUtf8String("server copy", new File(serverDir, "sub/differs x&y#z.txt"));
        // The client copy is 60 s older than the server copy, so the server copy is expected to
        // replace it.
        differs.setLastModified(System.currentTimeMillis() - 60_000);
        File newer = FileUtil.writeUtf8String("newer on client", new File(clientDir, "newer.txt"));
        // Here the server copy is 60 s older, so the client keeps its own text.
        FileUtil.writeUtf8String("older on server", new File(serverDir, "newer.txt")).setLastModified(System.currentTimeMillis() - 60_000);
        // .tmp is listed in IGNORE_EXTENSIONS, so this file must not reach the server.
        FileUtil.writeUtf8String("ignored", new File(clientDir, "skip.tmp"));

        // The client runs in a separate JVM on the same classpath through ManApp, with the port
        // taken from the server URL after its last ':'. inheritIO puts its output in the test log.
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), ManApp.class.getName(), "AppName=SyncClient",
                "port=" + server.substring(server.lastIndexOf(':') + 1), "BASE_PATH=" + clientDir, "SERVER_IP=127.0.0.1",
                "KEEP_SYNC=false", "SCAN_INTERVAL_MINUTES=0", "IGNORE_EXTENSIONS=.downloadtemp,.tmp").inheritIO().start();
        // With KEEP_SYNC=false the client should exit after one pass. It is killed before the
        // assertion so that a hung client does not outlive the test.
        boolean ended = client.waitFor(60, TimeUnit.SECONDS);
        client.destroyForcibly();
        assertTrue(ended, "the client process did not end");

        assertEquals("only on client", FileUtil.readUtf8String(new File(serverDir, "local a&b#c 中.txt")));
        assertEquals("server copy", FileUtil.readUtf8String(differs));
        assertEquals("newer on client", FileUtil.readUtf8String(newer));
        assertFalse(new File(serverDir, "skip.tmp").exists());
        // The local file is still there after the upload, so uploading copies rather than moves.
        assertTrue(local.exists());
    }

    @Test
    void aSecondDownloadOfAFileStillDownloadingLeavesItToTheFirst(@TempDir File clientDir) throws Exception {
        // The latch holds the slow server in the middle of its body until the second task has had
        // its chance.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The response announces 4 bytes but sends only "da" at first. The other two bytes,
            // "ta", follow after the latch opens, so the whole body is "data".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("da".getBytes());
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write("ta".getBytes());
            exchange.close();
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/big.bin";
        File dest = new File(clientDir, "big.bin");
        Thread first = new Thread(new DownloadTask(url, dest.getAbsolutePath()));
        first.start();
        // Waits until the first task's request has reached the server, so the second task starts
        // while that download is still open.
        while (requests.get() == 0) {
            Thread.sleep(10);
        }
        Thread second = new Thread(new DownloadTask(url, dest.getAbsolutePath()));
        second.start();
        // Gives the second task up to 2 s to return while the first is still blocked.
        second.join(2000);
        release.countDown();
        first.join(10_000);
        second.join(10_000);
        slow.stop(0);

        // A count of 1 shows the second task sent no request, and the full "data" shows the first
        // task finished the file.
        assertEquals(1, requests.get());
        assertEquals("data", FileUtil.readUtf8String(dest));
    }
}
