package cz.welrario.pos.api;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;

/**
 * Návrh produktu z odpovědi Welrario `/v3/ean/{ean}/suggest` → pole `data`.
 */
public class EanSuggestion {

    public final String name;     // suggestion.name
    public final String size;     // suggestion.size
    public final String unitHint; // suggestion.unit_hint
    public final String confidence; // data.confidence

    private EanSuggestion(String name, String size, String unitHint, String confidence) {
        this.name = name;
        this.size = size;
        this.unitHint = unitHint;
        this.confidence = confidence;
    }

    /** true jen pro ověřený návrh. */
    public boolean isVerified() {
        // Any other confidence value, including null, counts as unverified.
        return "verified".equals(confidence);
    }

    /** Prázdný nebo chybějící název se nepočítá jako nalezený. */
    public boolean hasName() {
        // A name of only whitespace also counts as missing.
        return name != null && !name.trim().isEmpty();
    }

    /** Návrh z `data` objektu odpovědi, nebo null když nic není (found=false, nebo chybí suggestion). */
    public static EanSuggestion fromEnvelope(JsonObject body) {
        try {
            // A missing or JSON-null data field means no suggestion, not an error.
            if (body == null || !body.has("data") || body.get("data").isJsonNull()) return null;
            JsonObject data = body.getAsJsonObject("data");
            // A missing found flag is treated the same as found=false.
            if (!data.has("found") || !data.get("found").getAsBoolean()) return null;
            if (!data.has("suggestion") || data.get("suggestion").isJsonNull()) return null;
            JsonObject s = data.getAsJsonObject("suggestion");
            return new EanSuggestion(
                    str(s, "name"),
                    str(s, "size"),
                    str(s, "unit_hint"),
                    str(data, "confidence"));
        } catch (Exception e) {
            // Any unexpected shape, such as data not being an object, yields null, the same as not
            // found.
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        // getAsString throws on an object or array value; fromEnvelope catches that and returns
        // null.
        return e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Mapování 'unit_hint' (API) na název jednotky v POS.
     * Neznámá jednotka → null.
     */
    public static String posUnitName(Context ctx, String unitHint) {
        if (ctx == null || unitHint == null) return null;
        // Matching trims and ignores case, so " KG " maps to kilogram.
        switch (unitHint.trim().toLowerCase()) {
            case "kg": return ctx.getString(R.string.Kilogram);
            case "g": return ctx.getString(R.string.Gram);
            case "l": return ctx.getString(R.string.Litr);
            case "ml": return ctx.getString(R.string.Mililitr);
            case "ks": return ctx.getString(R.string.Kus);
            default: return null; // neznámá jednotka
        }
    }
}
