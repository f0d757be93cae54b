/*
 * Holds a customer's card in one loyalty program, stored in LoyaltyCards with its stamp, reward
 * and visit counts, and with cascading foreign keys to the program and the customer. checkStamps
 * previews the card after a given order. It sums the stamps of the order lines whose items belong
 * to the program, adds them to the stored balance, divides by the program's stamp count to get
 * rewards, and subtracts the rewards already used, counted as LoyaltyCardItemOrder rows for this
 * card. The results go into four fields that are not columns, and they keep their earlier values
 * when checkStamps returns early. The stored stamps and rewards change only through setters,
 * addStamp and checkRewards.
 */
package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.List;

@Table(name = "LoyaltyCards")
public class LoyaltyProgramCard extends Model {
    @Column(name = "cloud_id")
    protected Long cloudId = null;
    @Column(name = "loyalty_program_id",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private LoyaltyProgram loyalty_program_id = null;
    @Column(name = "customer_id",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private Customers customer_id = null;
    @Column(name = "stamps")
    protected int stamps = 0;
    /**
     * Has no Column annotation, so discount lives only in memory and is not saved with the card.
     */
    protected int discount = 0;
    @Column(name = "rewards")
    protected int rewards = 0;
    @Column(name = "visits")
    protected int visits = 0;
    @Column(name = "uniq")
    protected String uniq = "";

    /**
     * Preview value written by checkStamps, like the three fields below; none of them is
     * persisted.
     */
    private int temp_rewards;

    private int temp_stamps;

    private int added_stamps;

    private int used_rewards;

    public Long getCloudId() {
        return cloudId;
    }

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }

    public int getStamps() {
        return stamps;
    }

    public void setStamps(int stamps) {
        this.stamps = stamps;
    }

    public int getRewards() {
        return rewards;
    }

    public void setRewards(int rewards) {
        this.rewards = rewards;
    }

    public String getUniq() {
        return uniq;
    }

    public void setUniq(String uniq) {
        this.uniq = uniq;
    }

    public LoyaltyProgram getLoyaltyProgramId() {
        return loyalty_program_id;
    }

    public void setLoyaltyProgramId(LoyaltyProgram loyalty_program_id) {
        this.loyalty_program_id = loyalty_program_id;
    }

    public int getVisits() {
        return visits;
    }

    public void setVisits(int visits) {
        this.visits = visits;
    }

    /**
     * Returns the same reference as getLoyaltyProgramId. The stamp methods below dereference it,
     * so a card without a program fails there.
     */
    public LoyaltyProgram getLoyaltyProgram() {
        return loyalty_program_id;
    }

    /**
     * Changes only the in-memory count; a negative amount lowers it, and nothing is written until
     * the card is saved.
     */
    public void addStamp(int amount) {
        this.stamps += amount;
    }

    /**
     * Acts only once stamps reach the program's threshold. The division is in double, so ceil
     * rounds up: with 12 stamps and 10 per reward, rewards becomes 2 and replaces any earlier
     * value, and stamps becomes 10 * 2 - 12 = 8.
     */
    protected void checkRewards() {
        if (this.stamps >= getLoyaltyProgram().getNumberOfStamps()) {
            this.rewards = (int)Math.ceil(this.stamps / getLoyaltyProgram().getNumberOfStamps());
            this.stamps = (int) (getLoyaltyProgram().getNumberOfStamps() * this.rewards - this.stamps);
        }
    }

    public void checkStamps(Orders order ) {
        // An empty card uuid on the order means there is nothing to preview, so the temporary
        // fields are left as they were.
        if (order.getLoyaltyCardUuid().isEmpty()) {
            return;
        }

        // The same join as for card orders, but filtered on the item's cloud_id, which is the
        // value that getProgramItemIds emits.
        List<ItemsInOrder> itemsInOrders = new Select()
                .from(ItemsInOrder.class).as("iio")
                .leftJoin(Items.class).as("i")
                .on("i.id=iio.item")
                .where("iio.orders = ?", order.getId())
                .where("i.cloud_id IN (" + getLoyaltyProgram().getProgramItemIds() + ")")
                .execute();

        double myStamps = 0;

        if (itemsInOrders != null) {
            //prepocitame ziskane stampy z aktualnej objendnavky
            for (ItemsInOrder itemsInOrder : itemsInOrders) {
                LoyaltyProgramItem lpi = this.getLoyaltyProgram().getProgramItemByItem(itemsInOrder.getItem());
                // For example, 2 units of an item worth 3 stamps add 6 to the running total.
                myStamps += itemsInOrder.getAmount() * lpi.getStamps();
            }
        }

        //vypocitame odmeny
        int rewards = getRewards() + (int)Math.ceil((int) ((getStamps() + myStamps) / getLoyaltyProgram().getNumberOfStamps()));

        // Every row for this card counts as one spent reward, whatever order it belongs to.
        List<LoyaltyCardItemOrder> stampsUsed = new Select()
                .from(LoyaltyCardItemOrder.class)
                .where("loyaltyCard = ?", getId())
                .execute();

        if (stampsUsed != null) {
            // rewards above truncates in the inner int cast: with 3 stored rewards, 7 stamps, 5
            // new stamps and 10 per reward, it is 3 + 1 = 4, and one used row makes tempRewards 3.
            setTempRewards( rewards - stampsUsed.size() );

            // With the same figures, 7 + 5 - 1 * 10 = 2. This subtracts a full program's worth of
            // stamps for every used row, so the result is negative when used rows outweigh the
            // stamps.
            setTempStamps( (int)(getStamps() + myStamps - stampsUsed.size() * getLoyaltyProgram().getNumberOfStamps()) );

            // The cast drops any fractional part of the summed stamps.
            setAddedStamps( (int)myStamps);
            setUsedRewards(stampsUsed.size());
        }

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

    public Customers getCustomer() {
        return customer_id;
    }

    public void setCustomer(Customers customer_id) {
        this.customer_id = customer_id;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
