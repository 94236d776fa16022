/*
 * Starts NexusStub as a separate JVM from its single source file and waits for port 8081 to accept
 * connections. It then runs NexusP2ProxyCreator.main against the stub and reads the repositories
 * back through quaryList. The stub is killed in a finally block so that the port is freed even
 * when an assertion fails.
 */
package p2download.nexus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.json.JSONObject;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NexusP2ProxyCreatorTest {

    @Test
    void mainCreatesTheFiveMavenProxiesAndQuaryListReturnsThem() throws Exception {
        Process nexus = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NexusStub.java")
                .inheritIO().start();
        try {
            // Polls up to 300 times at 100 ms, about 30 s. If the port never opens, the loop ends
            // anyway and main fails against a closed port.
            for (int i = 0; i < 300; i++) {
                try (Socket socket = new Socket("127.0.0.1", 8081)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            NexusP2ProxyCreator.main(new String[0]);

            List<JSONObject> repositories = NexusP2ProxyCreator.quaryList();
            // The order is compared too. The stub lists repositories in the order they were
            // created, so this is the order in which main creates them.
            assertEquals(Arrays.asList("aliyun-eclipse", "rcptt-releases", "rcptt-snapshots", "0110", "cbi-releases"),
                    repositories.stream().map(r -> r.getStr("name")).collect(Collectors.toList()));
            for (JSONObject repository : repositories) {
                assertEquals("maven", repository.getStr("format"));
                assertEquals("proxy", repository.getStr("type"));
            }
        } finally {
            nexus.destroyForcibly().waitFor();
        }
    }
}
