/*
 * Returns the element's string value, or the fallback when the element is JSON null or a null
 * reference.
 */
package cz.welrario.pos.utils;

import com.google.gson.JsonElement;

public class JsonUtils {

    public static String ifNullString(JsonElement json, String fallback) {
        try {
            return json.isJsonNull() ? fallback : json.getAsString();
        } catch (NullPointerException e) {
            return fallback;
        }
    }

}
