/*
 * Database access for items during sync: a single lookup that returns a new unsaved Items on a
 * miss, a bulk clear of the active and synced flags on every row, and a bulk lookup by cloud id.
 */
package cz.welrario.pos.synchronize.repository;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import cz.welrario.pos.models.Items;

/**
 * Repository for Items-related database queries used during synchronization.
 */
public class ItemsRepository {

    public Items findOrCreateItem(int cloudId) {
        Items item = new Select()
                .from(Items.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();

        // The new Items carries no cloud id and is not saved; populateItem or the caller must set
        // fields and save it.
        return (item == null) ? new Items() : item;
    }

    /**
     * Two separate updates over every row: the first sets active to 0, the second sets synced to
     * 0.
     */
    public void deactivateAllItems() {
        new Update(Items.class)
                .set("active = ?", 0)
                .execute();

        new Update(Items.class)
                .set("synced = ?", 0)
                .execute();
    }

    public java.util.Map<Long, Items> getItemsByCloudIds(java.util.List<Long> cloudIds) {
        if (cloudIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        // Turns "[4, 7]" into "(4, 7)"; an empty list returns early, so this clause always has at
        // least one id.
        String inClause = cloudIds.toString().replace("[", "(").replace("]", ")");
        java.util.List<Items> items = new com.activeandroid.query.Select()
                .from(Items.class)
                .where("cloud_id IN " + inClause)
                .execute();

        java.util.Map<Long, Items> map = new java.util.HashMap<>();
        for (Items item : items) {
            map.put(item.getCloud_id(), item);
        }
        return map;
    }
}
