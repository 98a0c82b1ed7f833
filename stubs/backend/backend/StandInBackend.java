package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the operator's ticketing backend, which can't be had here. A small HTTP server
 * (JDK com.sun.net.httpserver) on 127.0.0.1:{@value #PORT} that speaks the app's protocol:
 * one POST endpoint per region ({@code /api/fi}, {@code /api/se}, the region settings' api_url)
 * taking a signed JSON request with {@code command}, GET {@code <api_url>/ping}, the payment
 * provider's page ({@code /pay/<id>}), the web pages the app opens ({@code /web/...}), the alerts
 * feed ({@code /alerts}), the place search of the Places stand-in ({@code /places?query=}) and the shop logo ({@code /files/logo.png}). Replies are computed by
 * {@link BackendCommands} from the request, the in-memory state and the catalogue in
 * stubs/backend/catalogue.json, and signed like the app's RequestSigner signs.
 *
 * Tests and the app's start run it in-process through {@link #start()}; alone it runs with
 * {@link #main(String[])} (see README).
 */
public class StandInBackend implements HttpHandler {
    public static final int PORT = 47321;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** Keys of the JVM-wide server and its live handler: test sandboxes load this class in their own class loaders. */
    private static final String SERVER_KEY = "standin.backend.server";
    private static final String HANDLER_KEY = "standin.backend.handler";
    private static StandInBackend instance;
    private static boolean sharedWithOtherJvm;

    private final BackendCommands commands;
    private volatile boolean down;

    private StandInBackend(BackendCommands commands) {
        this.commands = commands;
    }

    /**
     * Starts the server once per JVM; later calls only make sure this class loader's handler (and
     * so its state) is the one serving, since each Robolectric sandbox loads this class anew.
     */
    public static synchronized void start() {
        if (instance == null) instance = new StandInBackend(new BackendCommands(loadCatalogue(), BASE));
        if (sharedWithOtherJvm) return;
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(SERVER_KEY);
            if (running == null) {
                running = bind();
                if (running == null) {
                    sharedWithOtherJvm = true;
                    return;
                }
                System.getProperties().put(SERVER_KEY, running);
            }
            if (System.getProperties().get(HANDLER_KEY) != instance) {
                HttpServer server = (HttpServer) running;
                if (System.getProperties().get(HANDLER_KEY) != null) server.removeContext("/");
                server.createContext("/", instance);
                System.getProperties().put(HANDLER_KEY, instance);
            }
        }
    }

    /** Binds the port; while another JVM (a parallel build) holds it, waits, then shares its stand-in (null). */
    private static HttpServer bind() {
        long deadline = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
                server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "stand-in-backend");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    if (isStandInRunning()) {
                        System.err.println("stand-in backend: port " + PORT + " held by another JVM's stand-in; using it");
                        return null;
                    }
                    throw new IllegalStateException("stand-in backend: port " + PORT + " is busy", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException("stand-in backend: cannot start", e);
            }
        }
    }

    /** Forgets every consumer, transaction, payment and file state (tests). */
    public static synchronized void reset() {
        start();
        instance.down = false;
        instance.commands.reset();
    }

    /** Seeds a registered consumer of a region ("fi" or "se"), for tests of the app's login. */
    public static synchronized void addConsumer(String region, String email, String password) {
        start();
        instance.commands.addConsumer(region, email, password);
    }

    /** Seeds a registered consumer whose phone still awaits its SMS code (lastSmsCode()), for the start's activation step. */
    public static synchronized void addConsumer(String region, String email, String password, String phone) {
        start();
        instance.commands.addConsumer(region, email, password, phone);
    }

    /** The code of the last SMS the stand-in "sent" to verify a new phone number. */
    public static synchronized String lastSmsCode() {
        start();
        return instance.commands.lastSmsCode();
    }

    /** The consumerdispute requests received since the last reset (id, category, text, timestamp, login). */
    public static synchronized List<JSONObject> receivedDisputes() {
        start();
        return instance.commands.receivedDisputes();
    }

    /** The remote-log lines (command "logger": tag, text, timestamp) received since the last reset. */
    public static synchronized List<JSONObject> receivedLogLines() {
        start();
        return instance.commands.receivedLogLines();
    }

    /** While down, every request (ping too) gets HTTP 503, as an unreachable backend. */
    public static synchronized void setDown(boolean down) {
        start();
        instance.down = down;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in backend on " + BASE + "  (regions: " + BASE + "/api/fi, " + BASE + "/api/se)");
        Thread.currentThread().join();
    }

    private static boolean isStandInRunning() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/fi/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 && new String(readAll(c.getInputStream()), StandardCharsets.UTF_8).contains("stand-in");
        } catch (IOException e) {
            return false;
        }
    }

    /** The catalogue file: -Dbackend.catalogue, else stubs/backend/catalogue.json from the project folder. */
    private static JSONObject loadCatalogue() {
        List<Path> candidates = new ArrayList<>();
        String configured = System.getProperty("backend.catalogue");
        if (configured != null) candidates.add(Paths.get(configured));
        candidates.add(Paths.get("stubs", "backend", "catalogue.json"));
        try {
            // <project>/<build dir>/test-classes -> <project>/stubs/backend
            Path classes = Paths.get(StandInBackend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(classes.getParent().getParent().resolve("stubs/backend/catalogue.json"));
        } catch (Exception ignored) {
            // no code source: rely on the working folder
        }
        for (Path p : candidates) {
            if (Files.isRegularFile(p)) {
                try {
                    String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                    return new JSONObject(text.replace("{base}", BASE));
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in backend: bad catalogue " + p, e);
                }
            }
        }
        throw new IllegalStateException("stand-in backend: catalogue.json not found in " + candidates);
    }

    // ------------------------------------------------------------------ signing

    /**
     * The app's RequestSigner.signObject: lowercase hex HMAC-SHA256 (key = the key's UTF-8 bytes)
     * of the top-level names except "hash", sorted, as name=String.valueOf(value), joined by '&'.
     */
    static String signObject(JSONObject json, String key) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!"hash".equals(name)) names.add(name);
        }
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) sb.append('&');
            sb.append(name).append('=').append(String.valueOf(json.opt(name)));
        }
        return hmacHex(key, sb.toString());
    }

    static String hmacHex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (down) {
                send(exchange, 503, "text/plain", "");
            } else if (path.endsWith("/ping")) {
                send(exchange, 200, "application/json", commands.ping());
            } else if (path.startsWith("/api/") && "POST".equals(method)) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", commands.handle(body));
            } else if (path.equals("/places")) {
                send(exchange, 200, "application/json", commands.places(query.getOrDefault("query", "")));
            } else if (path.equals("/alerts")) {
                send(exchange, 200, "application/json", commands.alertsFeed());
            } else if (path.startsWith("/pay/")) {
                String[] parts = path.substring(5).split("/");
                String action = parts.length > 1 ? parts[1] : "";
                String redirect = commands.paymentPageAction(parts[0], action);
                if (redirect != null) {
                    exchange.getResponseHeaders().set("Location", redirect);
                    send(exchange, 302, "text/html", "<html><body><a href=\"" + redirect + "\">Back to the app</a></body></html>");
                } else {
                    send(exchange, 200, "text/html", commands.paymentPage(parts[0], action));
                }
            } else if (path.equals("/files/logo.png")) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = Base64.getDecoder().decode(commands.logoBase64());
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(png);
                }
            } else if (path.startsWith("/web/") || path.startsWith("/webshop")) {
                String[] parts = path.replaceFirst("^/", "").split("/");
                String page = path.startsWith("/webshop") ? "webshop" : (parts.length > 1 ? parts[1] : "");
                String shop = !path.startsWith("/webshop") && parts.length > 2 ? parts[2] : "";
                String html = commands.webPage(page, shop, query.getOrDefault("p", ""));
                send(exchange, html != null ? 200 : 404, "text/html", html != null ? html : "<html><body>Not found</body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "stand-in backend error: " + e);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
