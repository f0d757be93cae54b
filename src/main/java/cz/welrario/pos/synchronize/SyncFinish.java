/*
 * The final step. It posts a body holding the partial flag plus any additional data to the finish
 * endpoint. When the server answers without error, it stores the current time as pref_last_sync.
 * Its finished does nothing.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;

public class SyncFinish extends SyncData {

    public SyncFinish(Context ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        JsonObject body = buildPayload();
        Call<JsonObject> call = taskService.syncFinish(authToken, deviceId, body);
        syncBase.callApi(call);
    }

    /**
     * Entries from additionalData are added after "partial". A key named "partial" there replaces
     * the flag, because JsonObject.add overwrites an existing member.
     */
    private JsonObject buildPayload() {
        JsonObject data = new JsonObject();
        data.addProperty("partial", this.partialUpdate);
        if (this.additionalData != null) {
            for (Map.Entry<String, JsonElement> entry : this.additionalData.entrySet()) {
                data.add(entry.getKey(), entry.getValue());
            }
        }
        return data;
    }

    @Override
    public void processData(JsonElement jsonElement) {
        // Celé zpracování v jedné transakci
        com.activeandroid.ActiveAndroid.beginTransaction();
        // Only a preferences write happens inside this transaction; no database row is written.
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as milliseconds since the epoch. apply writes to disk asynchronously, and
            // processData is only reached when the response's "err" is 0.
            editor.putLong("pref_last_sync", System.currentTimeMillis());
            editor.apply();
            com.activeandroid.ActiveAndroid.setTransactionSuccessful();
        } finally {
            com.activeandroid.ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void finished() {
        // No-op
    }
}
