/*
 * ActiveAndroid model in which each row pairs an item with a dependent item and a quantity.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ItemDependent")
public class ItemDependent extends Model {

    /**
     * Deleting or re-keying the owning item cascades to these rows. The dependent_item column
     * below declares no such action.
     */
    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;

    @Column(name = "dependent_item")
    private Items dependent_item;

    /**
     * The quantity is stored exactly as set, with no rounding, unlike the amounts in ItemsInOrder.
     */
    @Column(name = "quantity")
    private double quantity;

    /**
     * ActiveAndroid builds rows through this no-argument constructor when it loads them.
     */
    public ItemDependent() {
    }

    public Items getDependent_item() {
        return dependent_item;
    }

    public void setDependent_item(Items dependent_item) {
        this.dependent_item = dependent_item;
    }

    public cz.welrario.pos.models.Items getItem() {
        return item;
    }

    public void setItem(cz.welrario.pos.models.Items item) {
        this.item = item;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
