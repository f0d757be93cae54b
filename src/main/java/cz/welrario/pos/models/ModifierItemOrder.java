/*
 * Records that a modifier was chosen for one ordered item. Each row links an ItemsInOrder line to
 * one Modifier, so an item with three chosen modifiers has three rows. Both links are declared
 * with cascading delete and update, tying each row to the order line and the modifier it joins.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ModifierItemOrder")
public class ModifierItemOrder extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "item_order", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private ItemsInOrder item_order;

    @Column(name = "modifier", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Modifier modifier;

    public long getCloudId() {
        return cloud_id;
    }

    public void setCloudId(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public ItemsInOrder getItemOrder() {
        return item_order;
    }

    public void setItemOrder(ItemsInOrder item_order) {
        this.item_order = item_order;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }
}
