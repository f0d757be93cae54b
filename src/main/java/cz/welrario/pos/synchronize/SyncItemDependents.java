/*
 * Rebuilds the local item-dependency table from the server. start wipes every ItemDependent row
 * and then sends the request. processData turns each element of the item_dependents array into a
 * new row through the converter, and all saves from one response share a single transaction.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.synchronize.converter.ItemDependentsConverter;

import io.sentry.Sentry;

import retrofit2.Call;

/**
 * Synchronizes item dependencies and linked items
 */
public class SyncItemDependents extends SyncData {

    private final ItemDependentsConverter converter = new ItemDependentsConverter();

    public SyncItemDependents(Context context) {
        super(context);
    }

    @Override
    public void init() {
        // page comes from the base class, so this same call serves whichever page is current.
        Call<JsonObject> call = taskService.syncItemDependents(authToken, deviceId, page);
        syncBase.callApi(call);
    }

    @Override
    public void start() {
        // Delete all existing item dependencies
        new Delete().from(ItemDependent.class).execute();
        // The delete runs before the request is made, so a response without item_dependents leaves
        // the table empty.
        init();
    }

    @Override
    public void processData(JsonElement data) {
        ActiveAndroid.beginTransaction();
        try {
            JsonObject jsonData = data.getAsJsonObject();

            if (jsonData.has("item_dependents")) {
                for (JsonElement itemDependentElement : jsonData.get("item_dependents").getAsJsonArray()) {
                    // Failures are caught per element. A bad entry is sent to Sentry and skipped,
                    // the others still save, and the transaction is still committed.
                    try {
                        JsonObject itemDependentJson = itemDependentElement.getAsJsonObject();
                        ItemDependent itemDependent = converter.convert(itemDependentJson);
                        itemDependent.save();
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void finished() {
    }
}
