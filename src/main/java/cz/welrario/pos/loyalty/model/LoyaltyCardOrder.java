/*
 * Records that a loyalty card was applied to an order, and works out a preview of the card's
 * balance after that order. checkStamps reads the order's lines that belong to the card's program
 * and adds up their stamps. It combines that total with the card's stored stamps and rewards and
 * with the number of LoyaltyCardItemOrder rows for the card. The results go into four plain fields
 * that are not database columns, so they are only meaningful after checkStamps has run. Both order
 * and card must be set before that call.
 */
package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.List;

@Table(name = "LoyaltyCardOrder")
public class LoyaltyCardOrder extends Model {
    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "orders",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private Orders order;

    @Column(name = "card",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private LoyaltyProgramCard card;

    @Column(name = "uniq")
    private String uniq;

    /**
     * Has no Column annotation, so ActiveAndroid does not store it; only checkStamps fills it, as
     * it does the three fields below.
     */
    private int temp_rewards;

    private int temp_stamps;

    private int added_stamps;

    private int used_rewards;

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }


    public Orders getOrder() {
        return order;
    }

    public void setOrder(Orders order) {
        this.order = order;
    }

    public String getUniq() {
        return uniq;
    }

    public void setUniq(String uniq) {
        this.uniq = uniq;
    }

    public LoyaltyProgramCard getCard() {
        return card;
    }

    public void setCard(LoyaltyProgramCard card) {
        this.card = card;
    }

    /**
     * Dereferences order and card without null checks, so both must be set first.
     */
    public void checkStamps() {
        double myStamps = 0.0;

        // Joins each order line to its item and keeps the lines whose item_id is in the
        // comma-separated list from getProgramItemIds. That list is spliced into the SQL text
        // rather than bound as a parameter.
        List<ItemsInOrder> itemsInOrders = new Select()
                .from(ItemsInOrder.class).as("iio")
                .leftJoin(Items.class).as("i")
                .on("i.id=iio.item")
                .where("iio.orders = ?", order.getId())
                .where("i.item_id IN (" + getCard().getLoyaltyProgram().getProgramItemIds() + ")")
                .execute();

        //prepocitame ziskane stampy z aktualnej objendnavky
        for (ItemsInOrder itemsInOrder : itemsInOrders) {
            LoyaltyProgramItem lpi = getCard().getLoyaltyProgram().getProgramItemByItem(itemsInOrder.getItem());
            // Each line adds its amount times the program item's per-unit stamps; for example, 2
            // units of an item worth 3 stamps add 6.
            myStamps += itemsInOrder.getAmount() * lpi.getStamps();
        }

        //vypocitame odmeny
        int rewards = getCard().getRewards() + (int)Math.ceil( (int) ((getCard().getStamps() + myStamps) / getCard().getLoyaltyProgram().getNumberOfStamps()));

        // Every row for this card counts as one spent reward, whichever order it came from.
        List<LoyaltyCardItemOrder> stampsUsed = new Select()
                .from(LoyaltyCardItemOrder.class)
                .where("loyaltyCard = ?", getCard().getId())
                .execute();

        // rewards above is the stored rewards plus (stored stamps + new stamps) divided by the
        // program's stamp count, and the inner int cast truncates the quotient. With 3 stored
        // rewards, 7 stored stamps, 5 new stamps and 10 per reward, that gives 3 + 1 = 4, and one
        // used row leaves 3.
        setTempRewards( rewards - stampsUsed.size() );

        // Same figures: 7 + 5 - 1 * 10 = 2.
        setTempStamps( (int)(getCard().getStamps() + myStamps - stampsUsed.size() * getCard().getLoyaltyProgram().getNumberOfStamps()) );

        // The cast drops any fractional part of the summed stamps.
        setAddedStamps( (int)myStamps);
        setUsedRewards(stampsUsed.size());
    }

    public int getTempRewards() {
        return temp_rewards;
    }

    public void setTempRewards(int temp_rewards) {
        this.temp_rewards = temp_rewards;
    }

    public int getTempStamps() {
        return temp_stamps;
    }

    public void setTempStamps(int temp_stamps) {
        this.temp_stamps = temp_stamps;
    }

    public int getAddedStamps() {
        return added_stamps;
    }

    public void setAddedStamps(int added_stamps) {
        this.added_stamps = added_stamps;
    }

    public int getUsedRewards() {
        return used_rewards;
    }

    public void setUsedRewards(int used_rewards) {
        this.used_rewards = used_rewards;
    }
}
