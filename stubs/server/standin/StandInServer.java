/*
 * Stand-in for the shop's outside HTTP servers (assets.example, the shop's pages and category
 * feeds, the push-registration server), which do not exist here. The app reaches it through the
 * JVM's proxy settings, so its own URLs stay as they are. GET serves the file
 * stubs/data/<host>/<path>; POST .../platformapp/register records the registration and answers
 * {"endpoint_id": ...} made for it. HTTPS goes through a CONNECT tunnel to a TLS server whose
 * certificate, made by the JDK's keytool for assets.example, the JVM is set to trust.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    public static final File DATA = new File("stubs/data");

    private final File data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnels;
    private static SSLContext tls;

    public StandInServer(File data) {
        this.data = data;
    }

    /**
     * Starts on 127.0.0.1 (port 0: any free port) and points the JVM's HTTP and HTTPS proxies at it.
     */
    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));

        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tlsServer.createContext("/", this::handle);
        tlsServer.setExecutor(Executors.newCachedThreadPool());
        tlsServer.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptTunnels, "stand-in tunnels");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnels.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Each request as "METHOD http://host/path" or "METHOD https://host/path". */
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
        requests.add(exchange.getRequestMethod() + (exchange instanceof HttpsExchange ? " https://" : " http://") + host + path);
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

    /**
     * Answers each CONNECT with 200, then relays the tunnel's bytes to and from the TLS server.
     */
    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                Socket client = tunnels.accept();
                InputStream in = client.getInputStream();
                // The CONNECT request ends with an empty line; TLS starts only after the answer.
                for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; ) {
                    last = last << 8 | c;
                }
                Socket target = new Socket("127.0.0.1", tlsServer.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                relay(in, target);
                relay(target.getInputStream(), client);
            } catch (IOException e) {
                // closed by stop(), or a tunnel that failed
            }
        }
    }

    private static void relay(InputStream from, Socket to) {
        Thread pump = new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side closed
            }
        }, "stand-in relay");
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * A key and a self-signed certificate for assets.example, made once per JVM by the JDK's
     * keytool; the same context serves the TLS server and is what the JVM's HTTPS clients trust.
     */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = new File(Files.createTempDirectory("standin").toFile(), "standin.p12");
            char[] password = "standin".toCharArray();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=assets.example",
                        "-ext", "SAN=dns:assets.example").redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + output);
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
                store.getParentFile().delete();
            }
        }
        return tls;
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
