/*
 * Stand-in for the pay server (stubs/), not the real service. An HTTPS server on this machine's
 * loopback, port 443, reached by the code's host names through stubs/hosts and trusted through
 * the certificate the build makes (jdk.net.hosts.file and javax.net.ssl.trustStore). It keeps in
 * memory what its requests make: orders, unpaid until a test's own call marks them paid; youbi
 * balances, 0 until a test's own call sets one; a captcha for each order whose SMS arrived. The
 * config is stubs/config.json.
 */
package paystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PayServer {

    private static final String DISPLAY = "https://m.paysite.example/pay/sdk_pay_notify.php?ac=display&porder=";

    private final HttpsServer server;
    private volatile JSONObject servedConfig;
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastOrderId;
    private final Map<String, String> nextAnswers = new ConcurrentHashMap<>();
    private volatile boolean paidOnCreation;

    private PayServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static PayServer start() throws Exception {
        return new PayServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** A fresh copy of stubs/config.json, for a test to change and serve. */
    public JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8));
    }

    /** Serves this config from now on; null goes back to stubs/config.json. */
    public void serveConfig(JSONObject config) {
        servedConfig = config;
    }

    public void setBalance(String uid, double youbi) {
        balances.put(uid, youbi);
    }

    public double balance(String uid) {
        return balances.getOrDefault(uid, 0.0);
    }

    public String lastOrderId() {
        return lastOrderId;
    }

    public int orderCount() {
        return orders.size();
    }

    /** What the order's request carried, and its state. */
    public Map<String, String> order(String id) {
        return orders.get(id);
    }

    /** The next request of this ac gets this body, and nothing else happens for it. */
    public void answerNext(String ac, String body) {
        nextAnswers.put(ac, body);
    }

    /** The next order is paid as soon as it is made, as by a player who pays at once. */
    public void markPaidOnCreation() {
        paidOnCreation = true;
    }

    public void markPaid(String id) {
        orders.get(id).put("paid", "1");
    }

    /**
     * The SMS gateway: a message naming an order arrived; a captcha is made for it and sent to
     * the player's phone, where captcha() reads it.
     */
    public void receiveSms(String text) {
        Map<String, String> order = orders.get(text.substring(text.indexOf('#') + 1));
        order.put("captcha", String.format("%06d", random.nextInt(1000000)));
    }

    public String captcha(String id) {
        return orders.get(id).get("captcha");
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/pay/icon/")) {
                reply(exchange, "image/png", icon(path));
            } else if (path.endsWith("sdk_pay_page.php")) {
                String link = DISPLAY + params.get("porder");
                // A card pay's page is never shown, so it goes on by itself; the others wait for a tap.
                Map<String, String> order = orders.get(params.get("porder"));
                String page = order != null && order.containsKey("kastr")
                        ? "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + link + "\"></head></html>"
                        : "<html><body><a href=\"" + link + "\">pay</a></body></html>";
                reply(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                String set = nextAnswers.remove(params.getOrDefault("ac", ""));
                String json = set != null ? set : answer(params).toString();
                reply(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(Map<String, String> params) throws Exception {
        String ac = params.getOrDefault("ac", "");
        switch (ac) {
            case "config":
                return servedConfig != null ? servedConfig : config();
            case "youbi":
                return new JSONObject().put("stat", "success").put("youbi", String.format("%.2f", balance(params.get("uid"))));
            case "order":
            case "exchange":
                if (isEmpty(params.get("uid")) || isEmpty(params.get("token")) || !(parseMoney(params) > 0)) {
                    return new JSONObject().put("stat", "fail").put("msg", "bad order: uid, token and money are needed");
                }
                String id = newOrder(params);
                return "exchange".equals(ac) ? exchange(id, params) : orderReply(id, params);
            case "display":
                return display(orders.get(params.get("porder")));
            case "wocode":
                return wocode(orders.get(params.get("order")), params.get("code"));
            default:
                return new JSONObject().put("stat", "fail").put("msg", "unknown ac: " + ac);
        }
    }

    private String newOrder(Map<String, String> params) {
        String id;
        do {
            id = String.format("%d%019d", 2, Math.floorMod(random.nextLong(), 1000000000000000000L));
        } while (orders.containsKey(id));
        Map<String, String> order = new HashMap<>(params);
        order.put("paid", paidOnCreation ? "1" : "0");
        paidOnCreation = false;
        orders.put(id, order);
        lastOrderId = id;
        return id;
    }

    private JSONObject exchange(String id, Map<String, String> params) throws Exception {
        String uid = params.get("uid");
        double money = parseMoney(params);
        if (money > balance(uid)) {
            return new JSONObject().put("stat", "fail").put("order_stat", "0").put("order", id).put("msg", "youbi balance is not enough");
        }
        balances.put(uid, balance(uid) - money);
        orders.get(id).put("paid", "1");
        return new JSONObject().put("stat", "success").put("order_stat", "1").put("ordernum", id);
    }

    private JSONObject orderReply(String id, Map<String, String> params) throws Exception {
        String type = params.getOrDefault("pay_type", "");
        JSONObject channel = (servedConfig != null ? servedConfig : config()).getJSONObject("pay_channels").optJSONObject(type);
        JSONObject reply = new JSONObject().put("stat", "success").put("order", id);
        if (channel == null) {
            return new JSONObject().put("stat", "fail").put("msg", "no channel " + type);
        }
        switch (type) {
            case "77":
                String alipay = "partner=\"" + channel.optString("partner") + "\"&out_trade_no=\"" + id
                        + "\"&subject=\"" + params.get("subject") + "\"&body=\"" + params.get("body")
                        + "\"&total_fee=\"" + params.get("money") + "\"";
                return reply.put("params", alipay).put("sign", Base64.getEncoder().encodeToString(sha256(alipay)));
            case "89":
                String nonce = Long.toHexString(random.nextLong());
                long time = System.currentTimeMillis() / 1000;
                String prepay = "wx" + id;
                String signed = channel.optString("appid") + id + nonce + time + prepay;
                return reply.put("appid", channel.optString("appid")).put("partnerid", id.substring(0, 10))
                        .put("prepayid", prepay).put("noncestr", nonce).put("timestamp", time)
                        .put("package", "Sign=WXPay").put("sign", hex(sha256(signed)));
            case "78":
            case "79":
            case "80":
                return reply.put("phone_num", channel.optString("sms_number")).put("order_msg", channel.optString("key") + "#" + id);
            case "84":
                return reply.put("appid", channel.optString("appid")).put("appkey", channel.optString("appkey"))
                        .put("paycode", channel.optString("paycode"));
            default:
                return reply.put("url", "https://m.paysite.example/pay/sdk_pay_page.php?porder=" + id);
        }
    }

    /** A card must be digits, 10 to 19 of them, with a password of 6 to 19. */
    private JSONObject display(Map<String, String> order) throws Exception {
        if (order == null) {
            return new JSONObject().put("upstat", 0).put("stat", "fail").put("msg", "no such order");
        }
        String card = order.get("kastr");
        if (card != null && !(card.matches("\\d{10,19}") && order.getOrDefault("kapwd", "").matches("\\d{6,19}"))) {
            return new JSONObject().put("upstat", 1).put("stat", "fail").put("order_stat", "0")
                    .put("msg", "card number or password is wrong")
                    .put("back_url", "https://m.paysite.example/pay/sdk_pay_result.php?msg=card-01");
        }
        return new JSONObject().put("upstat", 1).put("stat", "success").put("order_stat", order.get("paid"));
    }

    /** With a code it checks the captcha; without, it tells whether one was made: 3, or 1. */
    private JSONObject wocode(Map<String, String> order, String code) throws Exception {
        if (order == null) {
            return new JSONObject().put("stat", -1).put("error_msg", "no such order");
        }
        String captcha = order.get("captcha");
        if (code == null) {
            return new JSONObject().put("stat", captcha == null ? 1 : 3);
        }
        if (captcha != null && captcha.equals(code)) {
            return new JSONObject().put("stat", "success");
        }
        return new JSONObject().put("stat", "fail").put("code", 604).put("error_msg", "captcha is wrong");
    }

    private byte[] icon(String path) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) throws Exception {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static double parseMoney(Map<String, String> params) {
        try {
            return Double.parseDouble(params.get("money"));
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
