/*
 * Stand-in for Qerko's pay-at-table server, the API that qerko.QerkoService polls (api/QerkoAPI),
 * written from that service's calls. A small HTTP server on a loopback port. The till polls
 * POST /api/v2/pos/poll with "Authorization: Bearer <API key>" (another key gets HTTP 401); each
 * answer names the method the till is to run, {method, uuid, args}, or {"method":"noop"}, and the
 * till's next poll carries the result, {uuid, calledMethod, result}. Guests' payments wait here
 * until the till polls: for each one the server asks for the bill (getBill with the order's uuid),
 * starts the payment of all the bill's items with the guest's tip (paymentStart), then asks for
 * the receipt (paymentProcessed) and closes the payment as PAID (paymentClosed). Every result the
 * till sent is kept.
 *
 * Start: java -cp <classes>:<gson jar> standin.qerko.QerkoServer [port] [API key] (defaults 8766,
 * "qerko-key"), then run the app with -Dwelrario.qerko.url=http://127.0.0.1:<port>/ and the key in
 * the setting pref_qerko_api_key. A guest pays with POST /guest/pay {"bill": "<order uuid>",
 * "tip": "20"}. Tests: new QerkoServer(0, key).start(), getUrl(), pay(bill, tip), getResults(),
 * stop().
 */
package standin.qerko;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class QerkoServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String apiKey;
    /** Methods waiting for the till's next poll. */
    private final Queue<JsonObject> calls = new ArrayDeque<>();
    /** The guest's payment each asked method belongs to, by the method's uuid. */
    private final Map<String, JsonObject> payments = new HashMap<>();
    private final List<JsonObject> results = new ArrayList<>();
    private int paymentCount = 0;

    public QerkoServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        QerkoServer s = new QerkoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766, args.length > 1 ? args[1] : "qerko-key").start();
        System.out.println("Qerko stand-in at " + s.getUrl());
    }

    public QerkoServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:8766/ . */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A guest pays the whole open bill of the order with this uuid, with a tip ("0" for none). */
    public synchronized void pay(String bill, String tip) {
        JsonObject payment = new JsonObject();
        payment.addProperty("bill", bill);
        payment.addProperty("tip", tip);
        payment.addProperty("id", "qerko-" + (++paymentCount));
        ask(payment, "getBill", bill);
    }

    /** The results the till sent, in order: {uuid, calledMethod, result}. */
    public synchronized List<JsonObject> getResults() {
        return new ArrayList<>(results);
    }

    private void ask(JsonObject payment, String method, Object... args) {
        JsonObject call = new JsonObject();
        call.addProperty("method", method);
        call.addProperty("uuid", UUID.randomUUID().toString());
        JsonArray list = new JsonArray();
        for (Object arg : args) list.add(arg instanceof JsonElement ? (JsonElement) arg : new JsonPrimitive(arg.toString()));
        call.add("args", list);
        payments.put(call.get("uuid").getAsString(), payment);
        calls.add(call);
    }

    /** The till's result of a method moves that payment on to the next method. */
    private void received(JsonObject answer) {
        results.add(answer);
        JsonObject payment = payments.remove(answer.get("uuid").getAsString());
        if (payment == null) return;
        String id = payment.get("id").getAsString();
        switch (answer.get("calledMethod").getAsString()) {
            case "getBill":
                JsonArray items = new JsonArray();
                for (JsonElement e : answer.getAsJsonObject("result").getAsJsonArray("items")) {
                    JsonObject item = new JsonObject();
                    item.add("id", e.getAsJsonObject().get("id"));
                    item.add("quantity", e.getAsJsonObject().get("quantity"));
                    items.add(item);
                }
                JsonObject start = new JsonObject();
                start.addProperty("idBill", payment.get("bill").getAsString());
                start.addProperty("id", id);
                start.add("items", items);
                start.add("parts", new JsonArray());
                start.add("tipBrutto", payment.get("tip"));
                start.add("tipNetto", payment.get("tip"));
                start.add("discount", JsonNull.INSTANCE);
                ask(payment, "paymentStart", start);
                break;
            case "paymentStart":
                ask(payment, "paymentProcessed", id);
                break;
            case "paymentProcessed":
                ask(payment, "paymentClosed", id, "PAID");
                break;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject out = new JsonObject();
        JsonObject body = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        synchronized (this) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/guest/pay")) {
                pay(body.get("bill").getAsString(), body.has("tip") ? body.get("tip").getAsString() : "0");
            } else if (!path.equals("/api/v2/pos/poll")) {
                code = 404;
            } else if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else {
                if (body != null && body.has("calledMethod")) received(body);
                out = calls.poll();
                if (out == null) {
                    out = new JsonObject();
                    out.addProperty("method", "noop");
                }
            }
        }
        Http.send(ex, code, "application/json; charset=utf-8", out.toString());
    }
}
