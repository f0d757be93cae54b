/*
 * Ties one item to a loyalty program together with the stamps that each unit of it earns. Both
 * references are cascading foreign keys, so deleting the program or the item deletes the row. The
 * card stamp checks find this row through LoyaltyProgram.getProgramItemByItem and multiply its
 * stamps by the ordered amount.
 */
package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.models.Items;

@Table(name = "LoyaltyProgramItems")
public class LoyaltyProgramItem extends Model {
    @Column(name = "cloud_id")
    protected Long cloudId = null;
    @Column(name = "loyalty_program_id",
       onDelete = Column.ForeignKeyAction.CASCADE,
       onUpdate = Column.ForeignKeyAction.CASCADE)
    private LoyaltyProgram loyalty_program_id = null;
    @Column(name = "item",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;
    /**
     * Defaults to one stamp per unit, so an item added without setStamps still earns stamps.
     */
    @Column(name = "stamps")
    protected int stamps = 1;

    public Long getCloudId() {
        return cloudId;
    }

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }
    public LoyaltyProgram getLoyaltyProgramId() {
        return loyalty_program_id;
    }

    public void setLoyaltyProgramId(LoyaltyProgram loyalty_program_id) {
        this.loyalty_program_id = loyalty_program_id;
    }

    public Items getItem() {
        return item;
    }

    public void setItem(Items item) {
        this.item = item;
    }
    public int getStamps() {
        return stamps;
    }

    public void setStamps(int stamps) {
        this.stamps = stamps;
    }
}
