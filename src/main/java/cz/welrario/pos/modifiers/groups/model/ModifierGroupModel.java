package cz.welrario.pos.modifiers.groups.model;

import android.text.TextUtils;

import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a modifier group with the modifiers currently chosen in it, and checks that choice against
 * the group's minimum and maximum.
 */
public class ModifierGroupModel {

    private ModifierGroup group;
    private List<Modifier> modifiers;

    public ModifierGroupModel(ModifierGroup group, List<Modifier> modifiers){
        this.group = group;
        this.modifiers = modifiers;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    public ModifierGroup getGroup() {
        return group;
    }

    public void setGroup(ModifierGroup group) {
        this.group = group;
    }

    /**
     * Joins the modifier names with ", ", e.g. "Cheese, Bacon"; an empty list gives an empty
     * string.
     */
    public String getModifiersNote(){
        List<String> names = new ArrayList<>();

        if(this.modifiers != null)
            for(Modifier modifier : this.modifiers)
                names.add(modifier.getName());

        return TextUtils.join(", ", names);
    }

    /**
     * Get count of selected modifiers in this group
     */
    public int getSelectedCount() {
        // A null list counts as zero selected.
        return modifiers != null ? modifiers.size() : 0;
    }

    /**
     * Check if the selection is valid according to group rules
     * - minSelection: must have at least minSelection items
     * - maxSelection: cannot exceed maxSelection items
     */
    public boolean isValid() {
        int selected = getSelectedCount();
        int min = group.getEffectiveMinSelection();
        int max = group.getEffectiveMaxSelection();

        // Example: min 1, max 3, 0 selected gives false; 2 selected gives true.
        if (selected < min) {
            return false;
        }
        // max=0 means unlimited
        if (max > 0 && selected > max) {
            return false;
        }
        return true;
    }

    /**
     * Check if this group is required
     */
    public boolean isRequired() {
        return group.isRequired();
    }

    /**
     * Get validation error message if selection is invalid
     */
    public String getValidationMessage() {
        int selected = getSelectedCount();
        int min = group.getEffectiveMinSelection();
        int max = group.getEffectiveMaxSelection();

        // Example: min 2, max 2, 1 selected gives "Vyberte 2 možnosti"; min 2, max 0 gives
        // "Vyberte min. 2 možnosti".
        if (min > 0 && selected < min) {
            if (min == max) {
                return "Vyberte " + min + " možnost" + (min > 1 ? "i" : "");
            }
            return "Vyberte min. " + min + " možnost" + (min > 1 ? "i" : "");
        }
        if (max > 0 && selected > max) {
            return "Max. " + max + " možnost" + (max > 1 ? "i" : "");
        }
        // Null means no message, and ModifierGroupAdapter then shows the modifier list instead.
        return null; // Valid
    }
}
