/*
 * Stand-in for the app's backend, which is not available. It follows the HTTP contract in
 * ../shared/SERVER.md (relative to the repository): every path X of the app's service_root
 * (http://127.0.0.1:18080/ by default) is served at /X, stored photos under /photo/<name>, form-urlencoded
 * POSTs and one raw upload, always HTTP 200 with an integer error_code (0 ok, 2xx session or
 * permission, 3xx data). The state lives in memory for one run and starts from the data file
 * /backend/data.json (stubs/server/resources/backend/data.json); see Store.java for the endpoints.
 *
 * Start it by itself with: java -cp <android-all jar>:<classes>:stubs/server/resources backend.BackendServer [port]
 * Tests start it in-process with BackendServer.start(port) and stop it with stop().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    private static final String PHOTO_PREFIX = "photo/";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private BackendServer(int port) throws IOException {
        store = Store.load(); // before binding: a bound but unstarted HttpServer keeps its port
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        store.setPort(http.getAddress().getPort());
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1:port (0 picks a free port), loads the data file afresh and starts serving. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("backend: cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The port actually listened on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The last code issued for this phone; purpose null for registration, "change_password" for a forgotten password. */
    public String validationCode(String phone, String purpose) {
        return store.validationCode(phone, purpose);
    }

    public void setMinimumVersionCode(int v) {
        store.setMinimumVersionCode(v);
    }

    /** Copies of the stored health records: member_id, brc_id, received_time and value<field_id>. */
    public List<Map<String, String>> healthRecords() {
        return store.healthRecords();
    }

    /** An order's status as the order lists give it (0 cancelled, 1 valid, 2 not proven, 3 expired), or null if unknown. */
    public Integer orderStatus(int orderId) {
        return store.orderStatus(orderId);
    }

    /** A member's photo file name ("" if none) by member id or phone number, or null if there is no such member. */
    public String memberPhoto(String memberIdOrPhone) {
        return store.memberPhoto(memberIdOrPhone);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = start(port);
        System.out.println("backend: stand-in server listening on http://127.0.0.1:" + server.port() + "/");
        System.out.println("backend: seed logins (phone / password, role, member_id, name):");
        for (String line : server.store.seedLogins()) System.out.println("  " + line);
        System.out.println("backend: validation codes are printed here; stop with Ctrl-C.");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (path.startsWith(PHOTO_PREFIX)) {
                servePhoto(ex, path.substring(PHOTO_PREFIX.length()));
                return;
            }
            if (!store.hasEndpoint(path)) {
                send(ex, 404, "text/plain; charset=utf-8", ("no such path: /" + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new HashMap<>();
            // Only these two paths carry a query string (SERVER.md 1.1); everything else uses the body.
            if (path.equals("update_solutions") || path.equals("upload_photo")) {
                parseForm(ex.getRequestURI().getRawQuery(), params);
            }
            JSONObject reply;
            if (path.equals("upload_photo")) {
                reply = store.uploadPhoto(params, body, ex.getRequestMethod());
            } else {
                try {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                    reply = store.call(path, params);
                } catch (IllegalArgumentException badEncoding) {
                    reply = Store.error(303, "请求格式错误");
                }
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                send(ex, 200, "application/json; charset=utf-8",
                        Store.error(399, "服务器内部错误").toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private void servePhoto(HttpExchange ex, String name) throws IOException {
        byte[] bytes = store.photo(name); // names are [A-Za-z0-9_.-], so the raw path needs no decoding
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("no such photo: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "bmp" -> "image/bmp";
            default -> "application/octet-stream";
        };
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** k1=v1&k2=v2, URL-decoded as UTF-8 ('+' is a space); a later duplicate key wins. */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
