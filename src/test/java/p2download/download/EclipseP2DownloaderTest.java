/*
 * Mirrors stub p2 repositories served from stubs/p2site and checks the files written under a
 * temporary output directory. Each mirror call runs a downloader and then waits until the serving
 * site goes quiet, because downloads go on after run returns. Tests cover simple and composite
 * repositories, metadata packed as jar or xz, rerun rules for stored metadata and checksums,
 * fallback to mirrors, the pool monitor's idle end, and the multi-target scanner. The shared
 * server lives for the whole class, while servers for built sites are opened inside single tests.
 */
package p2download.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import p2download.AppParameter;
import p2download.TestServer;
import p2download.thread.ThreadPoolMonitor;

class EclipseP2DownloaderTest {
    /**
     * Holds simple and composite repositories. Simple's artifacts.xml and its two jars are the
     * reference bytes for every mirror check.
     */
    private static final File SITE = new File("stubs/p2site");
    private static final String PLUGIN = "plugins/stub.plugin_1.0.0.jar";
    private static final String FEATURE = "features/stub.feature_1.0.0.jar";
    /**
     * Shared by all tests, so its request counts build up across them. Tests compare counts before
     * and after a step rather than absolute values.
     */
    private static TestServer server;

    @TempDir
    Path out;

    @BeforeAll
    static void start() throws Exception {
        // Set once before any test runs and never cleared.
        System.setProperty("isGuiMode", "true");
        server = new TestServer("/", SITE);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Arguments are parsed first, then url and outputDir are put over them, so these two always
     * win. The wait is on the site actually serving, which is not always the shared server.
     */
    private void mirror(TestServer site, String url, String... args) throws InterruptedException {
        AppParameter parameter = new AppParameter(args);
        parameter.put("url", url);
        parameter.put("outputDir", out.toString());
        new EclipseP2Downloader().run(parameter);
        site.awaitIdle();
    }

    /**
     * dir must hold url.txt naming the shared server's URL for dir, a content.xml, and an
     * artifacts.xml and both jars that are byte-identical to the stub's simple repository. So dir
     * must be a copy of simple.
     */
    private void assertMirrored(String dir) {
        File repo = out.resolve(dir).toFile();
        assertEquals(server.url("/" + dir), FileUtil.readUtf8String(new File(repo, "url.txt")));
        assertTrue(new File(repo, "content.xml").isFile());
        assertArrayEquals(FileUtil.readBytes(new File(SITE, "simple/artifacts.xml")), FileUtil.readBytes(new File(repo, "artifacts.xml")));
        assertArrayEquals(FileUtil.readBytes(new File(SITE, "simple/" + PLUGIN)), FileUtil.readBytes(new File(repo, PLUGIN)));
        assertArrayEquals(FileUtil.readBytes(new File(SITE, "simple/" + FEATURE)), FileUtil.readBytes(new File(repo, FEATURE)));
    }

    @Test
    void mirrorsSimpleRepositoryWithArtifactsAtTheirMappedPaths() throws Exception {
        mirror(server, server.url("/simple"));
        assertMirrored("simple");
    }

    @Test
    void mirrorsEachChildOfCompositeRepositoryAtItsOwnPath() throws Exception {
        // The composite's own metadata lands under composite, and its child under its own path,
        // simple, exactly as in a direct mirror.
        mirror(server, server.url("/composite"));
        assertTrue(out.resolve("composite/compositeArtifacts.xml").toFile().isFile());
        assertTrue(out.resolve("composite/compositeContent.xml").toFile().isFile());
        assertMirrored("simple");
    }

    @Test
    void readsArtifactsFileFromJarOrXz() throws Exception {
        // Two copies of simple without artifacts.xml. One gets the file zipped as artifacts.jar
        // and the other gets it xz-compressed as artifacts.xml.xz.
        File root = out.resolve("sites").toFile();
        for (String repo : new String[]{"jar", "xz"}) {
            FileUtil.copyContent(new File(SITE, "simple"), new File(root, repo), true);
            FileUtil.del(new File(root, repo + "/artifacts.xml"));
        }
        ZipUtil.zip(new File(root, "jar/artifacts.jar"), false, new File(SITE, "simple/artifacts.xml"));
        try (OutputStream xz = new XZOutputStream(Files.newOutputStream(root.toPath().resolve("xz/artifacts.xml.xz")), new LZMA2Options())) {
            Files.copy(new File(SITE, "simple/artifacts.xml").toPath(), xz);
        }
        // A second server serves the built sites and is stopped once both mirrors finish.
        try (TestServer sites = new TestServer("/", root)) {
            mirror(sites, sites.url("/jar"));
            mirror(sites, sites.url("/xz"));
        }
        // The jars can only be located through the mappings inside the packed artifacts file, so
        // their presence shows it was read.
        for (String repo : new String[]{"jar", "xz"}) {
            assertTrue(out.resolve(repo + "/" + PLUGIN).toFile().isFile(), repo);
            assertTrue(out.resolve(repo + "/" + FEATURE).toFile().isFile(), repo);
        }
    }

    @Test
    void rerunWithCheckFileMd5KeepsVerifiedArtifactsAndFetchesCorruptedOnes() throws Exception {
        mirror(server, server.url("/simple"));
        // The plugin is overwritten with other bytes. The feature stays intact, and its GET count
        // is noted first.
        FileUtil.writeUtf8String("corrupted", out.resolve("simple/" + PLUGIN).toFile());
        long before = server.count("GET /simple/" + FEATURE);

        // With checkFileMd5, the rerun must fetch the plugin again, which assertMirrored checks
        // through the bytes, but make no new GET for the intact feature.
        mirror(server, server.url("/simple"), "checkFileMd5=true");

        assertMirrored("simple");
        assertEquals(before, server.count("GET /simple/" + FEATURE));
    }

    @Test
    void rerunReadsStoredArtifactsFileUnlessForcedOrItsSizeDiffers() throws Exception {
        String artifacts = "GET /simple/artifacts.xml";
        // Run 1 fetches artifacts.xml. Run 2 finds the stored non-empty file and sends no GET.
        // Forcing adds one GET. Compare mode with equal sizes sends only a HEAD. Once text is
        // appended, the stored size no longer matches Content-Length, and one more GET follows.
        mirror(server, server.url("/simple"));
        long fetched = server.count(artifacts);

        mirror(server, server.url("/simple"));
        assertEquals(fetched, server.count(artifacts));

        mirror(server, server.url("/simple"), "parserForceOverride=true");
        assertEquals(fetched + 1, server.count(artifacts));

        mirror(server, server.url("/simple"), "parserCompareOverrideParser=true");
        assertEquals(fetched + 1, server.count(artifacts));
        FileUtil.appendUtf8String("<!-- stale -->", out.resolve("simple/artifacts.xml").toFile());
        mirror(server, server.url("/simple"), "parserCompareOverrideParser=true");
        assertEquals(fetched + 2, server.count(artifacts));
        assertMirrored("simple");
    }

    @Test
    void triesEachMirrorAndRecordsUnservedUrlsInProxyError() throws Exception {
        // Nothing listens on this port, so the requested URL always fails and every file has to
        // come from the listed mirror.
        int closedPort = TestServer.freePort();
        try (TestServer mirrorSite = new TestServer("/mirror/", SITE)) {
            // One mirror URL per line; this mirror site serves SITE under /mirror/, so path simple
            // is found at /mirror/simple/.
            FileUtil.writeUtf8String(mirrorSite.url("/mirror") + "\n", out.resolve("mirrors.txt").toFile());
            // the https form of each mirror is tried first, and a plain HTTP server never answers it
            String url = "http://127.0.0.1:" + closedPort + "/simple";
            mirror(mirrorSite, url, "downloaderTimeout=1000");
            // The feature is the file awaited before checking for idleness, since the first
            // attempts only time out.
            TestServer.awaitFile(out.resolve("simple/" + FEATURE).toFile());
            mirrorSite.awaitIdle();
            // url.txt keeps the requested URL rather than the mirror that served it, and no URL is
            // recorded as unserved.
            assertEquals(url, FileUtil.readUtf8String(out.resolve("simple/url.txt").toFile()));
            assertTrue(out.resolve("simple/" + PLUGIN).toFile().isFile());
            assertFalse(out.resolve("proxyError.txt").toFile().exists());

            // /gone exists neither at the closed port nor on the mirror, so this URL ends up alone
            // in proxyError.txt.
            String unserved = "http://127.0.0.1:" + closedPort + "/gone";
            mirror(mirrorSite, unserved, "downloaderTimeout=1000");
            TestServer.awaitFile(out.resolve("proxyError.txt").toFile());
            assertEquals(unserved, FileUtil.readUtf8String(out.resolve("proxyError.txt").toFile()).trim());
        }
    }

    @Test
    void poolMonitorEndsOnceThePoolHasBeenIdleForTheIdleTime() throws Exception {
        // A one-thread pool that never receives a task, so it is idle from the start.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Built with a 200 ms idle time, a check that always returns false, and the name prefix
        // idle. Its thread is found by the resulting name and must end within 5 s.
        new ThreadPoolMonitor(pool, 200, TimeUnit.MILLISECONDS, running -> false, "idle");
        Thread monitor = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> "idle线程池任务监视器".equals(thread.getName())).findFirst().get();
        monitor.join(5000);
        // Shutdown comes only after the join, so the monitor's end can only come from the idle
        // time.
        pool.shutdown();
        assertFalse(monitor.isAlive());
    }

    @Test
    void downloadersPrintEachTargetUrlOnceSaveTargetLocationsAndMirrorThem() throws Exception {
        String simple = server.url("/simple");
        String composite = server.url("/composite");
        File scan = out.resolve("scan").toFile();
        // simple appears twice, once with a trailing slash in a nested file, and composite once.
        // Both forms of simple must count as one location.
        FileUtil.writeUtf8String("<repository location=\"" + simple + "\"/>", new File(scan, "a.target"));
        FileUtil.writeUtf8String("<repository location=\"" + simple + "/\"/>\n<repository location=\"" + composite + "\"/>",
                new File(scan, "nested/b.target"));
        AppParameter parameter = new AppParameter(new String[]{"scanDir=" + scan, "outputDir=" + out});
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to count printed URLs and is restored in finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new EclipseP2Downloaders().run(parameter);
            server.awaitIdle();
        } finally {
            System.setOut(console);
        }

        List<String> lines = Arrays.asList(printed.toString("UTF-8").split("\\R"));
        // Each distinct location is printed exactly once on a line of its own.
        assertEquals(1, Collections.frequency(lines, simple));
        assertEquals(1, Collections.frequency(lines, composite));
        JSONObject locations = JSONUtil.readJSONObject(out.resolve("targetLocationUrl.json").toFile(), StandardCharsets.UTF_8);
        assertEquals(new HashSet<>(Arrays.asList(simple, composite)), locations.keySet());
        // Which URL gets which generated name is not fixed, so the names are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("targetLocation1", "targetLocation2")), new HashSet<>(locations.values()));
        assertTrue(out.resolve("composite/compositeArtifacts.xml").toFile().isFile());
        assertMirrored("simple");
    }
}
