/*
 * Stand-in for the central and portal servers (https://central.example/api/v1/…,
 * https://portal.example/api/v1/…): one HTTPS server on 127.0.0.1:443, named through the hosts
 * file given with -Djdk.net.hosts.file, and a plain HTTP one for the host media.example on
 * 127.0.0.2:80, where no HTTPS answers. Both serve the files of stubs/files under /files/. Devices, lists and Pix orders live in memory; provider codes,
 * plans, the opening notice and its image come from stubs/central.json. As a billing and licence
 * stand-in it grants nothing by itself: an order stays pending unless test code marks it paid.
 */
package net.brilara.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CentralStub {
    public static final Path HOME = Paths.get("stubs");
    public static JSONObject config;
    public static HttpsServer https;
    static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    static final Map<String, String> INSTALLATIONS = new ConcurrentHashMap<>();
    public static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Device {
        String id, key, expires = "";
        final Map<String, JSONObject> lists = new LinkedHashMap<>();
    }

    public static final class Order {
        String device;
        public String status = "pending";
        int days, cents;
        boolean renewed;
    }

    /** An answer other than 200, with its HTTP code. */
    static final class Refusal extends Exception {
        final int code;
        Refusal(int code) { this.code = code; }
    }

    public static synchronized void start() throws Exception {
        if (https != null) return;
        reset();
        char[] password = "fastplayer".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(HOME.resolve("server.p12"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/v1/", CentralStub::api);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/files/", CentralStub::file);
            server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task); t.setDaemon(true); return t; }));
            server.start();
        }
    }

    /** Forgets every device and order and reads the configuration again. */
    public static synchronized void reset() throws Exception {
        DEVICES.clear(); INSTALLATIONS.clear(); ORDERS.clear();
        config = new JSONObject(new String(Files.readAllBytes(HOME.resolve("central.json")), StandardCharsets.UTF_8));
    }

    /** What the portal does when the user sends a list to a paired device. */
    public static void portalList(String device, JSONObject list) throws Exception {
        Device d = DEVICES.get(device);
        synchronized (d) { d.lists.put(list.getString("id"), list); }
    }

    static void api(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            if (path.startsWith("opening-notice")) { notice(exchange, path); return; }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            if (path.equals("register")) { send(exchange, 201, register(body, key)); return; }
            Device device = DEVICES.get(body.optString("device_id"));
            if (device == null || !device.key.equals(key)) throw new Refusal(401);
            synchronized (device) { send(exchange, 200, answer(path, body, device)); }
        } catch (Refusal refusal) {
            send(exchange, refusal.code, new JSONObject().toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception error) {
            send(exchange, 500, String.valueOf(error).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    static synchronized JSONObject register(JSONObject body, String key) throws Exception {
        String installation = body.optString("installation");
        if (installation.isEmpty() || key.isEmpty()) throw new Refusal(400);
        if (INSTALLATIONS.containsKey(installation)) throw new Refusal(409);
        Device device = new Device();
        device.id = "FP-" + hex(8);
        device.key = key;
        DEVICES.put(device.id, device);
        INSTALLATIONS.put(installation, device.id);
        return new JSONObject().put("device_id", device.id);
    }

    static JSONObject answer(String path, JSONObject body, Device device) throws Exception {
        switch (path) {
            case "status":
                return new JSONObject().put("device_id", device.id).put("platform", "Android").put("expires_at", device.expires);
            case "provider": {
                JSONObject provider = config.getJSONObject("providers").optJSONObject(body.optString("code").trim());
                if (provider == null) throw new Refusal(404);
                return provider;
            }
            case "portal/pair": {
                byte[] token = new byte[32];
                RANDOM.nextBytes(token);
                return new JSONObject().put("authorization", "https://portal.example/listas/#t="
                        + Base64.getUrlEncoder().withoutPadding().encodeToString(token));
            }
            case "sync": {
                JSONArray local = body.optJSONArray("local_inventory");
                for (int i = 0; local != null && i < local.length(); i++) device.lists.put(local.getJSONObject(i).getString("id"), local.getJSONObject(i));
                if (body.optBoolean("hide_all_playlists")) device.lists.clear();
                JSONArray hide = body.optJSONArray("hide_playlists");
                for (int i = 0; hide != null && i < hide.length(); i++) device.lists.remove(hide.getString(i));
                return new JSONObject().put("saved", true).put("playlists", new JSONArray(device.lists.values()));
            }
            case "pix/plans":
                return new JSONObject().put("plans", config.getJSONArray("plans"));
            case "pix/quote": {
                JSONArray plans = config.getJSONArray("plans");
                for (int i = 0; i < plans.length(); i++) {
                    if (plans.getJSONObject(i).getInt("days") != body.optInt("days")) continue;
                    Order order = new Order();
                    order.device = device.id;
                    order.days = plans.getJSONObject(i).getInt("days");
                    order.cents = plans.getJSONObject(i).getInt("retail_cents");
                    String id = hex(10);
                    ORDERS.put(id, order);
                    return new JSONObject().put("id", id).put("days", order.days).put("cents", order.cents);
                }
                throw new Refusal(400);
            }
            case "pix/create": case "pix/check": case "pix/cancel":
                return pix(path.substring(4), body.optString("order_id"), device);
            default:
                throw new Refusal(404);
        }
    }

    static JSONObject pix(String action, String id, Device device) throws Exception {
        Order order = ORDERS.get(id);
        if (order == null || !order.device.equals(device.id)) throw new Refusal(404);
        JSONObject answer = new JSONObject().put("status", order.status);
        if (order.status.equals("paid")) {
            if (action.equals("cancel")) return answer;
            if (!order.renewed) {
                Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                Instant from = device.expires.isEmpty() ? now : Instant.parse(device.expires);
                device.expires = (from.isAfter(now) ? from : now).plus(order.days, ChronoUnit.DAYS).toString();
                order.renewed = true;
            }
            return answer.put("renewed", true).put("expires_at", device.expires);
        }
        if (action.equals("cancel")) order.status = "canceled";
        if (order.status.equals("canceled")) return answer.put("status", "canceled").put("safe_to_replace", true);
        if (action.equals("check")) return answer;
        String text = pixText(id, order.cents);
        return answer.put("qr_code", text).put("qr_code_base64", Base64.getEncoder().encodeToString(png(text)));
    }

    /** A Pix copy-and-paste text: EMV fields (id, length, value) closed by their CRC16. */
    static String pixText(String txid, int cents) throws Exception {
        String account = field("00", "br.gov.bcb.pix") + field("01", config.getString("pix_key"));
        String text = field("00", "01") + field("26", account) + field("52", "0000") + field("53", "986")
                + field("54", String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100)) + field("58", "BR")
                + field("59", "FASTPLAYER") + field("60", "SAO PAULO") + field("62", field("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return text + String.format(Locale.ROOT, "%04X", crc & 0xFFFF);
    }

    static String field(String id, String value) { return id + String.format(Locale.ROOT, "%02d", value.length()) + value; }

    static byte[] png(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void notice(HttpExchange exchange, String path) throws Exception {
        JSONObject notice = config.optJSONObject("notice");
        if (path.equals("opening-notice/image")) {
            send(exchange, 200, Files.readAllBytes(HOME.resolve("files").resolve(config.getString("notice_image"))), "image/png");
        } else {
            send(exchange, 200, (notice == null ? new JSONObject().put("enabled", false) : notice).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = HOME.resolve("files").resolve(name).normalize();
        if (!file.startsWith(HOME.resolve("files")) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file), name.endsWith(".png") ? "image/png" : "audio/x-mpegurl");
    }

    static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format(Locale.ROOT, "%02X", b & 255));
        return text.toString();
    }
}
