// Server replacement for the app's backend (JDK HttpServer, state in memory seeded from seed.json).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Replacement for the school platform's backend, which can't be had: one HTTP server on 127.0.0.1 that answers
 * the app's endpoints from an in-memory state seeded from seed.json. Every host of an area's Domain points here.
 * Start: StubServer [port] [seed file]; it also serves as a plain-HTTP proxy target for hosts the app names.
 */
public class StubServer {

    /** One request: the path, and the parameters of query string, form body or multipart body together. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public String body = "";
        /** The area whose Domain's api host the request came by ("/area/<id>" before the path), else "". */
        public String area = "";

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** An answer: status and body text (JSON unless a handler says otherwise). */
    public static class Resp {
        final int status;
        final String body;
        final String type;
        byte[] bytes;

        public Resp(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public Resp(int status, byte[] bytes, String type) {
            this(status, "", type);
            this.bytes = bytes;
        }
    }

    /** Thrown by a handler to refuse a request with the app's error body. */
    public static class Refused extends Exception {
        final Resp resp;

        public Refused(String code, String message) {
            super(message);
            resp = fail(code, message);
        }
    }

    public interface Handler {
        Resp handle(Req req) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Map<String, Handler> routes = new HashMap<>();
    public final Store store;

    public StubServer(int port, Path seed) throws IOException {
        store = Store.load(seed);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        Accounts.register(this);
        Contacts.register(this);
        Register.register(this, seed);
        Lbs.register(this, seed);
        Settings.register(this, seed);
        Apps.register(this, seed);
        Cloud.register(this);
        Messages.register(this);
        Favorites.register(this);
        Notices.register(this);
        SchoolAccounts.register(this);
        Homework.register(this);
        Media.register(this);
        Circle.register(this);
        Leave.register(this);
        Ads.register(this);
    }

    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Takes the requests of a route that are mine with h and hands the others to the route's earlier handler. */
    public void share(String path, Predicate<Req> mine, Handler h) {
        Handler other = handler(path);
        route(path, req -> mine.test(req) ? h.handle(req)
                : other != null ? other.handle(req) : error(404, status("404", "no such path: " + path)));
    }

    /** The handler of a path, for a route that an area shares with another. */
    public Handler handler(String path) {
        return routes.get(path);
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        Push.stop(this);
    }

    public static Resp json(Object o) {
        return new Resp(200, Json.write(o), "application/json; charset=utf-8");
    }

    public static Resp text(String s) {
        return new Resp(200, s, "text/plain; charset=utf-8");
    }

    /** Volley hands a non-2xx body to the app's error listener. */
    public static Resp error(int status, Object o) {
        return new Resp(status, Json.write(o), "application/json; charset=utf-8");
    }

    /** A refusal as the app reads it: VCRequest hands a 200 body holding "error" to the error listener. */
    public static Resp fail(String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", err);
        return json(m);
    }

    /** Success in the status envelope (CodeMessageParser2). */
    public static Resp ok(String message) {
        return json(status("1", message));
    }

    /** The app's status envelope: code "1" is success. */
    public static Map<String, Object> status(String code, String message) {
        Map<String, Object> st = new LinkedHashMap<>();
        st.put("code", code);
        st.put("message", message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", st);
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req req = read(ex);
            Handler h = routes.get(req.path);
            if (h == null) h = routes.get(req.path.substring(0, req.path.lastIndexOf('/') + 1)); // a folder's route
            if (h == null) {
                r = error(404, status("404", "no such path: " + req.path));
            } else {
                synchronized (store) {
                    r = h.handle(req);
                }
            }
        } catch (Refused e) {
            r = e.resp;
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, status("500", String.valueOf(e)));
        }
        byte[] out = r.bytes != null ? r.bytes : r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String area = "";
        if (path.startsWith("/area/")) {
            int end = path.indexOf('/', 6);
            area = path.substring(6, end < 0 ? path.length() : end);
            path = end < 0 ? "/" : path.substring(end);
        }
        Req req = new Req(ex.getRequestMethod(), path);
        req.area = area;
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
        form(req.params, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            multipart(req, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            req.body = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(req.params, req.body);
            }
        }
        return req;
    }

    private static void form(Map<String, String> into, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(Req req, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(headers, "name");
            if (name == null) continue;
            if (attr(headers, "filename") != null) {
                req.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                req.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int st = at + key.length() + 3;
        return headers.substring(st, headers.indexOf('"', st));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        if (!Files.exists(seed)) throw new IOException("seed file not found: " + seed);
        StubServer s = new StubServer(port, seed).start();
        System.out.println("stubs/server listening on " + s.base());
    }
}
