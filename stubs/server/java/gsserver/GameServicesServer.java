// Stand-in for the game-services server (settings, impression confirm, GI bid and video, network
// bids, purchase validation, media files): a small HTTP server on the loopback interface built on
// the JDK's com.sun.net.httpserver. It answers from its data files (class path gsserver/) and the
// request, one route per AdsSettings *_URL. Its public mutable fields are the test knobs.
package gsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServicesServer {
    /** In data files, this stands for the server's own base URL (e.g. http://127.0.0.1:8080/). */
    public static final String BASE_URL_PLACEHOLDER = "{{BASE_URL}}";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // --- settings route knobs ---
    /** HTTP status of the settings answer; anything but 200 answers an error page. */
    public volatile int settingsStatus = 200;
    /** When set, the settings answer is this body instead of settings.json (e.g. non-JSON). */
    public volatile String settingsBody = null;
    /** Number of settings requests received, and the query string of the last one. */
    public final AtomicInteger settingsRequests = new AtomicInteger();
    public volatile String lastSettingsQuery;
    /** When set, the settings answer waits until this is counted down (at most 20 s). */
    public volatile CountDownLatch settingsGate = null;

    // --- GI (in-house) route knobs ---
    /** When set, the GI bid answer is this body instead of gi_bid.json. */
    public volatile String giBidBody = null;
    /** When set, the GI video answer is this body instead of gi_video.json. */
    public volatile String giVideoBody = null;
    public final AtomicInteger giBidRequests = new AtomicInteger();
    public final AtomicInteger giVideoRequests = new AtomicInteger();

    // --- purchase validation route knobs ---
    /** Whether pay/validate accepts receipts: it answers "not valid" unless a test sets this. */
    public volatile boolean validationAccepted = false;
    /** HTTP status of the validation answer; anything but 200 answers an error page. */
    public volatile int validationStatus = 200;
    public final AtomicInteger validationRequests = new AtomicInteger();
    /** When set, the validation answer waits until this is counted down (at most 20 s). */
    public volatile CountDownLatch validationGate = null;
    private final java.util.Set<String> validatedReceipts = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // --- network bid and impression confirm route knobs ---
    /** Milliseconds a network bid answer waits before it is sent. */
    public volatile int bidDelayMs = 0;
    public final AtomicInteger bidRequests = new AtomicInteger();
    /** While set, the confirm route answers {"status":"ERROR"}. */
    public volatile boolean confirmFails = false;
    public final AtomicInteger confirmRequests = new AtomicInteger();
    /** Impression ids the confirm route answered OK, in order. */
    public final java.util.List<String> confirmedImpressions = new java.util.concurrent.CopyOnWriteArrayList<>();

    private GameServicesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);

        // One context per route; each helper adds its own below.
        server.createContext("/settings", this::settings);
        server.createContext("/gs/bid", this::giBid);
        server.createContext("/gs/video", this::giVideo);
        server.createContext("/media/", this::media);
        server.createContext("/pay/validate", this::payValidate);
        server.createContext("/bid/unity", this::networkBid);
        server.createContext("/bid/vungle", this::networkBid);
        server.createContext("/bid/admob", this::networkBid);
        server.createContext("/bid/facebook", this::networkBid);
        server.createContext("/confirm", this::confirm);

        server.start();
    }

    public static GameServicesServer start(int port) {
        try {
            return new GameServicesServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // --- routes ---

    private void settings(HttpExchange exchange) throws IOException {
        settingsRequests.incrementAndGet();
        lastSettingsQuery = exchange.getRequestURI().getRawQuery();
        await(settingsGate);

        if (settingsStatus != 200) {
            respond(exchange, settingsStatus, "text/plain", "error");
            return;
        }

        String body = settingsBody;
        respond(exchange, 200, "application/json", body != null ? body : dataFile("settings.json"));
    }

    private void giBid(HttpExchange exchange) throws IOException {
        giBidRequests.incrementAndGet();
        String body = giBidBody;
        respond(exchange, 200, "application/json", body != null ? body : dataFile("gi_bid.json"));
    }

    private void giVideo(HttpExchange exchange) throws IOException {
        giVideoRequests.incrementAndGet();
        String body = giVideoBody;
        respond(exchange, 200, "application/json", body != null ? body : dataFile("gi_video.json"));
    }

    /** media/NAME serves the data file media/NAME; media/NAME.zip zips media/NAME/index.html and meta.json. */
    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        try {
            if (!name.endsWith(".zip")) {
                respond(exchange, 200, "application/octet-stream", dataFile("media/" + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String dir = "media/" + name.substring(0, name.length() - ".zip".length()) + "/";
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (String entry : new String[] { "index.html", "meta.json" }) {
                    out.putNextEntry(new ZipEntry(entry));
                    out.write(dataFile(dir + entry).getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
            respond(exchange, 200, "application/zip", zip.toByteArray());
        } catch (IOException e) {
            respond(exchange, 404, "text/plain", "no such media");
        }
    }

    /**
     * pay/validate?user=&type=&sku=&receipt=&q=<purchase data JSON>: {"status":"OK"}, "DUPLICATE" for a receipt
     * accepted before, or "INVALID". Only accepted when the knob is set and the purchase data names the receipt and SKU.
     */
    private void payValidate(HttpExchange exchange) throws IOException {
        validationRequests.incrementAndGet();
        await(validationGate);

        if (validationStatus != 200) {
            respond(exchange, validationStatus, "text/plain", "error");
            return;
        }

        java.util.Map<String, String> params = new java.util.HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query != null ? query : "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }

        String receipt = params.getOrDefault("receipt", ""), sku = params.getOrDefault("sku", ""), data = params.getOrDefault("q", "");
        String status = "INVALID";
        if (validationAccepted && !receipt.isEmpty() && !sku.isEmpty() && data.contains(receipt) && data.contains(sku))
            status = validatedReceipts.add(receipt) ? "OK" : "DUPLICATE";

        respond(exchange, 200, "application/json", "{\"status\":\"" + status + "\"}");
    }

    /**
     * bid/NETWORK?app=&country=&user_id=&wins= (facebook also &token=): {"ecpm": the network's eCPM in bids.json, "id": a new bid id}.
     */
    private void networkBid(HttpExchange exchange) throws IOException {
        bidRequests.incrementAndGet();
        String network = exchange.getRequestURI().getPath().substring("/bid/".length());
        try {
            Thread.sleep(bidDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        try {
            double ecpm = new org.json.JSONObject(dataFile("bids.json")).getJSONObject(network).getDouble("ecpm");
            respond(exchange, 200, "application/json", "{\"ecpm\":" + ecpm + ",\"id\":\"" + network + "-" + bidRequests.get() + "\"}");
        } catch (org.json.JSONException e) {
            respond(exchange, 404, "text/plain", "no bids for " + network);
        }
    }

    /** confirm?app=&user=&q={"id":impression id,"user":,"custom":{}}: {"status":"OK"}, or "ERROR" while the knob is set. */
    private void confirm(HttpExchange exchange) throws IOException {
        confirmRequests.incrementAndGet();
        String query = exchange.getRequestURI().getRawQuery(), q = "";
        for (String pair : (query != null ? query : "").split("&"))
            if (pair.startsWith("q="))
                q = java.net.URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);

        String status = "ERROR";
        try {
            if (!confirmFails) {
                confirmedImpressions.add(new org.json.JSONObject(q).getString("id"));
                status = "OK";
            }
        } catch (org.json.JSONException e) {
            status = "ERROR";
        }
        respond(exchange, 200, "application/json", "{\"status\":\"" + status + "\"}");
    }

    // --- helpers ---

    public static void await(CountDownLatch gate) {
        try {
            if (gate != null)
                gate.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A data file's text, with the base URL placeholder replaced by this server's base URL. */
    public String dataFile(String name) throws IOException {
        try (InputStream in = GameServicesServer.class.getResourceAsStream("/gsserver/" + name)) {
            if (in == null)
                throw new IOException("no data file " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(BASE_URL_PLACEHOLDER, baseUrl());
        }
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
