/*
 * Small working replacement for the auth server at https://api.auth-service.example, which can't
 * be had here. It serves the four endpoints the app posts to, form-encoded, keeps what it is told
 * in memory and answers from it. The registered projects are given when it starts:
 *   java stubs/authserver/AuthServer.java 8080 demo-id:demo-secret
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServer {

    private final HttpServer server;
    private final Map<String, String> projects = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();

    private AuthServer(int port, String... projectList) throws IOException {
        for (String project : projectList) {
            String[] idSecret = project.split(":", 2);
            projects.put(idSecret[0], idSecret[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0: a free one) with projects given as id:secret. */
    public static AuthServer start(int port, String... projectList) throws IOException {
        return new AuthServer(port, projectList);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token that the phone registered, or null. */
    public String pushToken(String phone) {
        return pushTokens.get(phone);
    }

    /** The access token issued for the client, or null. */
    public String issuedToken(String clientId) {
        return issuedTokens.get(clientId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        System.out.println("AuthServer: " + exchange.getRequestMethod() + " " + path + " " + form);
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (path.equals("/gcm")) {
            status = remember(form, pushTokens, "Phone", "Token");
        } else if (path.equals("/m/oauth2.0/authorize")) {
            String secret = projects.get(String.valueOf(form.get("client_id")));
            status = secret != null && secret.equals(form.get("client_secret")) ? 200 : 204;
        } else if (path.equals("/oauth2.0/authCallback")) {
            status = remember(form, issuedTokens, "client_id", "access_token");
        } else if (path.equals("/oauth2.0/profileCallback")) {
            status = form.get("client_id") != null && issuedTokens.containsKey(form.get("client_id")) ? 200 : 403;
        } else {
            status = 404;
        }
        String body = status == 200 ? "ok" : status == 400 ? "a field is missing"
                : status == 403 ? "no token issued for this client" : status == 404 ? "unknown endpoint" : "";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Keeps the value under the key when both fields are given: 200, else 400. */
    private static int remember(Map<String, String> form, Map<String, String> store, String key, String value) {
        if (form.get(key) == null || form.get(key).isEmpty() || form.get(value) == null || form.get(value).isEmpty()) {
            return 400;
        }
        store.put(form.get(key), form.get(value));
        return 200;
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        String[] projectList = new String[args.length - 1];
        System.arraycopy(args, 1, projectList, 0, projectList.length);
        AuthServer server = start(Integer.parseInt(args[0]), projectList);
        System.out.println("AuthServer listening on http://127.0.0.1:" + server.port());
    }
}
