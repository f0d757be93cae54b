/*
 * An ActiveAndroid row for one coupon, linked to its order through a foreign key. Setters only
 * change the object in memory, and the row changes when the Model's save() runs. Only cloudId,
 * name and amount can be read back through getters here.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A coupon applied to an order; its amount is taken off the order total.
 */
@Table(name = "Coupons")
public class Coupons extends Model {

    /**
     * The backoffice id of the coupon, kept apart from the local row id that the Model assigns.
     */
    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "name")
    private String name;

    /**
     * Stored as a double, so a value such as 0.1 is kept as the nearest binary fraction rather
     * than exactly.
     */
    @Column(name = "amount")
    private double amount;

    /**
     * Where the coupon came from, e.g. "qerko"; null for coupons read from the backoffice.
     */
    @Column(name = "source")
    private String source;

    /**
     * A plain long whose unit is fixed only by the callers of setAddTime.
     */
    @Column(name = "add_time")
    private long add_time;

    /**
     * Deleting the order deletes its coupons.
     */
    @Column(name = "orders", onDelete = Column.ForeignKeyAction.CASCADE)
    private Orders order;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setAddTime(long add_time) {
        this.add_time = add_time;
    }

    public void setOrder(Orders order) {
        this.order = order;
    }
}
