/*
 * Defines a group of modifier options for a catalog item, together with its selection limits. The
 * type "single" overrides the stored min and max so that exactly one option must be chosen; any
 * other type uses min_selection and max_selection as stored. isRequired and the two getEffective
 * methods apply these rules, so limits should be read through them rather than through the raw
 * getters.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ModifierGroup")
public class ModifierGroup extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "type")
    private String type; // "single" forces exactly one selection

    @Column(name = "min_selection")
    private int min_selection;

    @Column(name = "max_selection")
    private int max_selection;

    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;

    @Column(name = "active")
    private boolean active;

    @Column(name = "synced")
    private Boolean synced;

    public Boolean getSynced() { return synced; }
    public void setSynced(Boolean synced) { this.synced = synced; }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public Items getItem() {
        return item;
    }

    public void setItem(Items item) {
        this.item = item;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMinSelection() {
        return min_selection;
    }

    public void setMinSelection(int min_selection) {
        this.min_selection = min_selection;
    }

    public int getMaxSelection() {
        return max_selection;
    }

    public void setMaxSelection(int max_selection) {
        this.max_selection = max_selection;
    }

    public boolean isRequired() {
        // A group is required when its type is "single" or when it demands at least one selection.
        // Example: a group of another type is optional with min 0 and required with min 2.
        return "single".equals(type) || min_selection > 0;
    }

    public int getEffectiveMinSelection() {
        // Example: a "single" group stored with min 0 and max 5 still reports 1 here and in
        // getEffectiveMaxSelection, so it must have exactly one selection.
        if ("single".equals(type)) return 1;
        return min_selection;
    }

    public int getEffectiveMaxSelection() {
        if ("single".equals(type)) return 1;
        return max_selection;
    }
}
