/*
 * Stand-in for the network music device (not the device itself): an HTTPS server on this machine
 * that answers the API the app calls, so that the set-up and connect screens can run against it.
 * It keeps its sessions, the edit lock, the saved network settings and the addresses it reports,
 * and computes each answer from what the app sent. It serves the certificate that the app ships
 * (src/main/assets/device_certificate.pem), from device.p12 beside this file.
 *
 * Run on its own (as root, for port 443):
 *   java stubs/device/DeviceStandIn.java address=127.0.0.193 type=TYPE_STANDARD user=admin \
 *       password=admin deviceId=A1B2C3 networks=Office:WPA/WPA2,Guest:NONE
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceStandIn {

    public static final String KEYSTORE = "stubs/device/device.p12";
    private static final char[] KEYSTORE_PASSWORD = "profusion".toCharArray();

    private final Map<String, String> config;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, String> saved = new HashMap<>();
    private String lockHolder;
    private boolean accessPointOn = true;
    private int nextHost = 100;
    private HttpsServer server;
    private ExecutorService executor;

    /**
     * Settings, each with a default: address, port, type, user, password, deviceId, networks
     * (essid:security pairs, comma-separated) and keystore. An optional authKey is the device's
     * login key, as text.
     */
    public DeviceStandIn(Map<String, String> settings) {
        config = new HashMap<>(Map.of("address", "127.0.0.193", "port", "443", "type", "TYPE_STANDARD",
                "user", "admin", "password", "admin", "deviceId", "A1B2C3", "networks", "", "keystore", KEYSTORE));
        config.putAll(settings);
        for (String network : config.get("networks").split(",")) {
            if (!network.isEmpty()) {
                int colon = network.lastIndexOf(':');
                networks.put(network.substring(0, colon), network.substring(colon + 1));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        DeviceStandIn device = new DeviceStandIn(settings);
        device.start();
        System.out.println("Device stand-in on https://" + device.config.get("address") + ":" + device.config.get("port"));
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(config.get("keystore"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(config.get("address")),
                Integer.parseInt(config.get("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The network settings the app saved, as the form fields it sent.
     */
    public synchronized Map<String, String> savedSettings() {
        return new HashMap<>(saved);
    }

    public synchronized boolean isAccessPointOn() {
        return accessPointOn;
    }

    /**
     * What a restart loses: the sessions and the edit lock.
     */
    public synchronized void reboot() {
        sessions.clear();
        lockHolder = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        synchronized (this) {
            reply = answer(exchange, form);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected String answer(HttpExchange exchange, Map<String, String> form) {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login")) {
            return login(exchange, form);
        }
        if (path.equals("/config")) {
            return reply("CODE_OK", "\"type\":" + quote(config.get("type")) + ",\"deviceId\":" + quote(config.get("deviceId")));
        }
        String session = sessionOf(exchange);
        if (!sessions.contains(session)) {
            return reply("CODE_SESSION_INVALID", null);
        }
        switch (path) {
            case "/api/v1/config/getInfo":
                return reply("CODE_OK", "\"deviceId\":" + quote(config.get("deviceId")) + ",\"type\":" + quote(config.get("type")));
            case "/api/v1/config/network/edit":
                if (!"true".equals(form.get("force")) && lockHolder != null && !lockHolder.equals(session)) {
                    return reply("CODE_LOCKED", null);
                }
                lockHolder = session;
                return reply("CODE_OK", null);
            case "/api/v1/config/network/scan":
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, String> network : networks.entrySet()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"essid\":").append(quote(network.getKey()))
                            .append(",\"security\":").append(quote(network.getValue())).append('}');
                }
                return reply("CODE_OK", "\"device\":" + quote(form.get("device")) + ",\"networks\":[" + list + "]");
            case "/api/v1/config/network/save":
                if (!session.equals(lockHolder)) {
                    return reply("CODE_NOT_LOCKED", null);
                }
                save(form, "ra0");
                save(form, "eth0");
                return reply("CODE_OK", null);
            case "/api/v1/config/network/getStatus":
                return reply("CODE_OK", "\"ra0\":" + status("ra0") + ",\"eth0\":" + status("eth0")
                        + ",\"ism\":{\"enabled\":" + accessPointOn + "}");
            case "/api/v1/device/ism/stop":
                accessPointOn = false;
                return reply("CODE_OK", null);
            default:
                return reply("CODE_NOT_FOUND", null);
        }
    }

    /**
     * With user and password fields it checks them against the account it was started with.
     * Without, it wants the signed headers. With an authKey the token must be the HMAC-SHA256 of
     * "POST", its address, "/login" and the X-AUTH-Date, one per line; without, it can't know the
     * real key, so the token isn't checked.
     */
    private String login(HttpExchange exchange, Map<String, String> form) {
        boolean allowed;
        if (form.containsKey("user") || form.containsKey("password")) {
            allowed = config.get("user").equals(form.get("user")) && config.get("password").equals(form.get("password"));
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String date = exchange.getRequestHeaders().getFirst("X-AUTH-Date");
            allowed = date != null && authorization != null && (config.containsKey("authKey")
                    ? authorization.equals("HMAC-SHA256 token=" + sign("POST\n" + config.get("address") + "\n/login\n" + date))
                    : authorization.startsWith("HMAC-SHA256 token="));
        }
        if (!allowed) {
            return reply("CODE_AUTH_FAILED", null);
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "sessionId=" + session + "; Path=/");
        return reply("CODE_OK", null);
    }

    /**
     * Keeps the fields of one interface when the form carries its IP type. DHCP gets the next
     * free host of the device's own subnet; a static address is kept as given.
     */
    private void save(Map<String, String> form, String device) {
        if (!form.containsKey(device + "IpType")) {
            return;
        }
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith(device)) {
                saved.put(field.getKey(), field.getValue());
            }
        }
        if (form.get(device + "IpType").equalsIgnoreCase("DHCP")) {
            String address = config.get("address");
            saved.put(device + "IpAddress", address.substring(0, address.lastIndexOf('.') + 1) + nextHost++);
        }
    }

    private String status(String device) {
        String address = saved.get(device + "IpAddress");
        if (address == null || address.isEmpty() || "false".equals(saved.get(device + "Enabled"))) {
            address = "Unavailable";
        }
        return "{\"ip\":{\"address\":" + quote(address) + "}}";
    }

    private static String sessionOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals("sessionId") && pair.length == 2) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.get("authKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String reply(String code, String data) {
        return "{\"status\":{\"code\":" + quote(code) + "}" + (data == null ? "" : ",\"data\":{" + data + "}") + "}";
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
