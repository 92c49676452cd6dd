package wtdapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's server (/wtdapi and /hydapi on port 38830), which cannot be had here.
 * One HTTPS server answers for every host name the app uses; the JVM's hosts file points those names
 * at this machine and its trust store holds the key that build/prepare.sh makes. State lives in
 * memory ({@link Store}), seeded from the JSON files beside this one; every answer is computed from
 * that state and the request. Parameters come from the URL query and, for form or JSON requests, the body.
 */
public final class WtdApi {
    public static final int PORT = 38830;
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** How much of the session a route checks. */
    public enum Check { NONE, TOKEN, FULL }

    public interface Route {
        Object handle(Call c) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static final Map<String, Check> CHECKS = new HashMap<>();
    private static HttpsServer server;
    public static Store store;

    private WtdApi() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        store = Store.load();
        Accounts.register();
        Customers.register();
        Masters.register();
        Entrusts.register();
        Shipments.register();
        Reports.register();
        Statements.register();
        Feedback.register();
        String ks = System.getProperty("wtdapi.keystore", "target/wtdapi.jks");
        char[] pass = "wtdapi".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The address that the hosts file gives the app's host names.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", WtdApi::serve);
        server.start();
        System.out.println("[wtdapi] listening on " + server.getAddress());
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Adds a route: a path such as /wtdapi/mLogin, or a prefix ending in / for /hydapi/file/query/{id}. */
    public static void route(String path, Check check, Route route) {
        ROUTES.put(path, route);
        CHECKS.put(path, check);
    }

    public static Map<String, Object> reply(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    public static Map<String, Object> ok(String msg) {
        return reply(1, msg);
    }

    /** Code 1 with one more key. */
    public static Map<String, Object> ok(String msg, String key, Object value) {
        Map<String, Object> m = ok(msg);
        m.put(key, value);
        return m;
    }

    private static void serve(HttpExchange ex) {
        try {
            Call c = new Call(ex);
            String key = c.path;
            while (!ROUTES.containsKey(key) && key.length() > 1) {
                key = key.substring(0, key.lastIndexOf('/', key.length() - 2) + 1);
            }
            Route route = ROUTES.get(key);
            Object out;
            if (route == null) {
                send(ex, 404, "text/plain", ("no route " + c.path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (WtdApi.class) {
                out = session(c, CHECKS.get(key));
                if (out == null) {
                    out = route.handle(c);
                }
            }
            if (out instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) out);
            } else {
                send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Null when the session passes, else the reply: code 9 for a stale token or an expired password. */
    private static Object session(Call c, Check check) {
        if (check == Check.NONE) {
            return null;
        }
        Store.Account a = store.account(c.get("mobile"));
        if (a == null || a.token == null || !a.token.equals(c.get("token"))) {
            return reply(9, "账号在其他设备登录，请重新登录！");
        }
        c.account = a;
        if (check == Check.FULL && a.daysLeft() <= 0) {
            return reply(9, "您的密码已到期，请修改密码后重新登录");
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** One request: its path, its parameters (query, form or JSON body), its raw body and its account. */
    public static final class Call {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final byte[] body;
        public final String contentType;
        public JsonObject json;
        public Store.Account account;

        Call(HttpExchange ex) throws Exception {
            path = ex.getRequestURI().getPath();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            body = bytes.toByteArray();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            String form = contentType.contains("form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : "";
            for (String q : new String[]{ex.getRequestURI().getRawQuery(), form}) {
                for (String pair : q == null || q.isEmpty() ? new String[0] : q.split("&")) {
                    int i = pair.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                    params.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
            if (contentType.contains("json") && body.length > 0) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        params.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }
}
