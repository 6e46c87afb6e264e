// Stand-in for the QI-QWX cloud server: HTTPS on 127.0.0.1 with a certificate for 127.0.0.1 and
// localhost (stubs/src/host/resources/host/cloud-server.p12, signed by the CA that the app bundles
// as qi-qwx-cloud-ca.pem). GET serves the files in its folder; POST stores the body at the
// request path and answers JSON with the stored size and SHA-256. Settings (system properties):
// qi.cloud.port (0 = any free port) and qi.cloud.dir (default: a new temp folder).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CloudServer {
    private static final char[] PASSWORD = "qi-qwx-cloud".toCharArray();
    private static HttpsServer server;
    private static Path folder;

    private CloudServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            listen();
        } catch (Exception e) {
            throw new IllegalStateException("cloud server: " + e, e);
        }
        Host.notes.add("cloud server: " + address() + " folder " + folder);
    }

    private static void listen() throws Exception {
        String dir = System.getProperty("qi.cloud.dir", "");
        folder = dir.isEmpty() ? Files.createTempDirectory("qi-cloud") : Files.createDirectories(Path.of(dir).toAbsolutePath());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = CloudServer.class.getResourceAsStream("cloud-server.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        int port = Integer.parseInt(System.getProperty("qi.cloud.port", "0"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", CloudServer::handle);
        https.start();
        server = https;
    }

    /** The server's address, https://127.0.0.1:<port>/ . */
    public static String address() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The folder whose files GET serves and where POST stores bodies. */
    public static File folder() {
        return folder.toFile();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path target = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean inside = target.startsWith(folder) && !target.equals(folder);
            if (exchange.getRequestMethod().equals("POST") && inside) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Files.createDirectories(target.getParent());
                Files.write(target, body);
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
                JSONObject json = new JSONObject().put("path", exchange.getRequestURI().getPath())
                        .put("size", body.length).put("sha256", hex.toString());
                send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("GET") && inside && Files.isRegularFile(target)) {
                exchange.sendResponseHeaders(200, Files.size(target) == 0 ? -1 : Files.size(target));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(target, out);
                }
            } else {
                send(exchange, 404, ("not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
