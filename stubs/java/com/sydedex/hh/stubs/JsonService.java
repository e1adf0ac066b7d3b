package com.sydedex.hh.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Part of the stand-in for the app's web services: one service path ("/auth/", "/log/", ...) whose
 * endpoints are the names the clients append to the base URL. Bodies sent gzipped
 * (Content-Encoding: gzip) are unpacked first. An endpoint answers a JsonElement (sent as JSON),
 * a String (sent as is), or null (404); a thrown Refusal gives its status code.
 */
public abstract class JsonService implements HttpHandler {

    public interface Endpoint {
        Object answer(String body, Headers headers) throws Exception;
    }

    public static class Refusal extends Exception {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();

    protected void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    public static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    public static String text(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        int status = 200;
        String reply;
        try {
            Endpoint endpoint = endpoints.get(name);
            Object answer = endpoint == null ? null : endpoint.answer(readBody(exchange), exchange.getRequestHeaders());
            if (answer == null) {
                status = 404;
                reply = "No " + name + " here";
            } else {
                reply = answer instanceof JsonElement ? answer.toString() : (String) answer;
            }
        } catch (Refusal r) {
            status = r.status;
            reply = r.getMessage();
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
