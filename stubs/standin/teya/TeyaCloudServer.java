/*
 * Stand-in for the Teya cloud (its OAuth host and its POS Link API), written from the app's calls
 * (api/teya/TeyaApi, TeyaAuthenticator): a small HTTP server on a loopback port serving both hosts;
 * the app is pointed at it with the system property welrario.teya.url (TeyaEnvironment).
 *   POST /oauth/v2/device (form client_id, client_secret) -> device_code, user_code, verification_uri(_complete)
 *   GET  /device?user_code= : the page where the user approves the device (opening it approves)
 *   POST /oauth/v2/oauth-token (form): grant_type device_code -> tokens once approved, else 400
 *        authorization_pending; grant_type refresh_token (Basic client credentials) -> new tokens
 *   With "Authorization: Bearer <access token>" (else 401): GET /poslink/v1/stores,
 *   GET /poslink/v1/stores/{id}/terminals, POST /poslink/v1/payment-requests, GET /poslink/v1/payment-requests
 *   ?store_id&terminal_id, GET /poslink/v1/payment-requests/{id}, PATCH /poslink/v2/payment-requests/{id}
 *   {"status":"CANCELLING"}, POST /poslink/v2/refunds {transaction_id, amount, currency} (Idempotency-Key).
 * Rule: a payment request starts NEW; when it is next read the card is presented: a total (amount and
 * tip) of at most 100000 minor units (1000.00) becomes SUCCESSFUL with card details, a larger one
 * FAILED (DECLINED_ONLINE). A NEW request can be cancelled (CANCELLED, CANCELLED_BY_EPOS). A refund
 * of a successful request is SUCCESSFUL up to the amount not yet refunded; an unknown request gives
 * 404, a fully refunded one 409, a larger amount 400.
 * Start: new TeyaCloudServer(0).start(), getUrl(), stop(); or java ... standin.teya.TeyaCloudServer [port].
 */
package standin.teya;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Http.form;
import static standin.Http.send;
import static standin.backoffice.Store.obj;

public class TeyaCloudServer {
    public static final int LIMIT = 100000;
    private static final Pattern STORE_TERMINALS = Pattern.compile("/poslink/v1/stores/([^/]+)/terminals");
    private static final Pattern PAYMENT = Pattern.compile("/poslink/v[12]/payment-requests/([^/]+)");

    private final HttpServer server;
    /** Device codes: user_code, approved. */
    final Map<String, JsonObject> devices = new HashMap<>();
    final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, JsonObject> payments = new LinkedHashMap<>();
    final Map<String, JsonObject> refundsByKey = new HashMap<>();
    final JsonObject store = obj("store_id", "store-1", "name", "Kavárna U Mostu");
    final JsonObject terminal = obj("terminal_id", "terminal-1", "name", "Teya terminál 1");

    public TeyaCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        TeyaCloudServer s = new TeyaCloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766).start();
        System.out.println("Teya cloud stand-in at " + s.getUrl());
    }

    public TeyaCloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> form = form(body.trim().startsWith("{") ? null : body);
        form.putAll(form(ex.getRequestURI().getRawQuery()));
        int code = 200;
        Object out;
        Matcher m;
        if (path.equals("/oauth/v2/device")) {
            String deviceCode = UUID.randomUUID().toString(), userCode = deviceCode.substring(0, 8).toUpperCase();
            devices.put(deviceCode, obj("user_code", userCode, "approved", false));
            // The code is reported as lasting 600 seconds with a 5-second poll interval. Here it
            // never expires, and polling faster draws no slow_down error, both of which a
            // device-flow server under the OAuth standard returns.
            out = obj("device_code", deviceCode, "user_code", userCode, "verification_uri", getUrl() + "device",
                    "verification_uri_complete", getUrl() + "device?user_code=" + userCode, "expires_in", 600, "interval", 5);
        } else if (path.equals("/device")) {
            out = "Neznámý kód";
            for (JsonObject d : devices.values()) {
                if (d.get("user_code").getAsString().equals(form.get("user_code"))) {
                    d.addProperty("approved", true);
                    out = "Zařízení bylo spárováno";
                }
            }
        } else if (path.equals("/oauth/v2/oauth-token")) {
            JsonObject device = devices.get(String.valueOf(form.get("device_code")));
            // Only the presence of an Authorization header is checked, not the client credentials
            // in it, whereas an OAuth token endpoint rejects a refresh from a client it cannot
            // authenticate.
            String user = "refresh_token".equals(form.get("grant_type")) && ex.getRequestHeaders().getFirst("Authorization") != null
                    ? refreshTokens.remove(String.valueOf(form.get("refresh_token"))) : null;
            if (user != null) {
                accessTokens.values().remove(user);
                out = tokens(user);
            } else if (form.get("grant_type") != null && form.get("grant_type").endsWith("device_code") && device != null
                    && device.get("approved").getAsBoolean()) {
                devices.remove(form.get("device_code"));
                out = tokens(device.get("user_code").getAsString());
            } else {
                code = 400;
                out = device != null ? obj("error", "authorization_pending", "error_description", "Zařízení zatím nebylo schváleno")
                        : obj("error", "invalid_grant", "error_description", "Neplatný kód nebo token");
            }
        } else if (!accessTokens.containsKey(bearer(ex))) {
            code = 401;
            out = obj("error", "unauthorized");
        } else if (path.equals("/poslink/v1/stores")) {
            out = obj("stores", list(store));
        } else if ((m = STORE_TERMINALS.matcher(path)).matches()) {
            code = m.group(1).equals(store.get("store_id").getAsString()) ? 200 : 404;
            out = obj("terminals", list(terminal));
        } else if (path.equals("/poslink/v1/payment-requests") && method.equals("POST")) {
            JsonObject p = JsonParser.parseString(body).getAsJsonObject();
            if (!p.get("store_id").equals(store.get("store_id")) || !p.get("terminal_id").equals(terminal.get("terminal_id"))) {
                code = 400;
                out = obj("error", "unknown store or terminal");
            } else {
                p.addProperty("payment_request_id", UUID.randomUUID().toString());
                p.addProperty("status", "NEW");
                payments.put(p.get("payment_request_id").getAsString(), p);
                code = 201;
                out = p;
            }
        } else if (path.equals("/poslink/v1/payment-requests")) {
            JsonArray all = new JsonArray();
            payments.values().forEach(all::add);
            out = obj("payment_requests", all);
        } else if ((m = PAYMENT.matcher(path)).matches() && payments.containsKey(m.group(1))) {
            JsonObject p = payments.get(m.group(1));
            if (method.equals("PATCH")) {
                code = p.get("status").getAsString().equals("NEW") ? 200 : 409;
                if (code == 200) {
                    p.addProperty("status", "CANCELLED");
                    p.addProperty("status_reason", "CANCELLED_BY_EPOS");
                }
            } else if (p.get("status").getAsString().equals("NEW")) {
                present(p);
            }
            out = p;
        } else if (path.equals("/poslink/v2/refunds") && method.equals("POST")) {
            String key = String.valueOf(ex.getRequestHeaders().getFirst("Idempotency-Key"));
            JsonObject r = JsonParser.parseString(body).getAsJsonObject();
            JsonObject p = payments.get(r.get("transaction_id").getAsString());
            if (refundsByKey.containsKey(key)) {
                out = refundsByKey.get(key);
            } else if (p == null || !p.get("status").getAsString().equals("SUCCESSFUL")) {
                code = 404;
                out = obj("error", "payment not found");
            } else {
                int refunded = p.has("refunded") ? p.get("refunded").getAsInt() : 0;
                int left = total(p) - refunded;
                int amount = r.get("amount").getAsInt();
                code = left == 0 ? 409 : amount <= 0 || amount > left ? 400 : 200;
                out = obj("error", "refund refused");
                if (code == 200) {
                    p.addProperty("refunded", refunded + amount);
                    out = obj("refund_id", UUID.randomUUID().toString(), "transaction_id", r.get("transaction_id"), "amount", amount, "status", "SUCCESSFUL");
                    refundsByKey.put(key, (JsonObject) out);
                }
            }
        } else {
            code = 404;
            out = obj("error", "not found");
        }
        send(ex, code, out instanceof JsonObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", out.toString());
    }

    /** The card is presented on the terminal: the request is approved or declined by the rule. */
    private void present(JsonObject p) {
        if (total(p) > LIMIT) {
            p.addProperty("status", "FAILED");
            p.addProperty("status_reason", "DECLINED_ONLINE");
            return;
        }
        p.addProperty("status", "SUCCESSFUL");
        p.add("metadata", obj("payment_method_details", obj("authorisation_code", "123456", "entry_mode", "CONTACTLESS",
                "application_id", "A0000000031010", "response_code", "00",
                "card", obj("brand", "VISA", "last4", "0005", "type", "DEBIT", "issuing_country", "CZ"))));
    }

    /** The request's amount and tip, in minor units. */
    private static int total(JsonObject p) {
        JsonObject amount = p.getAsJsonObject("requested_amount");
        return amount.get("amount").getAsInt() + amount.get("tip").getAsInt();
    }

    private JsonObject tokens(String user) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        // The 3600-second lifetime is only reported. An access token here stays valid until its
        // refresh token is used, unlike an OAuth server, which rejects it once it has expired.
        return obj("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "scope", "poslink", "expires_in", 3600);
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static JsonArray list(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }
}
