/*
 * Represents one selectable option within a ModifierGroup, backed by a catalog item. Each modifier
 * points both to its catalog item and to its group, and both links are declared with cascading
 * delete and update. Its price is either its own override or the linked item's price, and
 * getExtraPrice resolves which one applies.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Modifier")
public class Modifier extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item; // reference to the catalog item

    @Column(name = "extra_price")
    private Double extra_price; // override price, null = use item.getPrice()

    @Column(name = "modifier_group", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private ModifierGroup modifier_group;

    @Column(name = "base")
    private boolean base;

    @Column(name = "active")
    private boolean active;

    /**
     * The value is boxed, so it can be null for rows never marked either way.
     */
    @Column(name = "synced")
    private Boolean synced;

    public Boolean getSynced() { return synced; }
    public void setSynced(Boolean synced) { this.synced = synced; }

    public long getCloudId() {
        return cloud_id;
    }

    public void setCloudId(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinalNumber() {
        return ordinal_number;
    }

    public void setOrdinalNumber(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public Items getItem() {
        return item;
    }

    public void setItem(Items item) {
        this.item = item;
    }

    public Double getExtraPrice() {
        // Returns the override when it is set, otherwise the item's price, and otherwise null.
        // Example: with a null override and an item price of 30.0, the result is 30.0. An override
        // of 0.0 returns 0.0, because only null falls through to the item.
        if (extra_price != null) return extra_price;
        if (item != null) return item.getPrice();
        return null;
    }

    public void setExtraPrice(Double extra_price) {
        this.extra_price = extra_price;
    }

    public ModifierGroup getModifierGroup() {
        return modifier_group;
    }

    public void setModifierGroup(ModifierGroup modifier_group) {
        this.modifier_group = modifier_group;
    }

    public boolean isBase() {
        return base;
    }

    public void setBase(boolean base) {
        this.base = base;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
