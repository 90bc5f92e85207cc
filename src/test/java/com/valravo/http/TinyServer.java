/*
 * Minimal JDK HttpServer on a free loopback port whose reply tests set through its public fields.
 * The handler reads those fields on every exchange, so changes apply to the next request. It
 * records each request's SecurityFlag header in arrival order.
 */
package com.valravo.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Answers every GET on loopback with the status and body set here, keeping each SecurityFlag. */
public final class TinyServer {
    /**
     * These fields are volatile because the handler runs on the server's threads while tests write
     * them from the test thread.
     */
    public volatile int status = 200;
    public volatile String body = "{}";
    public volatile String cookie = "";
    /**
     * Handler threads append while the test reads, which the copy-on-write list allows. A request
     * without the header adds null.
     */
    public final List<String> securityFlags = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TinyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            securityFlags.add(exchange.getRequestHeaders().getFirst("SecurityFlag"));
            // An empty cookie sends no Set-Cookie header at all.
            if (!cookie.isEmpty()) {
                exchange.getResponseHeaders().set("Set-Cookie", cookie);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the string length, so a non-ASCII
            // body is framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
