/*
 * Calls ManApp.main in the same JVM with key=value arguments and checks what it prints and writes.
 * The cases are the usage listing when AppName is missing, a full EclipseP2Downloaders run, and
 * the refusals for a missing required parameter or an unknown program. launch captures the output,
 * and every window left open is disposed after each test.
 */
package p2download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManAppTest {
    @TempDir
    File dir;

    /**
     * Runs the launcher and returns what it printed; with no console it also opens the GUI, closed after.
     * The GUI waits until main is done: both scan the classpath, and on the test classpath that holds
     * multi-release jars, whose cached JarFile one scan closes under the other.
     */
    private static String launch(String... args) throws Exception {
        CountDownLatch mainDone = new CountDownLatch(1);
        // Blocks the event thread on the latch until main returns, so work main queues for that
        // thread starts only after main's scan is done.
        EventQueue.invokeLater(() -> {
            try {
                mainDone.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // One UTF-8 stream takes both out and err, and the same charset decodes it below.
        PrintStream capture = new PrintStream(printed, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            ManApp.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            mainDone.countDown();
        }
        return printed.toString("UTF-8");
    }

    @AfterEach
    void closeWindows() throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void withoutArgumentsPrintsUsageAndEveryProgramWithItsParameters() throws Exception {
        String usage = launch();
        assertTrue(usage.contains("需要程序入口参数，请设置：AppName"));
        for (String program : new String[]{"EclipseP2Downloader", "EclipseP2Downloaders", "SyncServer", "SyncClient"}) {
            assertTrue(usage.contains("程序：" + program + ","), program);
        }
        for (String parameter : new String[]{"url", "parserForceOverride", "scanDir", "BASE_PATH", "KEEP_SYNC"}) {
            assertTrue(usage.contains("参数：" + parameter + ","), parameter);
        }
    }

    @Test
    void runsTheNamedProgramWithTheGivenValuesAndDefaultsForTheRest() throws Exception {
        // the value keeps every '=' after the first one
        File scanDir = new File(dir, "scan=1");
        // A target file with one repository location; port 9 on loopback is expected to have no
        // listener.
        FileUtil.writeUtf8String("<repository location=\"http://127.0.0.1:9/repo\"/>", new File(scanDir, "a.target"));
        launch("AppName=EclipseP2Downloaders", "scanDir=" + scanDir, "outputDir=" + dir);
        // The scanned location is recorded under the generated name targetLocation1.
        assertEquals("targetLocation1",
                JSONUtil.readJSONObject(new File(dir, "targetLocationUrl.json"), StandardCharsets.UTF_8).getStr("http://127.0.0.1:9/repo"));
        // the download runs on; nothing serves that URL, so it ends in proxyError.txt
        File proxyError = new File(dir, "proxyError.txt");
        // awaitFile returns after 60 s even if the file never appears, so the assertion below is
        // what fails.
        TestServer.awaitFile(proxyError);
        assertTrue(proxyError.exists());
    }

    @Test
    void missingRequiredParameterOrUnknownProgramRunsNothing() throws Exception {
        // Without scanDir nothing runs, so no targetLocationUrl.json is written. An unknown
        // AppName only prints its message.
        assertTrue(launch("AppName=EclipseP2Downloaders", "outputDir=" + dir).contains("缺少必须的参数：scanDir"));
        assertFalse(new File(dir, "targetLocationUrl.json").exists());
        assertTrue(launch("AppName=NoSuchProgram").contains("程序入口不存在，请修改：NoSuchProgram"));
    }
}
