/*
 * Defines a loyalty program stored in LoyaltyPrograms: how many stamps one reward takes, plus its
 * name, card type id, amount, active flag and uniq key. Its two query helpers read the program's
 * LoyaltyProgramItem rows. The stamp checks on cards and card orders use them to filter an order's
 * lines and to read the stamp value of each item.
 */
package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.models.Items;

import java.util.List;

@Table(name = "LoyaltyPrograms")
public class LoyaltyProgram extends Model {

    @Column(name = "cloud_id")
    protected Long cloudId = null;
    @Column(name = "amount")
    protected double amount = 0;
    @Column(name = "number_of_stamps")
    protected int number_of_stamps = 0;
    @Column(name = "loyalty_card_type_id")
    protected int loyalty_card_type_id;
    @Column(name = "name")
    protected String name = "";
    @Column(name = "uniq")
    protected String uniq = "";
    @Column(name = "active")
    protected Boolean active = false;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }


    public Long getCloudId() {
        return cloudId;
    }

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Widens the int column to double, so callers divide in floating point: 12 stamps over 10
     * gives 1.2, not 1. A zero value yields a division by zero in double rather than an exception.
     */
    public double getNumberOfStamps() {
        return number_of_stamps;
    }

    public void setNumberOfStamps(int number_of_stamps) {
        this.number_of_stamps = number_of_stamps;
    }

    public int getLoyaltyCardTypeId() {
        return loyalty_card_type_id;
    }

    public void setLoyaltyCardTypeId(int loyalty_card_type_id) {
        this.loyalty_card_type_id = loyalty_card_type_id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    /**
     * Returns the one LoyaltyProgramItem that joins this program to the given item, matched on
     * local row ids. The item must not be null, because its id is read.
     */
    public LoyaltyProgramItem getProgramItemByItem(Items item){
        return new Select()
                .from(LoyaltyProgramItem.class)
                .where("loyalty_program_id=?", getId())
                .where ("item=?", item.getId())
                .executeSingle();
    }

    /**
     * Builds a comma-separated list of the cloud ids of this program's items for use inside an SQL
     * IN clause, such as "14,27". Rows without an item are skipped, and a program with no rows
     * gives an empty string.
     */
    public String getProgramItemIds(){

        List<LoyaltyProgramItem> lpi = new Select()
                .from(LoyaltyProgramItem.class)
                .where("loyalty_program_id=?", getId())
                .execute();

        StringBuilder ids = new StringBuilder();

        if (lpi != null) {
            for (LoyaltyProgramItem itemInOrder : lpi) {
                if (itemInOrder.getItem() != null) {
                    // Puts a comma only between entries, so the list never has a leading or
                    // trailing comma.
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(itemInOrder.getItem().getCloud_id());
                }
            }

        }

        return ids.toString();

    }

    public String getUniq() {
        return uniq;
    }

    public void setUniq(String uniq) {
        this.uniq = uniq;
    }

    /**
     * Appends uniq to a fixed prefix; with the default empty uniq, only the prefix is returned.
     */
    public String getLink(){
        return "https://qr.loyalty-app.example/" + getUniq();
    }
}
