/*
 * Fetches a modifier group or modifier by cloud id, returning a new unsaved instance when none
 * exists, so a sync can fill both new and existing records the same way.
 */
package cz.welrario.pos.synchronize.repository;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;

/**
 * Repository for Modifier-related database queries and lookups used during synchronization.
 */
public class ModifiersRepository {

    public ModifierGroup findOrCreateModifierGroup(int cloudId) {
        ModifierGroup modifierGroup = new Select().from(ModifierGroup.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();

        // The fresh ModifierGroup has no cloud id; populateModifierGroup sets it and the caller
        // must save it.
        return (modifierGroup == null) ? new ModifierGroup() : modifierGroup;
    }

    public Modifier findOrCreateModifier(int cloudId) {
        Modifier modifier = new Select().from(Modifier.class)
                .where("cloud_id = ?", cloudId)
                .executeSingle();

        return (modifier == null) ? new Modifier() : modifier;
    }
}
