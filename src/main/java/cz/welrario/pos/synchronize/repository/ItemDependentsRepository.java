/*
 * Finds one stored item by its cloud id, returning null when none matches.
 */
package cz.welrario.pos.synchronize.repository;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.Items;

public class ItemDependentsRepository {

    public Items findItemByCloudId(int cloudId) {
        return new Select().from(Items.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();
    }
}
