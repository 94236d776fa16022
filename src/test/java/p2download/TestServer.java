/*
 * Each request is handled on the server's own threads, which append to requests and stamp
 * lastRequest. Tests read both from their own thread through count and awaitIdle. The static
 * helpers pick an unused port and wait for files written by background downloads.
 */
package p2download;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: serves a folder under a path prefix on 127.0.0.1 and records each request as "METHOD /path".
 */
public class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Copy-on-write, so handler threads can add entries while the test thread streams over the
     * list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the test thread sees the times written by handler threads.
     */
    private volatile long lastRequest = System.currentTimeMillis();

    public TestServer(String prefix, File root) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back. Backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(prefix, exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            lastRequest = System.currentTimeMillis();
            // The prefix is cut off and the rest is resolved under root. For example, prefix
            // "/mirror/" and path "/mirror/simple/p2.index" give root/simple/p2.index.
            File file = new File(root, path.substring(prefix.length()));
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            if (!file.isFile()) {
                // A length of -1 sends no body. A HEAD reply carries the file length in
                // Content-Length for size comparisons, but no content.
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** A port on 127.0.0.1 that nothing listens on now. */
    public static int freePort() throws IOException {
        // Binding port 0 and closing the socket right away yields a port with nothing bound to it
        // at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to 60 s for a file that a download on another thread writes. */
    public static void awaitFile(File file) throws InterruptedException {
        // 600 checks, 100 ms apart. On timeout it returns without error, leaving the caller's
        // assertion to fail.
        for (int i = 0; i < 600 && !file.exists(); i++) {
            Thread.sleep(100);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public long count(String request) {
        return requests.stream().filter(request::equals).count();
    }

    /** Waits until no request has come for 1.5 s. */
    public void awaitIdle() throws InterruptedException {
        // The first 500 ms gives just-queued downloads time to send their first request before
        // idleness is judged.
        Thread.sleep(500);
        while (System.currentTimeMillis() - lastRequest < 1500) {
            Thread.sleep(100);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
