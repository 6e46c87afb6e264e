// Stand-in for the local protocol API that QiAgentAuthProvider calls: HTTP on 127.0.0.1, port 18968
// (18967 when that one is taken: the app tries both), bearer token from the setting
// qi.protocol.token (else a random one, printed in Host.notes). GET /actions lists the actions it
// knows; POST /action[?tenant=...] with {"action", "params"} runs one: send_message records a
// message for the tenant, list_messages answers the tenant's recorded messages.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProtocolApi {
    /** The bearer token every request must carry. */
    public static String token;
    /** The port it listens on (0 until started). */
    public static int port;
    /** Every message send_message recorded: {tenant, target, text}. */
    public static final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    private ProtocolApi() {
    }

    /** Starts the server once per process. */
    public static synchronized void start() {
        if (port != 0) return;
        token = System.getProperty("qi.protocol.token");
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            token = hex.toString();
        }
        HttpServer server;
        try {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18968), 0);
            } catch (BindException e) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18967), 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", ProtocolApi::handle);
        server.start();
        port = server.getAddress().getPort();
        Host.notes.add("protocol API: http://127.0.0.1:" + port + "/ (token " + token + ")");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = new JSONObject().put("error", "unauthorized");
            } else if (method.equals("GET") && path.equals("/actions")) {
                answer = new JSONObject().put("actions", new JSONArray()
                        .put(new JSONObject().put("name", "send_message").put("write", true)
                                .put("params", new JSONArray().put("target").put("text")))
                        .put(new JSONObject().put("name", "list_messages").put("write", false)
                                .put("params", new JSONArray())));
            } else if (method.equals("POST") && path.equals("/action")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                String tenant = "";
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null && query.startsWith("tenant=")) {
                    tenant = URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8);
                }
                JSONObject params = request.optJSONObject("params");
                String action = request.optString("action");
                if (action.equals("send_message")) {
                    JSONObject message = new JSONObject().put("tenant", tenant)
                            .put("target", params.optString("target")).put("text", params.optString("text"));
                    messages.add(message);
                    answer = new JSONObject().put("ok", true).put("action", action).put("id", messages.size())
                            .put("message", message);
                } else if (action.equals("list_messages")) {
                    JSONArray list = new JSONArray();
                    for (JSONObject message : messages) {
                        if (message.optString("tenant").equals(tenant)) list.put(message);
                    }
                    answer = new JSONObject().put("ok", true).put("action", action).put("messages", list);
                } else {
                    status = 404;
                    answer = new JSONObject().put("error", "unknown action: " + action);
                }
            } else {
                status = 404;
                answer = new JSONObject().put("error", "not found: " + method + " " + path);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
