/*
 * Stand-in for the product's backoffice server, written from the app's calls (api/WelrarioAPI,
 * api/AdminAPI and the coupon request of the cash desk). A small HTTP server on a loopback port:
 * it keeps accounts, sales channels, registers, items, taxes, customers, employees, tables (placed
 * on floor plans), shifts, orders and the rest in memory (Store), starting from a data file
 * (seed.json), answers from what it holds and stores what the app sends. Answers use the app's
 * envelope {err, msg, data}; the headers "token" (the sales channel's token) and "register" (the device's
 * ANDROID_ID) identify the device, and an unknown token gets HTTP 401.
 *
 * Start: java -cp <classes>:<gson jar> standin.backoffice.BackofficeServer [port] [data file]
 * (defaults 8765, or -Dport, and stubs/standin/backoffice/seed.json), then run the app with
 * -Dwelrario.backoffice.url=http://127.0.0.1:<port>/ . Tests: new BackofficeServer(0, file).start(),
 * getUrl(), stop().
 *
 * Routes (no headers needed for the first group):
 *   GET /ping; POST /setup/checkemail {user_email}; POST /setup/login {user_email, user_pass |
 *   google_id | facebook_id} or {sales_channel_id, auth_token} -> id, sales_channels[{id,name,token}]
 *   (err 2: the e-mail is an employee's); POST /setup/forgetpass; POST /setup {user_email,
 *   user_pass} -> id; POST /setup/newsalespoint {user_id, sales_channel_name, taxable, taxes{rate:1},
 *   payments{payment_id:1}, store_name, operator, street, city, postcode, ico, dic} -> id, token;
 *   POST /setup/device (header token = the channel's) {sales_channel_id, device_id, model, ...} ->
 *   data{id, category_id}, sales_channel{id, name, user_id}; GET /ares/{ico}; POST /log;
 *   POST /android/json/33/getCouponLoyaltyOffNextPurchase/ (form barcode) -> {success, id, name, amount}.
 * With token and register:
 *   POST /syncpos (the full sync SyncActivity reads); the paged sync GET /v2/sync/{items, buttons,
 *   customers, elements, item_dependents}?page=&partial= -> data{paginator{page, total_page}, <type>[]}
 *   (partial is answered in full), GET /v2/sync/modifiers, GET /v2/sync/orders, POST /v2/sync/settings,
 *   POST /v2/sync/finish; GET /checkupdate (the data file's "update" when newer than the versioncode
 *   of the last sync) -> url, version; GET /topos/items; GET /item/barcode/{ean}, /item/{id},
 *   /item/{id}/element, /item/{id}/buttons; POST /items, PUT|DELETE /items/{id} -> id, data item;
 *   PUT /register/tabs/button, /register/tabs/{drop}/{target}; GET /customers/{id}; POST /customers
 *   -> data customer; GET /shift/clockin/{emp}, /shift/clockout/{emp} (err 10: already so);
 *   GET /tip/{emp} -> data{amount}; POST /shift, /shift/end {amount, employee_id, time} -> id;
 *   POST /shift/from_pos -> id; GET /shift/last; POST /payinspayouts; POST /v2/orders {order, items,
 *   payments, coupons, eet} -> id, data order (paid: credit top-ups raise, credit payments lower the credit);
 *   POST /orders/filtered {status?, date?}; GET /orders/{id}; GET /orders/{invoiceid, orderidkitchen,
 *   orderidbar}/next -> id; POST /v2/register/report {start, end, shiftId?}; POST /warehouse/work
 *   {deposits, info} (JSON text); POST /mail/receipt; POST /printer -> id; DELETE /printer/{id};
 *   GET /printer/{pid}/print/receipt/{oid}; GET /tables/categories; POST /eetdata; POST /etrzby ->
 *   porad_cis, uuid, bkp, fik, pkp, dat_prij, ...; POST /register/pushy, /register/google;
 *   POST /rdm/commands/{id}/ack (kept with the "register" header it came with), /rdm/logs, /rdm/status, /pos/events, /notifications/support-request (token only);
 *   POST /qrplatba -> payload{id, variable_symbol, ...}; GET /qrplatba/{id} -> status, payload;
 *   POST /qrplatba/{id}/receive {amount} (the bank's notice of the transfer).
 */
package standin.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Http.form;
import static standin.Http.send;
import static standin.backoffice.Store.*;

public class BackofficeServer {
    static final int PAGE_SIZE = 50;

    /** One request: path groups, body, query and the caller's channel and register. */
    static class Req {
        Matcher path;
        JsonObject body;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        JsonObject ch;
        JsonObject reg;

        String g(int i) {
            return path.group(i);
        }
    }

    interface Handler {
        JsonObject handle(Req r) throws Exception;
    }

    static class Route {
        String method;
        Pattern pattern;
        int auth;
        Handler handler;
    }

    static class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    static final int NONE = 0, CHANNEL = 1, REGISTER = 2;

    private final Store store;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();

    public BackofficeServer(int port, String dataFile) throws IOException {
        store = new Store(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        routes();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8765);
        BackofficeServer s = new BackofficeServer(port, args.length > 1 ? args[1] : "stubs/standin/backoffice/seed.json").start();
        System.out.println("Backoffice stand-in at " + s.getUrl());
    }

    public BackofficeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:8765/ . */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Store getStore() {
        return store;
    }

    private void route(String method, String regex, int auth, Handler h) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(regex);
        r.auth = auth;
        r.handler = h;
        routes.add(r);
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            synchronized (store) {
                out = dispatch(ex, text).toString();
            }
        } catch (Status s) {
            code = s.code;
            out = err(s.code, s.code == 401 ? "Unauthorized" : "Not found").toString();
        } catch (Exception e) {
            code = 500;
            out = err(500, String.valueOf(e)).toString();
        }
        send(ex, code, "application/json; charset=utf-8", out);
    }

    private JsonObject dispatch(HttpExchange ex, String text) throws Exception {
        String path = ex.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
            Req r = new Req();
            r.path = m;
            r.headers = ex.getRequestHeaders();
            r.body = text.trim().startsWith("{") ? GSON.fromJson(text, JsonObject.class) : new JsonObject();
            if (!text.trim().startsWith("{")) r.query.putAll(form(text));
            r.query.putAll(form(ex.getRequestURI().getRawQuery()));
            if (route.auth != NONE) {
                r.ch = find(arr(store.db, "sales_channels"), "token", ex.getRequestHeaders().getFirst("token"));
                if (r.ch == null) throw new Status(401);
                r.reg = find(arr(r.ch, "registers"), "device_id", ex.getRequestHeaders().getFirst("register"));
                if (r.reg == null && route.auth == REGISTER) throw new Status(401);
            }
            return route.handler.handle(r);
        }
        throw new Status(404);
    }

    private void routes() {
        // Account, sales point and device (LoginActivity, Intro)
        route("GET", "/ping", NONE, r -> ok(null));
        route("POST", "/setup/checkemail", NONE, r -> account(str(r.body, "user_email")) != null ? ok(null) : err(1, "Neznámý e-mail"));
        route("POST", "/setup/login", NONE, this::login);
        route("POST", "/setup/forgetpass", NONE, r -> {
            JsonObject a = account(str(r.body, "user_email"));
            if (a == null) return err(1, "Neznámý e-mail");
            arr(store.db, "outbox").add(obj("to", str(a, "email"), "subject", "Zapomenuté heslo", "time", now()));
            return ok(null);
        });
        route("POST", "/setup", NONE, r -> {
            String email = str(r.body, "user_email"), pass = str(r.body, "user_pass");
            if (email == null || pass == null || account(email) != null) return err(1, "E-mail je již registrován");
            JsonObject a = obj("id", store.nextId(), "email", email.trim(), "password", pass, "telephone", null, "subscription", "basic");
            arr(store.db, "accounts").add(a);
            return with(ok(null), "id", a.get("id"));
        });
        route("POST", "/setup/newsalespoint", NONE, this::newSalesPoint);
        route("POST", "/setup/device", NONE, this::device);
        route("GET", "/ares/(.+)", NONE, r -> {
            for (JsonElement ch : arr(store.db, "sales_channels")) {
                JsonObject rc = ch.getAsJsonObject().getAsJsonObject("receipt");
                if (r.g(1).equals(str(rc, "ico"))) {
                    return ok(obj("company", str(rc, "operator"), "street", str(rc, "street"), "city", str(rc, "city"),
                            "postcode", str(rc, "postcode"), "dic", str(rc, "dic")));
                }
            }
            return err(1, "IČ nenalezeno");
        });

        // Full sync (SyncActivity) and the paged sync (synchronize.*)
        route("POST", "/syncpos", REGISTER, this::syncpos);
        route("POST", "/v2/sync/settings", REGISTER, r -> {
            deviceUpload(r);
            return ok(null);
        });
        route("GET", "/v2/sync/(items|buttons|customers|elements|item_dependents)", REGISTER, r -> {
            JsonArray all = arr(r.ch, r.g(1).equals("item_dependents") ? "items_dependents" : r.g(1));
            int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
            int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            JsonArray slice = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) slice.add(all.get(i));
            return ok(with(obj("paginator", obj("page", page, "total_page", pages)), r.g(1), slice));
        });
        route("GET", "/v2/sync/modifiers", REGISTER, r -> ok(obj("modifiers", obj("groups", arr(r.ch, "modifier_groups"), "modifiers", arr(r.ch, "modifiers")))));
        route("GET", "/v2/sync/orders", REGISTER, r -> ok(obj("orders", openOrders(r.ch))));
        route("POST", "/v2/sync/finish", REGISTER, r -> {
            r.reg.addProperty("last_sync", now());
            return ok(null);
        });
        route("GET", "/checkupdate", CHANNEL, r -> {
            JsonObject update = store.db.getAsJsonObject("update");
            if (r.reg == null || lng(update, "version_code") <= lng(r.reg, "versioncode")) return err(1, "Aplikace je aktuální");
            return with(with(ok(null), "url", update.get("url")), "version", update.get("version"));
        });

        // Items, elements and buttons
        route("GET", "/topos/items", CHANNEL, r -> ok(obj("items", arr(r.ch, "items"), "items_dependents", arr(r.ch, "items_dependents"))));
        route("GET", "/item/barcode/(.+)", CHANNEL, r -> {
            JsonObject item = find(arr(r.ch, "items"), "ean_code", r.g(1));
            return item == null ? err(1, "Položka nenalezena") : ok(item);
        });
        route("GET", "/item/(\\d+)", CHANNEL, r -> found(find(arr(r.ch, "items"), "id", r.g(1))));
        route("GET", "/item/(\\d+)/element", CHANNEL, r -> {
            JsonObject item = find(arr(r.ch, "items"), "id", r.g(1));
            return found(item == null ? null : find(arr(r.ch, "elements"), "id", str(item, "element_id")));
        });
        route("GET", "/item/(\\d+)/buttons", CHANNEL, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject b : filter(arr(r.ch, "buttons"), b -> r.g(1).equals(str(b, "item_id")))) {
                JsonObject tab = find(arr(r.ch, "tabs"), "id", str(b, "tab_id"));
                JsonObject o = (JsonObject) copy(b);
                if (tab != null) {
                    o.add("tab_name", tab.get("name"));
                    o.add("tab_ordinal_number", tab.get("ordinal_number"));
                    o.add("tab_image", tab.get("image"));
                    o.add("tab_image_src", tab.get("image_src"));
                }
                out.add(o);
            }
            return ok(out);
        });
        route("POST", "/items", CHANNEL, r -> saveItem(r, store.fill("items", obj("id", store.nextId()))));
        route("PUT", "/items/(\\d+)", CHANNEL, r -> {
            JsonObject item = find(arr(r.ch, "items"), "id", r.g(1));
            return item == null ? err(1, "Položka nenalezena") : saveItem(r, item);
        });
        route("DELETE", "/items/(\\d+)", CHANNEL, r -> {
            JsonObject item = find(arr(r.ch, "items"), "id", r.g(1));
            if (item == null) return err(1, "Položka nenalezena");
            arr(r.ch, "items").remove(item);
            filter(arr(r.ch, "buttons"), b -> r.g(1).equals(str(b, "item_id"))).forEach(arr(r.ch, "buttons")::remove);
            return ok(null);
        });
        route("PUT", "/register/tabs/button", CHANNEL, r -> {
            JsonObject b = find(arr(r.ch, "buttons"), "id", str(r.body, "id"));
            if (b == null) return err(1, "Tlačítko nenalezeno");
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) b.add(e.getKey(), e.getValue());
            return ok(b);
        });
        route("PUT", "/register/tabs/(\\d+)/(\\d+)", CHANNEL, r -> {
            JsonObject drop = find(arr(r.ch, "buttons"), "id", r.g(1)), target = find(arr(r.ch, "buttons"), "id", r.g(2));
            if (drop == null || target == null) return err(1, "Tlačítko nenalezeno");
            JsonElement ordinal = drop.get("ordinal_number");
            drop.add("ordinal_number", target.get("ordinal_number"));
            target.add("ordinal_number", ordinal);
            return ok(null);
        });

        // Customers and coupons
        route("GET", "/customers/(\\d+)", CHANNEL, r -> found(find(arr(r.ch, "customers"), "id", r.g(1))));
        route("POST", "/customers", CHANNEL, this::saveCustomer);
        route("POST", "/android/json/33/getCouponLoyaltyOffNextPurchase/", NONE, r -> {
            for (JsonElement ch : arr(store.db, "sales_channels")) {
                JsonObject c = find(arr(ch.getAsJsonObject(), "coupons"), "barcode", r.query.get("barcode"));
                if (c != null && !c.has("used")) {
                    c.addProperty("used", now());
                    return obj("success", 1, "id", c.get("id"), "name", c.get("name"), "amount", c.get("amount"));
                }
            }
            return obj("success", 0);
        });

        // Employees, shifts, pay-ins/outs
        route("GET", "/shift/clockin/(\\d+)", CHANNEL, r -> clock(r, true));
        route("GET", "/shift/clockout/(\\d+)", CHANNEL, r -> clock(r, false));
        route("GET", "/tip/(\\d+)", CHANNEL, r -> {
            double tips = 0;
            for (JsonObject o : filter(arr(r.ch, "orders"), o -> r.g(1).equals(str(o, "employee_id")) && lng(o, "status_id") == 1)) {
                for (JsonElement p : arr(o, "payments")) tips += num(p.getAsJsonObject(), "amount_tip");
            }
            for (JsonObject p : filter(arr(r.ch, "payinspayouts"), p -> r.g(1).equals(str(p, "employee_id")) && lng(p, "type_id") == 5)) {
                tips -= num(p, "amount");
            }
            return ok(obj("amount", tips));
        });
        route("POST", "/shift", CHANNEL, r -> {
            if (r.reg == null) return err(1, "Neznámá pokladna");
            if (openShift(r) != null) return err(1, "Směna je již otevřena");
            JsonObject s = obj("id", store.nextId(), "register_id", r.reg.get("id"), "start", num(r.body, "amount"), "end", null,
                    "start_employee_id", r.body.get("employee_id"), "end_employee_id", null, "start_time", secs(str(r.body, "time")), "end_time", 0);
            arr(r.ch, "shifts").add(s);
            return with(ok(null), "id", s.get("id"));
        });
        route("POST", "/shift/end", CHANNEL, r -> {
            JsonObject s = r.reg == null ? null : openShift(r);
            if (s == null) return err(1, "Žádná směna není otevřena");
            s.addProperty("end", num(r.body, "amount"));
            s.add("end_employee_id", r.body.get("employee_id"));
            s.addProperty("end_time", secs(str(r.body, "time")));
            return with(ok(null), "id", s.get("id"));
        });
        route("POST", "/shift/from_pos", CHANNEL, r -> {
            JsonObject s = lng(r.body, "id") > 0 ? find(arr(r.ch, "shifts"), "id", str(r.body, "id")) : null;
            if (s == null) {
                s = obj("id", store.nextId(), "register_id", r.reg == null ? null : r.reg.get("id"));
                arr(r.ch, "shifts").add(s);
            }
            s.addProperty("start", num(r.body, "start"));
            s.add("end", numOrNull(r.body, "end"));
            s.add("start_employee_id", r.body.get("start_employee_id"));
            s.add("end_employee_id", r.body.get("end_employee_id"));
            s.addProperty("start_time", secs(str(r.body, "start_time")));
            s.addProperty("end_time", secs(str(r.body, "end_time")));
            return with(ok(null), "id", s.get("id"));
        });
        route("GET", "/shift/last", CHANNEL, r -> {
            JsonObject last = null;
            for (JsonElement s : arr(r.ch, "shifts")) {
                if (last == null || lng(s.getAsJsonObject(), "start_time") >= lng(last, "start_time")) last = s.getAsJsonObject();
            }
            return found(last);
        });
        route("POST", "/payinspayouts", CHANNEL, r -> {
            arr(r.ch, "payinspayouts").add(obj("id", store.nextId(), "register_id", r.reg == null ? null : r.reg.get("id"),
                    "type_id", lng(r.body, "type_id"), "amount", num(r.body, "amount"), "employee_id", r.body.get("employee_id"),
                    "shift_id", r.body.get("shift_id"), "reason", str(r.body, "reason"), "start_time", secs(str(r.body, "start_time"))));
            return ok(null);
        });

        // Orders, report, warehouse
        route("POST", "/v2/orders", CHANNEL, this::saveOrder);
        route("POST", "/orders/filtered", CHANNEL, r -> {
            JsonArray out = new JsonArray();
            // The app sends the day unpadded (2024-5-3).
            String day = r.body.has("date") ? java.time.LocalDate.parse(str(r.body, "date"), java.time.format.DateTimeFormatter.ofPattern("y-M-d")).toString() : "";
            for (JsonObject o : filter(arr(r.ch, "orders"), o -> (!r.body.has("status") || str(r.body, "status").equals(str(o, "status_id")))
                    && time(lng(o, "date_of_last_changed")).startsWith(day))) {
                out.add(o);
            }
            return ok(out);
        });
        route("GET", "/orders/(\\d+)", CHANNEL, r -> found(find(arr(r.ch, "orders"), "id", r.g(1))));
        route("GET", "/orders/(invoiceid|orderidkitchen|orderidbar)/next", CHANNEL, r -> {
            JsonObject holder = r.reg != null ? r.reg : r.ch;
            long next = lng(holder, r.g(1)) + 1;
            holder.addProperty(r.g(1), next);
            return with(ok(null), "id", new JsonPrimitive(next));
        });
        route("POST", "/v2/register/report", CHANNEL, this::report);
        route("POST", "/warehouse/work", CHANNEL, this::warehouse);
        route("POST", "/mail/receipt", CHANNEL, r -> {
            if (find(arr(r.ch, "orders"), "id", str(r.body, "id")) == null) return err(1, "Účtenka nenalezena");
            arr(store.db, "outbox").add(obj("to", str(r.body, "email"), "order_id", r.body.get("id"), "time", now()));
            return ok(null);
        });

        // Printers, EET
        route("POST", "/printer", CHANNEL, r -> {
            JsonObject p = lng(r.body, "cloud_id") > 0 ? find(arr(r.ch, "printers"), "id", str(r.body, "cloud_id")) : null;
            if (p == null) {
                p = obj("id", store.nextId());
                arr(r.ch, "printers").add(p);
            }
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) if (!e.getKey().equals("cloud_id")) p.add(e.getKey(), e.getValue());
            p.add("register_id", r.reg == null ? JsonNull.INSTANCE : r.reg.get("id"));
            store.fill("printers", p);
            return with(ok(null), "id", p.get("id"));
        });
        route("DELETE", "/printer/(\\d+)", CHANNEL, r -> {
            JsonObject p = find(arr(r.ch, "printers"), "id", r.g(1));
            return p == null || !arr(r.ch, "printers").remove(p) ? err(1, "Tiskárna nenalezena") : ok(null);
        });
        route("GET", "/printer/(\\d+)/print/receipt/(\\d+)", CHANNEL, r -> {
            if (find(arr(r.ch, "printers"), "id", r.g(1)) == null || find(arr(r.ch, "orders"), "id", r.g(2)) == null) return err(1, "Nenalezeno");
            arr(r.ch, "print_jobs").add(obj("printer_id", Long.parseLong(r.g(1)), "order_id", Long.parseLong(r.g(2)), "time", now()));
            return ok(null);
        });
        route("GET", "/tables/categories", CHANNEL, r -> ok(obj("table_categories", arr(r.ch, "table_categories"), "tables", arr(r.ch, "tables"))));
        route("POST", "/eetdata", CHANNEL, r -> {
            JsonObject eet = obj("dic_popl", str(r.body, "dic_popl"), "id_provoz", str(r.body, "id_provoz"), "id_pokl", str(r.body, "id_pokl"),
                    "rezim", lng(r.body, "rezim"), "certificate", String.valueOf(str(r.body, "pkcs12")).replaceAll("\\s", ""),
                    "password", str(r.body, "pkcs12password"), "paused", 0);
            try {
                key(eet);
            } catch (Exception e) {
                return err(1, "Certifikát nelze načíst: " + e.getMessage());
            }
            r.ch.add("eet", eet);
            return ok(null);
        });
        route("POST", "/etrzby", CHANNEL, this::eet);

        // Device registrations, logs, events, payments by QR code, support
        route("POST", "/register/(pushy|google)", CHANNEL, r -> {
            if (r.reg == null) return err(1, "Neznámá pokladna");
            JsonObject data = r.body.getAsJsonObject("register");
            r.reg.add(r.g(1) + "_token", data == null ? null : data.has("pushy") ? data.get("pushy") : data.get("token"));
            return ok(null);
        });
        route("POST", "/rdm/commands/([^/]+)/ack", CHANNEL, r -> {
            arr(r.ch, "rdm_acks").add(with(with(with((JsonObject) copy(r.body), "command_id", GSON.toJsonTree(r.g(1))), "time", GSON.toJsonTree(now())),
                    "register", GSON.toJsonTree(r.headers.getFirst("register"))));
            return ok(null);
        });
        route("POST", "/rdm/logs", CHANNEL, r -> logged(arr(r.ch, "device_logs"), r));
        route("POST", "/rdm/status", CHANNEL, r -> logged(arr(r.ch, "device_status"), r));
        route("POST", "/log", NONE, r -> logged(arr(store.db, "logs"), r));
        route("POST", "/pos/events", CHANNEL, r -> {
            for (JsonElement e : arr(r.body, "events")) arr(r.ch, "pos_events").add(e);
            return ok(null);
        });
        route("POST", "/notifications/support-request", CHANNEL, r -> logged(arr(r.ch, "support_requests"), r));
        route("POST", "/qrplatba", CHANNEL, r -> {
            long id = store.nextId();
            JsonObject p = obj("id", id, "variable_symbol", String.valueOf(id), "specific_symbol", r.reg == null ? "0" : str(r.reg, "id"),
                    "bank_authorization", true, "manual_authorization", false);
            arr(r.ch, "qr_payments").add(with(with((JsonObject) copy(p), "request", r.body), "status", GSON.toJsonTree("Pending")));
            return with(ok(null), "payload", p);
        });
        route("GET", "/qrplatba/(\\d+)", CHANNEL, r -> {
            JsonObject p = find(arr(r.ch, "qr_payments"), "id", r.g(1));
            if (p == null) return err(1, "Platba nenalezena");
            return with(with(ok(null), "status", p.get("status")), "payload", obj("receive", num(p, "receive"), "data", String.valueOf(p.get("bank"))));
        });
        // The bank's notice of an incoming transfer: {"amount": 123.0}, in crowns.
        route("POST", "/qrplatba/(\\d+)/receive", CHANNEL, r -> {
            JsonObject p = find(arr(r.ch, "qr_payments"), "id", r.g(1));
            if (p == null) return err(1, "Platba nenalezena");
            p.addProperty("receive", num(r.body, "amount"));
            p.add("bank", r.body);
            p.addProperty("status", "Finished");
            return ok(null);
        });
    }

    static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    static JsonObject found(JsonObject o) {
        return o == null ? err(1, "Nenalezeno") : ok(o);
    }

    JsonObject logged(JsonArray log, Req r) {
        log.add(with((JsonObject) copy(r.body), "time", GSON.toJsonTree(now())));
        return ok(null);
    }

    JsonObject account(String email) {
        return email == null ? null : filter(arr(store.db, "accounts"), a -> email.trim().equalsIgnoreCase(str(a, "email"))).stream().findFirst().orElse(null);
    }

    private JsonObject login(Req r) {
        JsonObject a = loginAccount(r);
        if (a == null) return err(1, "Nesprávný e-mail nebo heslo");
        if (a == EMPLOYEE) return err(2, "Uživatel je zaměstnanec");
        JsonArray channels = new JsonArray();
        for (JsonObject ch : filter(arr(store.db, "sales_channels"), ch -> str(a, "id").equals(str(ch, "user_id")))) {
            channels.add(obj("id", ch.get("id"), "name", ch.get("name"), "token", ch.get("token")));
        }
        return with(with(ok(null), "id", a.get("id")), "sales_channels", channels);
    }

    static final JsonObject EMPLOYEE = new JsonObject();

    /** The account by password, linked sign-in id, or a channel's token; EMPLOYEE for an employee's e-mail. */
    private JsonObject loginAccount(Req r) {
        JsonObject a = null;
        if (r.body.has("auth_token")) {
            JsonObject ch = find(arr(store.db, "sales_channels"), "token", str(r.body, "auth_token"));
            if (ch != null && str(ch, "id").equals(str(r.body, "sales_channel_id"))) a = find(arr(store.db, "accounts"), "id", str(ch, "user_id"));
        } else {
            JsonObject known = account(str(r.body, "user_email"));
            for (String k : new String[]{"user_pass:password", "google_id:google_id", "facebook_id:facebook_id"}) {
                String[] kk = k.split(":");
                if (known != null && r.body.has(kk[0]) && str(r.body, kk[0]).equals(str(known, kk[1]))) a = known;
            }
            if (known == null) {
                for (JsonElement ch : arr(store.db, "sales_channels")) {
                    if (find(arr(ch.getAsJsonObject(), "employees"), "email", str(r.body, "user_email")) != null) return EMPLOYEE;
                }
            }
        }
        return a;
    }

    private JsonObject newSalesPoint(Req r) {
        JsonObject a = find(arr(store.db, "accounts"), "id", str(r.body, "user_id"));
        if (a == null) return err(1, "Neznámý uživatel");
        JsonObject ch = obj("id", store.nextId(), "user_id", a.get("id"), "name", text(r.body, "sales_channel_name"), "token", store.newToken(),
                "register_category_id", store.nextId(), "is_vat_payer", lng(r.body, "taxable"),
                "receipt", obj("store_name", text(r.body, "store_name"), "operator", str(r.body, "operator"), "street", text(r.body, "street"),
                        "city", text(r.body, "city"), "postcode", text(r.body, "postcode"), "ico", str(r.body, "ico"), "dic", str(r.body, "dic")));
        store.fill("sales_channels", ch);
        JsonObject rates = r.body.has("taxes") ? r.body.getAsJsonObject("taxes") : obj("0", 1);
        int highest = rates.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0);
        for (String rate : rates.keySet()) {
            int p = Integer.parseInt(rate);
            arr(ch, "taxes").add(store.fill("taxes", obj("id", store.nextId(), "name", "DPH " + p + " %", "identifier", p,
                    "coeficient", Math.round(10000.0 * p / (100 + p)) / 10000.0, "default_tax", p == highest ? 1 : 0)));
        }
        if (r.body.has("payments")) {
            for (String id : r.body.getAsJsonObject("payments").keySet()) {
                JsonObject type = find(arr(store.db, "payment_types"), "payment_id", id);
                if (type != null) arr(ch, "payments").add(copy(type));
            }
        }
        arr(store.db, "sales_channels").add(ch);
        return with(with(ok(null), "id", ch.get("id")), "token", ch.get("token"));
    }

    /** Registers the device (ANDROID_ID) under the sales channel whose token it sends. */
    private JsonObject device(Req r) {
        JsonObject ch = find(arr(store.db, "sales_channels"), "id", str(r.body, "sales_channel_id"));
        String deviceId = str(r.body, "device_id");
        if (ch == null || !str(ch, "token").equals(r.headers.getFirst("token")) || deviceId == null) return err(1, "Neplatný token prodejního kanálu");
        JsonObject reg = find(arr(ch, "registers"), "device_id", deviceId);
        if (reg == null) {
            reg = obj("id", store.nextId(), "device_id", deviceId, "name", str(r.body, "model"), "category_id", ch.get("register_category_id"),
                    "parent_id", null, "pushy_enabled", 0);
            arr(ch, "registers").add(reg);
        }
        reg.add("manufacturer", r.body.get("manufacturer"));
        reg.add("model", r.body.get("model"));
        reg.add("instance_id_token", r.body.get("instance_id_token"));
        return with(ok(obj("id", reg.get("id"), "category_id", reg.get("category_id"))), "sales_channel",
                obj("id", ch.get("id"), "name", ch.get("name"), "user_id", ch.get("user_id")));
    }

    /** Stores the printers and invoice number a device uploads before a sync. */
    private void deviceUpload(Req r) {
        if (r.body.has("printers")) {
            for (JsonElement e : GSON.fromJson(str(r.body, "printers"), JsonArray.class)) {
                JsonObject p = e.getAsJsonObject();
                p.remove("cloud_id");
                p.addProperty("id", store.nextId());
                p.add("register_id", r.reg.get("id"));
                arr(r.ch, "printers").add(store.fill("printers", p));
            }
        }
        if (r.body.has("last_invoice_id")) r.reg.add("last_invoice_id", r.body.get("last_invoice_id"));
        if (r.headers.containsKey("versioncode")) r.reg.addProperty("versioncode", r.headers.getFirst("versioncode"));
    }

    private JsonObject syncpos(Req r) {
        deviceUpload(r);
        JsonObject ch = r.ch, reg = r.reg;
        JsonObject a = find(arr(store.db, "accounts"), "id", str(ch, "user_id"));
        JsonObject sales = new JsonObject();
        for (Map.Entry<String, JsonElement> e : ch.entrySet()) {
            if (e.getValue().isJsonPrimitive() && !e.getKey().equals("token")) sales.add(e.getKey(), e.getValue());
        }
        JsonObject settings = (JsonObject) copy(ch.get("register_settings"));
        settings.add("name", reg.get("name"));
        JsonObject out = obj("err", 0, "msg", "", "register_id", reg.get("id"),
                "user", obj("telephone", str(a, "telephone"), "subscription", str(a, "subscription"), "e-mail", str(a, "email")),
                "register", obj("id", reg.get("id"), "name", reg.get("name"), "parent_id", reg.get("parent_id"), "pushy_enabled", reg.get("pushy_enabled")),
                "register_settings", settings, "sales_channel", sales, "eet", ch.get("eet"), "receipt", ch.get("receipt"),
                "mobile_sync", ch.get("mobile_sync"), "customer_display", ch.get("customer_display"),
                "shifts", filter(arr(ch, "shifts"), s -> str(reg, "id").equals(str(s, "register_id"))), "orders", openOrders(ch));
        for (String k : new String[]{"taxes", "printers", "payments", "exchange_rates", "element_categories", "elements", "items",
                "items_dependents", "tabs", "buttons", "table_categories", "floor_plans", "tables", "transports", "employees", "customers"}) {
            out.add(k, arr(ch, k));
        }
        return out;
    }

    private static JsonArray openOrders(JsonObject ch) {
        JsonArray out = new JsonArray();
        filter(arr(ch, "orders"), o -> lng(o, "status_id") == 2).forEach(out::add);
        return out;
    }

    private JsonObject saveItem(Req r, JsonObject item) {
        for (String k : new String[]{"name", "ean_code", "size", "item_id", "tax_id"}) if (r.body.has(k)) item.add(k, r.body.get(k));
        if (r.body.has("price")) item.add("price", numOrNull(r.body, "price"));
        if (r.body.has("tax_id")) item.add("tax_takeaway_id", r.body.get("tax_id"));
        if (r.body.has("unit_name")) item.add("unit_shortcut", r.body.get("unit_name"));
        if (r.body.has("weigh")) item.addProperty("weigh", r.body.get("weigh").getAsBoolean() ? 1 : 0);
        if (find(arr(r.ch, "items"), "id", str(item, "id")) == null) arr(r.ch, "items").add(item);
        return with(ok(item), "id", item.get("id"));
    }

    private JsonObject saveCustomer(Req r) {
        JsonObject b = r.body;
        JsonObject c = find(arr(r.ch, "customers"), "id", str(b, "id"));
        if (c == null) {
            c = obj("id", store.nextId());
            arr(r.ch, "customers").add(c);
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) if (!e.getKey().equals("id")) c.add(e.getKey(), e.getValue());
        c.add("customer_discount", numOrNull(b, "customer_discount").isJsonNull() ? JsonNull.INSTANCE : GSON.toJsonTree(lng(b, "customer_discount")));
        if (b.has("delivery_telephone")) c.add("contact", b.get("delivery_telephone"));
        c.add("delivery_email", c.get("invoice_email"));
        for (String prefix : new String[]{"billing:invoice", "delivery:delivery"}) {
            String address = address(c, prefix.split(":")[1]);
            if (!address.isEmpty()) c.addProperty(prefix.split(":")[0] + "_address", address);
        }
        return ok(store.fill("customers", c));
    }

    private static String address(JsonObject c, String prefix) {
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"_street", "_city", "_postcode"}) {
            String v = str(c, prefix + k);
            if (v != null && !v.isEmpty()) s.append(s.length() > 0 ? ", " : "").append(v);
        }
        return s.toString();
    }

    private JsonObject clock(Req r, boolean in) {
        JsonObject e = find(arr(r.ch, "employees"), "id", r.g(1));
        if (e == null) return err(1, "Neznámý zaměstnanec");
        String name = str(e, "name") + " " + str(e, "surname");
        if (e.get("at_work").getAsBoolean() == in) return err(10, name + (in ? " už je v práci" : " není v práci"));
        e.addProperty("at_work", in);
        arr(r.ch, "attendance").add(obj("employee_id", e.get("id"), "register_id", r.reg == null ? null : r.reg.get("id"), in ? "in" : "out", now()));
        return with(ok(null), "msg", GSON.toJsonTree((in ? "Příchod: " : "Odchod: ") + name));
    }

    private JsonObject openShift(Req r) {
        return filter(arr(r.ch, "shifts"), s -> str(r.reg, "id").equals(str(s, "register_id")) && lng(s, "end_time") == 0)
                .stream().findFirst().orElse(null);
    }

    /** Stores an order as the app uploads it ({order, items, payments, coupons, eet}) in the shape the app reads back. */
    private JsonObject saveOrder(Req r) {
        JsonObject in = r.body.getAsJsonObject("order");
        JsonArray orders = arr(r.ch, "orders");
        JsonObject old = lng(in, "id") > 0 ? find(orders, "id", str(in, "id")) : find(orders, "uuid", str(in, "uuid"));
        JsonObject o = obj("id", old != null ? old.get("id") : GSON.toJsonTree(store.nextId()), "register_id", r.reg == null ? null : r.reg.get("id"));
        for (String k : new String[]{"uuid", "note", "invoice_id", "discount", "discount_reason", "street", "city", "postcode",
                "delivery_note", "total_accepted", "rounded", "payment_id", "customer_id", "employee_id", "table_id", "status_id", "shift_id"}) {
            if (in.has(k)) o.add(k, in.get(k));
        }
        for (String k : new String[]{"date_of_created", "date_of_last_changed", "date_of_paid", "date_of_pickup"}) {
            if (in.has(k)) o.addProperty(k, secs(str(in, k)));
        }
        o.addProperty("eet", lng(in, "eet") == 1);
        o.add("shift", find(arr(r.ch, "shifts"), "id", str(in, "shift_id")));
        JsonObject eet = r.body.has("eet") ? r.body.getAsJsonObject("eet") : new JsonObject();
        for (String k : new String[]{"fik", "bkp", "pkp", "dic_popl", "id_provoz", "id_pokl"}) if (eet.has(k)) o.add("eet_" + k, eet.get(k));
        if (eet.has("rezim")) o.add("rezim", eet.get("rezim"));
        JsonArray lines = new JsonArray();
        for (JsonElement e : arr(r.body, "items")) {
            JsonObject line = line(e.getAsJsonObject(), null);
            lines.add(line);
            for (JsonElement d : arr(e.getAsJsonObject(), "dependent_item")) lines.add(line(d.getAsJsonObject(), line.get("id")));
        }
        o.add("items_in_order", lines);
        JsonArray payments = new JsonArray();
        JsonObject customer = find(arr(r.ch, "customers"), "id", str(o, "customer_id"));
        // A credit top-up (a line of liability tender 2) raises the customer's credit once, when its order is paid.
        if (customer != null && lng(o, "status_id") == 1 && (old == null || lng(old, "status_id") != 1)) {
            for (JsonObject l : filter(lines, l -> lng(l, "liability_tender_id") == 2)) customer.addProperty("credit", num(customer, "credit") + num(l, "price") * num(l, "amount"));
        }
        for (JsonElement e : arr(r.body, "payments")) {
            JsonObject p = (JsonObject) copy(e);
            if (lng(p, "id") <= 0) {
                p.addProperty("id", store.nextId());
                // Paid from the customer's credit (payment 7): the credit goes down once.
                if (lng(p, "payment_id") == 7 && customer != null) customer.addProperty("credit", num(customer, "credit") - num(p, "amount"));
            }
            if (p.has("date")) p.addProperty("date", time(secs(str(p, "date"))));
            payments.add(p);
        }
        o.add("payments", payments);
        o.add("coupons", arr(r.body, "coupons"));
        if (old != null) orders.remove(old);
        orders.add(store.fill("orders", o));
        return with(ok(o), "id", o.get("id"));
    }

    private JsonObject line(JsonObject in, JsonElement parent) {
        JsonObject line = (JsonObject) copy(in);
        line.remove("dependent_item");
        if (lng(line, "id") <= 0) line.addProperty("id", store.nextId());
        line.add("dependent_item_id", parent == null ? JsonNull.INSTANCE : parent);
        return line;
    }

    private JsonObject warehouse(Req r) {
        JsonObject info = GSON.fromJson(String.valueOf(str(r.body, "info")), JsonObject.class);
        JsonArray rows = GSON.fromJson(String.valueOf(str(r.body, "deposits")), JsonArray.class);
        long type = lng(info, "type");
        // Element documents (13, 14, 10) and item documents (11, 12, 15) change stock as the app does:
        // stocking adds, a write-off subtracts, an inventory leaves it.
        String kind = type == 13 || type == 14 || type == 10 ? "elements" : "items";
        double sign = type == 13 || type == 11 ? 1 : type == 10 || type == 15 ? -1 : 0;
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject(), target = find(arr(r.ch, kind), "id", str(row, "id"));
            if (target != null && sign != 0 && target.has("quantity") && !target.get("quantity").isJsonNull()) {
                target.addProperty("quantity", num(target, "quantity") + sign * num(row, "quantity"));
            }
        }
        long id = store.nextId();
        arr(r.ch, "deposits").add(obj("id", id, "kind", kind, "type", type, "employee_id", info.get("employee_id"), "name", str(info, "name"),
                "register_id", r.reg == null ? null : r.reg.get("id"), "time", now(), "items", rows));
        return with(ok(obj("id", id)), "id", GSON.toJsonTree(id));
    }

    /** The register's sales report over [start, end], or over the shift's time when shiftId is given. */
    private JsonObject report(Req r) {
        JsonObject shift = r.body.has("shiftId") ? find(arr(r.ch, "shifts"), "id", str(r.body, "shiftId")) : null;
        long from = shift != null ? lng(shift, "start_time") : secs(str(r.body, "start"));
        long to = shift != null && lng(shift, "end_time") > 0 ? lng(shift, "end_time") : shift != null ? now() : secs(str(r.body, "end"));
        String regId = r.reg == null ? null : str(r.reg, "id");
        double collected = 0, returns = 0, tax = 0, eet = 0;
        int count = 0;
        Map<String, JsonObject> payments = new LinkedHashMap<>(), taxes = new LinkedHashMap<>(), printers = new LinkedHashMap<>(),
                items = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), suppliers = new LinkedHashMap<>(),
                payinpayout = new LinkedHashMap<>(), deprecated = new LinkedHashMap<>();
        for (JsonObject o : arr2(r.ch, "orders")) {
            long t = lng(o, "date_of_paid") > 0 ? lng(o, "date_of_paid") : lng(o, "date_of_created");
            long status = lng(o, "status_id");
            if ((status != 1 && status != 3) || t < from || t > to || (regId != null && !regId.equals(str(o, "register_id")))) continue;
            count++;
            if (status == 1) collected += num(o, "total_accepted");
            else returns += num(o, "total_accepted");
            if (o.get("eet").getAsBoolean()) eet += num(o, "total_accepted");
            for (JsonElement e : arr(o, "items_in_order")) {
                JsonObject line = e.getAsJsonObject();
                double total = num(line, "price") * num(line, "amount"), rate = num(line, "tax_rate"), lineTax = total * rate / (100 + rate);
                tax += lineTax;
                JsonObject t1 = find(arr(r.ch, "taxes"), "id", str(line, "tax_id"));
                add(taxes, t1 == null ? (long) rate + " %" : str(t1, "name"), "name", "base", total - lineTax, "tax", lineTax, "collected", total);
                JsonObject printer = find(arr(r.ch, "printers"), "id", str(line, "printer_id"));
                if (printer != null) add(printers, str(printer, "printer_name"), "name", "collected", total);
                add(items, str(line, "name"), "name", "total", total, "amount", num(line, "amount"));
                JsonObject item = find(arr(r.ch, "items"), "id", String.valueOf(lng(line, "item_id")));
                if (item != null && !str(item, "category_name").isEmpty()) add(categories, str(item, "category_name"), "category_name", "total", total, "amount", num(line, "amount"));
                if (item != null && !str(item, "supplier_name").isEmpty()) add(suppliers, str(item, "supplier_name"), "supplier_name", "total", total, "amount", num(line, "amount"));
            }
            for (JsonElement e : arr(o, "payments")) {
                JsonObject p = e.getAsJsonObject(), option = find(arr(r.ch, "payments"), "payment_id", String.valueOf(lng(p, "payment_id")));
                JsonObject g = add(payments, option == null ? str(p, "payment_id") : str(option, "payment_name"), "name",
                        "collected", num(p, "amount"), "tip_collected", num(p, "amount_tip"));
                g.addProperty("cash_tenders", option == null ? 0 : lng(option, "cash_tenders"));
            }
        }
        for (JsonObject p : arr2(r.ch, "payinspayouts")) {
            if (lng(p, "start_time") < from || lng(p, "start_time") > to || (regId != null && !regId.equals(str(p, "register_id")))) continue;
            String type = str(p, "type_id");
            add(payinpayout, type, "id", "collected", num(p, "amount")).addProperty("name", text(store.db.getAsJsonObject("payinpayout_types"), type));
            payinpayout.get(type).addProperty("id", lng(p, "type_id"));
        }
        for (JsonObject d : arr2(r.ch, "deposits")) {
            if ((lng(d, "type") != 15 && lng(d, "type") != 10) || lng(d, "time") < from || lng(d, "time") > to) continue;
            for (JsonElement e : arr(d, "items")) {
                JsonObject row = e.getAsJsonObject(), target = find(arr(r.ch, str(d, "kind")), "id", str(row, "id"));
                if (target == null) continue;
                double price = str(d, "kind").equals("items") ? num(target, "price") : num(target, "cost");
                add(deprecated, str(target, "name"), "name", "total", price * num(row, "quantity"), "amount", num(row, "quantity"));
            }
        }
        JsonArray shiftRows = new JsonArray();
        if (shift != null) {
            shiftRows.add(obj("start_time", time(lng(shift, "start_time")), "start", num(shift, "start"), "opening_manager", employee(r, shift, "start_employee_id"),
                    "end", shift.get("end"), "end_time", lng(shift, "end_time") > 0 ? time(lng(shift, "end_time")) : null,
                    "closing_manager", employee(r, shift, "end_employee_id")));
        }
        JsonObject out = ok(obj("total_collected", collected, "total_returns", returns, "total_tax", tax, "number_of_transactions", count,
                "total_net_sales", collected + returns, "total_eet_net_sales", eet));
        out.add("shift", shiftRows);
        Object[] lists = {"payinpayout", payinpayout, "payments", payments, "taxes", taxes, "printers", printers, "items", items,
                "deprecated", deprecated, "categories", categories, "suppliers", suppliers};
        for (int i = 0; i < lists.length; i += 2) {
            JsonArray a = new JsonArray();
            ((Map<?, ?>) lists[i + 1]).values().forEach(v -> a.add((JsonObject) v));
            out.add((String) lists[i], a);
        }
        return out;
    }

    private static List<JsonObject> arr2(JsonObject o, String key) {
        return filter(arr(o, key), x -> true);
    }

    /** Adds the named values to the group for key, creating it with its label first. */
    private static JsonObject add(Map<String, JsonObject> groups, String key, String labelKey, Object... values) {
        JsonObject g = groups.computeIfAbsent(key, k -> obj(labelKey, k));
        for (int i = 0; i < values.length; i += 2) g.addProperty((String) values[i], num(g, (String) values[i]) + (Double) values[i + 1]);
        return g;
    }

    private static String employee(Req r, JsonObject shift, String key) {
        JsonObject e = find(arr(r.ch, "employees"), "id", str(shift, key));
        return e == null ? "" : str(e, "name") + " " + str(e, "surname");
    }

    /**
     * The EET receipt (the EET service's work): the seller's ids must match the uploaded settings and the
     * sale must have its number, date and total; it is signed with the channel's certificate (PKP, BKP)
     * and given a FIK.
     */
    private JsonObject eet(Req r) throws Exception {
        JsonObject cfg = r.ch.get("eet").isJsonObject() ? r.ch.getAsJsonObject("eet") : null;
        if (cfg == null) return err(1, "EET není nastaveno");
        JsonObject e = r.body.getAsJsonObject("eet");
        for (String k : new String[]{"dic_popl", "id_provoz", "id_pokl"}) if (!str(cfg, k).equals(str(e, k))) return err(2, "Nesouhlasí " + k);
        if (str(e, "porad_cis") == null || str(e, "dat_trzby") == null || !e.has("celk_trzba")) return err(3, "Chybí údaje tržby");
        String plain = String.join("|", str(cfg, "dic_popl"), str(cfg, "id_provoz"), str(cfg, "id_pokl"), str(e, "porad_cis"),
                str(e, "dat_trzby"), String.format(Locale.ROOT, "%.2f", num(e, "celk_trzba")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key(cfg));
        signature.update(plain.getBytes(StandardCharsets.UTF_8));
        byte[] pkp = signature.sign();
        StringBuilder bkp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pkp)) bkp.append(String.format("%02X", b));
        for (int i = 32; i > 0; i -= 8) bkp.insert(i, '-');
        // Here the FIK is a random UUID with an -ff suffix, made locally. The public EET service
        // issues the FIK itself when it registers the sale, and nothing is sent to that service
        // here.
        JsonObject out = obj("err", 0, "msg", "", "porad_cis", str(e, "porad_cis"), "uuid", str(e, "uuid_zpravy"), "bkp", bkp.toString(),
                "fik", UUID.randomUUID() + "-ff", "pkp", Base64.getEncoder().encodeToString(pkp), "dat_prij", now(),
                "dic_popl", str(cfg, "dic_popl"), "id_pokl", str(cfg, "id_pokl"), "id_provoz", lng(cfg, "id_provoz"), "rezim", lng(cfg, "rezim"));
        arr(r.ch, "eet_receipts").add(with((JsonObject) copy(out), "request", e));
        return out;
    }

    private static PrivateKey key(JsonObject cfg) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = String.valueOf(str(cfg, "password")).toCharArray();
        ks.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(str(cfg, "certificate"))), pass);
        return (PrivateKey) ks.getKey(ks.aliases().nextElement(), pass);
    }
}
