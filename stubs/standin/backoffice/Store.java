/*
 * Stand-in for the product's backoffice server, written from the app's calls: the data it keeps.
 * Everything lives in one JSON tree loaded from the data file (seed.json): accounts, and sales
 * channels each holding their taxes, items, registers, orders and the rest as arrays. Callers
 * hold the Store's lock.
 */
package standin.backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final JsonObject db;
    private long nextId = 1000;

    public Store(String dataFile) throws IOException {
        db = GSON.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement ch : arr(db, "sales_channels")) {
            fill("sales_channels", ch.getAsJsonObject());
            for (Map.Entry<String, JsonElement> e : ch.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonArray() && defaults(e.getKey()) != null) {
                    for (JsonElement o : e.getValue().getAsJsonArray()) fill(e.getKey(), o.getAsJsonObject());
                }
            }
        }
    }

    long nextId() {
        return nextId++;
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    JsonObject defaults(String kind) {
        return db.getAsJsonObject("defaults").getAsJsonObject(kind);
    }

    /** Adds the keys the data file's "defaults" give for this kind of record and that o lacks. */
    JsonObject fill(String kind, JsonObject o) {
        for (Map.Entry<String, JsonElement> e : defaults(kind).entrySet()) {
            if (!o.has(e.getKey())) o.add(e.getKey(), copy(e.getValue()));
            else if (e.getValue().isJsonObject() && o.get(e.getKey()).isJsonObject()) {
                for (Map.Entry<String, JsonElement> d : e.getValue().getAsJsonObject().entrySet()) {
                    if (!o.getAsJsonObject(e.getKey()).has(d.getKey())) o.getAsJsonObject(e.getKey()).add(d.getKey(), copy(d.getValue()));
                }
            }
        }
        return o;
    }

    static JsonElement copy(JsonElement e) {
        return GSON.fromJson(e.toString(), JsonElement.class);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The first object of a whose key has the same text as value (ids compare as text). */
    static JsonObject find(JsonArray a, String key, Object value) {
        List<JsonObject> l = filter(a, o -> value != null && String.valueOf(value).equals(str(o, key)));
        return l.isEmpty() ? null : l.get(0);
    }

    static List<JsonObject> filter(JsonArray a, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (p.test(e.getAsJsonObject())) l.add(e.getAsJsonObject());
        return l;
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    static String text(JsonObject o, String key) {
        return str(o, key) == null ? "" : str(o, key);
    }

    static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    static long lng(JsonObject o, String key) {
        return (long) num(o, key);
    }

    /** A number, or JSON null for a missing or non-numeric value, as a typed-in price can be. */
    static JsonElement numOrNull(JsonObject o, String key) {
        try {
            return GSON.toJsonTree(Double.parseDouble(str(o, key)));
        } catch (NullPointerException | NumberFormatException e) {
            return JsonNull.INSTANCE;
        }
    }

    public static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    static JsonObject ok(JsonElement data) {
        return obj("err", 0, "msg", "", "data", data == null ? new JsonObject() : data);
    }

    /** Errors carry an empty data object too, because some callers read data before err. */
    static JsonObject err(int code, String msg) {
        return obj("err", code, "msg", msg, "data", new JsonObject());
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** Epoch seconds of the app's local times, "2024-01-31T14:05:09" or "2024-01-31 14:05:09". */
    static long secs(String time) {
        if (time == null || time.isEmpty()) return 0;
        return LocalDateTime.parse(time.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static String time(long secs) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(secs), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
