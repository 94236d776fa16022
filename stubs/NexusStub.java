/*
 * Stand-in for Nexus Repository Manager's REST API, used by p2download.nexus.NexusP2ProxyCreator.
 * It is not Nexus: it keeps repositories in memory and answers only the calls that class makes.
 * Start: java stubs/NexusStub.java   (listens on 127.0.0.1:8081)
 *   POST   /service/rest/v1/repositories/{format}/{type}  JSON body with "name": creates it
 *   GET    /service/rest/v1/repositories/                 lists them (name, format, type, url)
 *   DELETE /service/rest/v1/repositories/{name}           removes it
 * A request without Basic authorization gets 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NexusStub {
    private static final String PREFIX = "/service/rest/v1/repositories/";
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    private static final Map<String, String> repositories = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        server.createContext(PREFIX, NexusStub::handle);
        server.start();
        System.out.println("Nexus stand-in listening on http://127.0.0.1:8081");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        String method = exchange.getRequestMethod();
        // Any value starting with "Basic " passes, whatever the user and password; real Nexus
        // checks the credentials and answers 401 for wrong ones.
        if (auth == null || !auth.startsWith("Basic ")) {
            send(exchange, 401, "{\"message\":\"authentication required\"}");
        } else if ("GET".equals(method) && path[0].isEmpty()) {
            send(exchange, 200, "[" + String.join(",", repositories.values()) + "]");
        } else if ("POST".equals(method) && path.length == 2) {
            // Only the name is read from the body. Real Nexus validates the other settings of a
            // new repository, such as its storage and a proxy's remote URL, and the stub neither
            // checks nor keeps them.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = NAME.matcher(body);
            if (!matcher.find()) {
                send(exchange, 400, "{\"message\":\"name is required\"}");
            } else if (repositories.containsKey(matcher.group(1))) {
                send(exchange, 400, "{\"message\":\"repository " + matcher.group(1) + " already exists\"}");
            } else {
                String name = matcher.group(1);
                repositories.put(name, "{\"name\":\"" + name + "\",\"format\":\"" + path[0] + "\",\"type\":\"" + path[1]
                        + "\",\"url\":\"http://127.0.0.1:8081/repository/" + name + "\"}");
                send(exchange, 201, "");
            }
        } else if ("DELETE".equals(method) && path.length == 1) {
            send(exchange, repositories.remove(path[0]) != null ? 204 : 404, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
