/*
 * Stand-in for the shop's outside HTTP servers (assets.example, the shop's pages and category
 * feeds, the push-registration server), which do not exist here. The app reaches it through the
 * JVM's proxy setting, so its own URLs stay as they are. GET serves the file
 * stubs/data/<host>/<path>; POST .../platformapp/register records the registration and answers
 * {"endpoint_id": ...} made for it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final File DATA = new File("stubs/data");

    private final File data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public StandInServer(File data) {
        this.data = data;
    }

    /**
     * Starts on 127.0.0.1 (port 0: any free port) and points the JVM's HTTP proxy at it.
     */
    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each request as "METHOD http://host/path". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The body of each registration received. */
    public List<String> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = uri.getPath();
        requests.add(exchange.getRequestMethod() + " http://" + host + path);
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/platformapp/register")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            registrations.add(body);
            String answer = "{\"endpoint_id\":\"endpoint-" + host + "-" + registrations.size() + "\"}";
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(new File(data, host), path);
        if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + host + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".plist")) return "application/xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/json";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
