/*
 * Looks up Buttons, Items and Tabs by cloud id, singly or in bulk. Single lookups return null when
 * no row matches. Bulk lookups build one parameterised IN query with a "?" per id and return a map
 * from cloud id to model. Ids with no row are simply absent from the map, and an empty id list
 * returns an empty map without querying.
 */
package cz.welrario.pos.synchronize.repository;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Tabs;

/**
 * Repository for Buttons domain queries.
 * Centralizes ActiveAndroid database access for buttons sync logic.
 */
public class ButtonsRepository {

    public Buttons findByCloudId(long cloudId) {
        return new Select().from(Buttons.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();
    }

    public Items findItemByCloudId(long cloudId) {
        return new Select().from(Items.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();
    }

    public Tabs findTabByCloudId(long cloudId) {
        return new Select().from(Tabs.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();
    }

    /**
     * Duplicate ids in the list only repeat a placeholder; if two rows share a cloud id, the one
     * read last replaces the other in the map.
     */
    public java.util.Map<Long, Items> getItemsByCloudIds(java.util.List<Long> cloudIds) {
        java.util.Map<Long, Items> map = new java.util.HashMap<>();
        if (cloudIds.isEmpty()) return map;
        java.util.List<Items> items = new Select().from(Items.class)
                .where("cloud_id IN (" + makePlaceholders(cloudIds.size()) + ")", cloudIds.toArray())
                .execute();
        for (Items item : items) {
            map.put(item.getCloud_id(), item);
        }
        return map;
    }

    public java.util.Map<Long, Tabs> getTabsByCloudIds(java.util.List<Long> cloudIds) {
        java.util.Map<Long, Tabs> map = new java.util.HashMap<>();
        if (cloudIds.isEmpty()) return map;
        java.util.List<Tabs> tabs = new Select().from(Tabs.class)
                .where("cloud_id IN (" + makePlaceholders(cloudIds.size()) + ")", cloudIds.toArray())
                .execute();
        for (Tabs tab : tabs) {
            map.put(tab.getCloud_id(), tab);
        }
        return map;
    }

    /**
     * Builds a comma-separated list of "?" markers, for example count 3 gives "?, ?, ?" and count
     * 0 gives an empty string; the ids are bound to them as query arguments.
     */
    private String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("?");
            if (i < count - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public java.util.Map<Long, Buttons> getButtonsByCloudIds(java.util.List<Long> cloudIds) {
        java.util.Map<Long, Buttons> map = new java.util.HashMap<>();
        if (cloudIds.isEmpty()) return map;
        java.util.List<Buttons> buttons = new Select().from(Buttons.class)
                .where("cloud_id IN (" + makePlaceholders(cloudIds.size()) + ")", cloudIds.toArray())
                .execute();
        for (Buttons btn : buttons) {
            map.put(btn.getCloud_id(), btn);
        }
        return map;
    }
}
