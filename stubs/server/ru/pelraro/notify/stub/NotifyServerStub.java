// Stand-in for the notification server, which cannot be had here: a JDK HTTP server on 127.0.0.1 for tests and the example.
package ru.pelraro.notify.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Answers what the library sends from what it carries: an events upload (POST /events) with
 * {"status":"OK","received":n} for its n events, a push status (POST /push_status) with
 * {"status":"OK"} when it names a status, any GET (a callback URL) with {"status":"OK"}, and
 * anything else with 404. Every request it got is kept in {@link #received}.
 */
public final class NotifyServerStub {

    /**
     * One request as the server got it.
     */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        /**
         * The body as a JSON object (only for POSTs).
         */
        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();

    private HttpServer server;

    public synchronized NotifyServerStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The base URL to put into NotifyApiConfig, e.g. "http://127.0.0.1:40123/".
     */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Number of events received in all events uploads.
     */
    public int eventsReceived() {
        int count = 0;
        for (Received request : received) {
            if (request.path.endsWith("/events")) {
                count += request.json().getAsJsonArray("events").size();
            }
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final String body = NetworkManager.read(exchange.getRequestBody());
        received.add(new Received(method, path, body));

        int code = 200;
        String answer = "{\"status\":\"OK\"}";
        try {
            if ("POST".equals(method) && path.endsWith("/events")) {
                final JsonElement events = JsonParser.parseString(body).getAsJsonObject().get("events");
                answer = "{\"status\":\"OK\",\"received\":" + events.getAsJsonArray().size() + "}";
            } else if ("POST".equals(method) && path.endsWith("/push_status")) {
                if (!JsonParser.parseString(body).getAsJsonObject().has("status")) {
                    code = 400;
                    answer = "{\"status\":\"ERROR\"}";
                }
            } else if (!"GET".equals(method)) {
                code = 404;
                answer = "{\"status\":\"ERROR\"}";
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = "{\"status\":\"ERROR\"}";
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
