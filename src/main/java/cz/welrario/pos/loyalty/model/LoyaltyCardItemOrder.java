/*
 * Links a loyalty card to one line of an order and stores the link through ActiveAndroid, with
 * each annotated field becoming a column of the LoyaltyCardItemOrder table. Both the order line
 * and the card are foreign keys with cascading delete and update, so removing either one removes
 * this row. The stamp checks on cards and card orders count these rows per card, and treat each
 * row as one reward already used.
 */
package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.models.ItemsInOrder;

@Table(name = "LoyaltyCardItemOrder")
public class LoyaltyCardItemOrder extends Model {
    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "itemsInOrder",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private ItemsInOrder itemsInOrder;
    @Column(name = "loyaltyCard",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private LoyaltyProgramCard loyaltyProgramCard;

    /**
     * Defaults to zero until setStamps is called. The reward counting in the stamp checks looks
     * only at how many rows exist, not at this value.
     */
    @Column(name = "stamps")
    protected int stamps = 0;

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public ItemsInOrder getItemsInOrder() {
        return itemsInOrder;
    }

    public void setItemsInOrder(ItemsInOrder itemsInOrder) {
        this.itemsInOrder = itemsInOrder;
    }

    public LoyaltyProgramCard getLoyaltyProgramCard() {
        return loyaltyProgramCard;
    }

    public void setLoyaltyProgramCard(LoyaltyProgramCard loyaltyProgramCard) {
        this.loyaltyProgramCard = loyaltyProgramCard;
    }

    public int getStamps() {
        return stamps;
    }

    public void setStamps(int stamps) {
        this.stamps = stamps;
    }
}
