/*
 * Stand-in for the box pre-order server (https://tpf.iboxpay.com/tpf/order/create.htm/<AppCode>),
 * which can't be had here: a small HTTP server on 127.0.0.1 that checks a request's sign (MD5 of
 * the query before "&signType" plus the Md5Salt) and answers B0000, or an error code with
 * errorDesc. expireToken() makes the next signed request answer B0008 (token expired).
 */
package com.iboxpay.tpf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrderServer {
    private final HttpServer server;
    private final String md5Salt;
    private volatile boolean tokenExpired = false;
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public OrderServer(String md5Salt) throws IOException {
        this.md5Salt = md5Salt;
        // Unlike the real pre-order service, this stub listens on the loopback address on a port
        // the system picks, so a caller must ask getPort after construction.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tpf/order/create.htm/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void expireToken() {
        tokenExpired = true;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(query);
        int signTypeAt = query == null ? -1 : query.indexOf("&signType");
        int signAt = query == null ? -1 : query.indexOf("&sign=");
        String answer;
        if (signTypeAt < 0 || signAt < 0
                || !md5(query.substring(0, signTypeAt) + md5Salt).equals(query.substring(signAt + 6))) {
            answer = "{\"resultCode\":\"B0001\",\"errorDesc\":\"签名错误\"}";
        } else if (tokenExpired) {
            tokenExpired = false;
            answer = "{\"resultCode\":\"B0008\",\"errorDesc\":\"token已过期\"}";
        } else {
            answer = "{\"resultCode\":\"B0000\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
