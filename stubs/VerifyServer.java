/*
 * Stand-in for the verification server, which can't be had here. It serves requestverify.do and
 * checkcode.do on loopback and does their work for real; "sending" a code prints the phone and the
 * code on standard output. Start it with: java stubs/VerifyServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VerifyServer {

    private static final String PATH = "/vfs/verify/version1.1.0/";
    private static final long REPEAT_MILLIS = 30_000;

    private final HttpServer server;
    private final Map<String, Sent> sent = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Sent {
        final String code;
        final long at = System.currentTimeMillis();
        final long validMillis;

        Sent(String code, long validMillis) {
            this.code = code;
            this.validMillis = validMillis;
        }
    }

    public static void main(String[] args) throws IOException {
        VerifyServer server = new VerifyServer(Integer.parseInt(args[0]));
        System.out.println("verification stand-in on http://localhost:" + server.port());
    }

    /** Port 0 takes a free one. */
    public VerifyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code sent to this phone, or null. */
    public String lastCode(String phone) {
        Sent s = sent.get(phone);
        return s == null ? null : s.code;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.equals(PATH + "requestverify.do")) {
            body = requestVerify(q);
        } else if (path.equals(PATH + "checkcode.do")) {
            body = checkCode(q);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 0 with the code sent; 1 no appid or sid; 6 bad phone; 4 the same phone within 30 seconds. */
    private String requestVerify(Map<String, String> q) {
        String phone = q.get("phone");
        int result = check(q);
        if (result != 0) {
            return "{\"result\":" + result + "}";
        }
        Sent last = sent.get(phone);
        if (last != null && System.currentTimeMillis() - last.at < REPEAT_MILLIS) {
            return "{\"result\":4}";
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        sent.put(phone, new Sent(code, Long.parseLong(q.get("seconds")) * 1000));
        System.out.println("code for " + phone + ": " + code);
        return "{\"result\":0,\"verfiytype\":1,\"sign\":\"" + sign(q) + "\"}";
    }

    /** 0 when the code matches and is still valid; 1 no appid or sid; 6 bad phone; 2 wrong; 3 expired. */
    private String checkCode(Map<String, String> q) {
        int result = check(q);
        if (result != 0) {
            return "{\"result\":" + result + "}";
        }
        Sent last = sent.get(q.get("phone"));
        if (last == null || !last.code.equals(q.get("verifycode"))) {
            return "{\"result\":2}";
        }
        if (System.currentTimeMillis() - last.at > last.validMillis) {
            return "{\"result\":3}";
        }
        return "{\"result\":0,\"sign\":\"" + sign(q) + "\"}";
    }

    private static int check(Map<String, String> q) {
        if (q.get("appid").isEmpty() || q.get("sid").isEmpty()) {
            return 1;
        }
        return q.get("phone").matches("1\\d{10}") ? 0 : 6;
    }

    /** Hex SHA-256 of appid and phone. */
    private static String sign(Map<String, String> q) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((q.get("appid") + q.get("phone")).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each parameter decoded; a missing one reads as "". */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String name : new String[] {"appid", "sid", "phone", "seconds", "verifycode"}) {
            q.put(name, "");
        }
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
