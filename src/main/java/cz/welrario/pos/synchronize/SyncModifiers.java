/*
 * Refreshes modifier groups and modifiers from one unpaged response. start clears the active and
 * synced flags on every group and modifier. processData looks up each received group and modifier
 * by cloud id, fills it through the converter and saves it, all inside one transaction. finished
 * deletes every row whose synced flag is still 0, so a row survives only if its flag was set again
 * during processing.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.synchronize.converter.ModifiersConverter;
import cz.welrario.pos.synchronize.repository.ModifiersRepository;

import retrofit2.Call;

/**
 * Synchronizes product modifiers from cloud
 */
public class SyncModifiers extends SyncData {

    private final ModifiersRepository modifiersRepository = new ModifiersRepository();
    private final ModifiersConverter modifiersConverter = new ModifiersConverter();

    public SyncModifiers(Context context) {
        super(context);
    }

    @Override
    public void init() {
        Call<JsonObject> call = taskService.syncModifiers(authToken, deviceId);
        syncBase.callApi(call);
    }

    @Override
    public void start() {
        // Mark all modifiers as inactive and unsynced
        new Update(ModifierGroup.class).set("active = ?", 0).execute();
        new Update(Modifier.class).set("active = ?", 0).execute();
        new Update(ModifierGroup.class).set("synced = ?", 0).execute();
        new Update(Modifier.class).set("synced = ?", 0).execute();

        super.start();
    }

    @Override
    public void processData(JsonElement data) {
        ActiveAndroid.beginTransaction();
        try {
            JsonObject jsonData = data.getAsJsonObject();

            if (jsonData.has("modifiers")) {
                JsonObject modifiersData = jsonData.get("modifiers").getAsJsonObject();

                // Process modifier groups
                for (JsonElement groupElement : modifiersData.get("groups").getAsJsonArray()) {
                    JsonObject groupJson = groupElement.getAsJsonObject();
                    int groupId = groupJson.get("id").getAsInt();

                    // Finding by cloud id updates existing rows in place instead of adding
                    // duplicates, and groups are all saved before any modifier.
                    ModifierGroup modifierGroup = modifiersRepository.findOrCreateModifierGroup(groupId);
                    modifiersConverter.populateModifierGroup(modifierGroup, groupJson);
                    modifierGroup.save();
                }

                // Process individual modifiers
                for (JsonElement modifierElement : modifiersData.get("modifiers").getAsJsonArray()) {
                    JsonObject modifierJson = modifierElement.getAsJsonObject();
                    int modifierId = modifierJson.get("id").getAsInt();

                    Modifier modifier = modifiersRepository.findOrCreateModifier(modifierId);
                    modifiersConverter.populateModifier(modifier, modifierJson);
                    modifier.save();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void finished() {
        // Delete all modifiers that weren't synced
        new Delete().from(Modifier.class).where("synced = ?", 0).execute();
        new Delete().from(ModifierGroup.class).where("synced = ?", 0).execute();
    }
}
