/*
 * Fills ModifierGroup and Modifier models from one JSON object each, marking the result active and
 * synced. Identity, name, ordering and type fields are read directly, so a missing or null one
 * throws out of the method. Selection limits, extra price and a modifier's item fall back to 0 or
 * null. The linked item or group is loaded from the database with no caching, so a group must
 * already be stored before its modifiers are converted if the link is to be found.
 */
package cz.welrario.pos.synchronize.converter;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;

/**
 * Converter mapping raw JSON responses into Active Android models for Modifiers.
 */
public class ModifiersConverter {

    /**
     * Throws if id, name, ordinal_number, type or item_id is missing or null, leaving the group
     * partly filled.
     */
    public void populateModifierGroup(ModifierGroup modifierGroup, JsonObject modifierGroupRes) {
        modifierGroup.setCloud_id(modifierGroupRes.get("id").getAsInt());
        modifierGroup.setName(modifierGroupRes.get("name").getAsString());
        modifierGroup.setActive(true);
        modifierGroup.setOrdinal_number(modifierGroupRes.get("ordinal_number").getAsInt());
        modifierGroup.setType(modifierGroupRes.get("type").getAsString());
        
        // Resolve minSelection and maxSelection, falling back to 0 when missing, null or invalid.
        try {
            // has() rules out a missing key and isJsonNull rules out an explicit null; a
            // non-numeric value throws and is caught below.
            if (modifierGroupRes.has("min_selection") && !modifierGroupRes.get("min_selection").isJsonNull()) {
                modifierGroup.setMinSelection(modifierGroupRes.get("min_selection").getAsInt());
            } else {
                modifierGroup.setMinSelection(0);
            }
        } catch (Exception e) {
            modifierGroup.setMinSelection(0);
        }

        try {
            if (modifierGroupRes.has("max_selection") && !modifierGroupRes.get("max_selection").isJsonNull()) {
                modifierGroup.setMaxSelection(modifierGroupRes.get("max_selection").getAsInt());
            } else {
                modifierGroup.setMaxSelection(0);
            }
        } catch (Exception e) {
            modifierGroup.setMaxSelection(0);
        }
        
        int itemId = modifierGroupRes.get("item_id").getAsInt();
        // executeSingle returns null when no item has this cloud id, so the group can be saved
        // with no item.
        modifierGroup.setItem(new Select().from(Items.class).where("cloud_id = ?", itemId).executeSingle());
        modifierGroup.setSynced(true);
    }

    public void populateModifier(Modifier modifier, JsonObject modifierRes) {
        modifier.setCloudId(modifierRes.get("id").getAsInt());
        modifier.setName(modifierRes.get("name").getAsString());
        modifier.setOrdinalNumber(modifierRes.get("ordinal_number").getAsInt());
        // Only the integer 1 marks the modifier as base; base is required and throws when missing.
        modifier.setBase(modifierRes.get("base").getAsInt() == 1);
        modifier.setActive(true);
        
        try {
            // A missing or null extra_price gives null, not 0.
            modifier.setExtraPrice(modifierRes.get("extra_price").getAsDouble());
        } catch (Exception e) {
            modifier.setExtraPrice(null);
        }

        try {
            int itemId = modifierRes.get("item_id").getAsInt();
            modifier.setItem(new Select().from(Items.class).where("cloud_id = ?", itemId).executeSingle());
        } catch (Exception e) {
            modifier.setItem(null);
        }
        
        // group_id is required; an unknown id leaves the group null without an error.
        int groupId = modifierRes.get("group_id").getAsInt();
        modifier.setModifierGroup(new Select().from(ModifierGroup.class).where("cloud_id = ?", groupId).executeSingle());
        modifier.setSynced(true);
    }
}
