/*
 * Starts the packaged jar in a separate headless JVM with no arguments and checks that its usage
 * text names each program. Standard error is merged in, the output is read until the child closes
 * it, and only then is the exit awaited, for up to 60 s.
 */
package p2download;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.IoUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs after `mvn package`: the jar finds its programs among its own classes. */
class LauncherIT {

    @Test
    void jarWithoutArgumentsListsEveryProgram() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-jar", "target/p2download.jar").redirectErrorStream(true);
        // A UTF-8 locale for the child, so its Chinese text survives the UTF-8 decoding below.
        builder.environment().put("LC_ALL", "C.UTF-8");
        Process launcher = builder.start();
        String usage = IoUtil.read(launcher.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        for (String program : new String[]{"EclipseP2Downloader", "EclipseP2Downloaders", "SyncServer", "SyncClient"}) {
            assertTrue(usage.contains("程序：" + program + ","), usage);
        }
    }
}
