/*
 * ActiveAndroid model for one line of an order, with its unit price, amount, percentage or fixed
 * discount, tax and printer routing. It links to the catalogue item, the order and a parent line.
 * Setters round money to two decimals and quantities to three. getPrice derives the discounted
 * unit price, and the cost, gross and tax-share figures build on it. getTax resolves the tax
 * through fallbacks across the item, the order's table and the database. save() stamps last_update
 * unless saveWithoutUpdate or save(false) suppresses it.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Items_In_Order")
public class ItemsInOrder extends Model {

    /**
     * Holds the unit price before any discount; getPrice applies the discount when it is read.
     */
    @Column(name = "price")
    private double price;

    @Column(name = "name")
    private String name;

    @Column(name = "amount")
    private double amount;

    /**
     * discount is a percentage of price, and discount_in_amount is a fixed reduction per unit.
     * When both are non-zero, getPrice uses only the percentage.
     */
    @Column(name = "discount")
    private double discount;

    @Column(name = "discount_in_amount")
    private double discount_in_amount;

    /**
     * The field nameOfDiscount maps to the discount_reason column, and both getDiscountReason and
     * getNameOfDiscount read it.
     */
    @Column(name = "discount_reason")
    private String nameOfDiscount;

    @Column(name = "date_of_created")
    private long date_of_created;

    @Column(name = "amount_return")
    private double amount_return;

    /**
     * Deleting the order also deletes its lines.
     */
    @Column(name = "orders", onDelete = Column.ForeignKeyAction.CASCADE)
    private Orders orders;

    /**
     * This query runs whenever an instance is built, including when ActiveAndroid builds one to
     * load a stored row, before the stored value replaces it. The field stays null if no tax has
     * cloudId 0.
     */
    @Column(name = "tax")
    private Taxes tax = new Select()
            .from(Taxes.class)
            .where("cloudId = ?", 0)
            .executeSingle();

    /**
     * Deleting the catalogue item keeps this line and sets item to null, so the methods below must
     * handle a null item.
     */
    @Column(name = "item", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;

    @Column(name ="override_tax")
    private Taxes override_tax;

    @Column(name = "cloud_id")
    private long cloud_id;

    /**
     * Deleting the parent line also deletes this dependent line.
     */
    @Column(name = "dependent_item", onDelete = Column.ForeignKeyAction.CASCADE)
    private ItemsInOrder dependent_item;

    @Column(name = "note")
    private String note;

    /**
     * Its setter rounds it to three decimals, and save() clamps it to zero or above.
     */
    @Column(name = "shippingToPrinter")
    private double shippingToPrinter = 0;

    /**
     * A value of 0 means unset, and getPrinter reports it as printer 1.
     */
    @Column(name = "printer")
    private int printer = 0;

    @Column(name = "last_update")
    private long last_update ;

    @Column(name = "inProcess")
    private boolean inProcess = false;

    @Column(name = "weigh")
    private boolean weigh = false;

    @Column(name = "liability_tender")
    private int liability_tender = 0;

    /**
     * This is not a column. save() reads it to decide whether to refresh last_update.
     */
    protected boolean setUpdate = true;

    public ItemsInOrder() {
        super();
    }

    public int getLiability_tender() {
        return liability_tender;
    }

    public void setLiability_tender(int liability_tender) {
        this.liability_tender = liability_tender;
    }

    public double getPrice_before_discount() {
        return price;
    }

    public boolean isInDiscount() {
        return discount != 0 || discount_in_amount != 0;
    }

    public double getDiscount_in_amount() {
        return discount_in_amount;
    }

    /**
     * For example, 12.346 becomes Math.round(1234.6) / 100 = 12.35. On a line whose item is not
     * discountable, any value is stored as 0.
     */
    public void setDiscount_in_amount(double discount_in_amount) {
        if (this.isDiscountable()) {
            this.discount_in_amount = (double) Math.round(discount_in_amount * 100) / 100.;
        } else {
            this.discount_in_amount = 0.0;
        }
    }

    /**
     * A line with no linked item counts as discountable.
     */
    public boolean isDiscountable() {
        return (this.item == null) || (this.item != null && this.item.isDiscountable());
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isInProcess() {
        return false;
    }

    @Override
    public boolean isWeigh() {
        return weigh;
    }

    public void setWeigh(boolean weigh) {
        this.weigh = weigh;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * For example, a price of 200 with discount 10 gives 200 - 200/100*10 = 180. The same price
     * with only discount_in_amount 15 gives 185.
     */
    public double getPrice() {
        if (isInDiscount()) {
           if (this.getDiscount() != 0) {
               return price - (price/100 * getDiscount());
           } else if (this.getDiscount_in_amount() != 0) {
                return price - getDiscount_in_amount();
            } else {
               return price;
           }
        } else {
            return price;
        }
    }

    public void setPrice(double price) {
        // Rounds to two decimals, with halves rounded up; for example, 19.996 becomes 20.0.
        this.price = (double) Math.round(price * 100) / 100.;
    }

    /**
     * The amount times the discounted unit price, with no rounding applied.
     */
    public double getFinalPrice() {
        return getAmount() * getPrice();
    }

    public String getProductName() {
        return name;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        if (this.isDiscountable()) {
            this.discount = (double) Math.round(discount * 100) / 100.;
        } else {
            this.discount = 0.0;
        }
    }

    public String getDiscountReason() {
        return nameOfDiscount;
    }

    public double getShippingToPrinter() {
        return shippingToPrinter;
    }

    public void setShippingToPrinter(double shippingToPrinter) {
        this.shippingToPrinter = (double) Math.round(shippingToPrinter * 1000) / 1000.;
    }

    public int getPrinter() {
        // For example, a stored 0 returns 1, and a stored 3 returns 3.
        return (printer == 0 ? 1 : printer);
    }

    public void setPrinter(int printer) {
        this.printer = printer;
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
        // For example, 0.2504 becomes Math.round(250.4) / 1000 = 0.25.
        this.amount = (double) Math.round(amount * 1000) / 1000.;
    }

    public long getDate_of_created() {
        return date_of_created;
    }

    public void setDate_of_created(long date_of_created) {
        this.date_of_created = date_of_created;
    }

    public Orders getOrders() {
        return orders;
    }

    public void setOrders(Orders order) {
        this.orders = order;
    }

    public String getNameOfDiscount() {
        return nameOfDiscount;
    }

    public void setNameOfDiscount(String nameOfDiscount) {
        this.nameOfDiscount = nameOfDiscount;
    }

    /**
     * First fills the cached tax from the item, and if it is still null, from the used tax with
     * the highest default_tax. When both an order and an item are linked, it reloads the order by
     * id. A takeaway table returns the item's takeaway tax, and an item without its own tax
     * returns that same default query. Otherwise it returns the cached tax. A NullPointerException
     * in that block, such as one from a missing order row, falls back to the cached tax.
     */
    public Taxes getTax() {
        if (tax == null && item != null) {
            tax = this.getItem().getTax();
        }
        if (tax == null) {
            tax = new Select()
                    .from(Taxes.class)
                    .where("used =?", true)
                    .orderBy("default_tax DESC, used ASC")
                    .executeSingle();
        }
        try {
            if (this.orders != null && this.item != null) {
                Orders orders = new Select()
                        .from(Orders.class)
                        .where("id =?", this.orders.getId())
                        .executeSingle();
                if (orders.getTable() != null && orders.getTable().isTakeaway()) {
                    return item.getTakeawayTax();
                } else {
                    if (this.item.getTax() == null) {
                        return new Select()
                                .from(Taxes.class)
                                .where("used =?", true)
                                .orderBy("default_tax DESC, used ASC")
                                .executeSingle();
                    } else {
                        return tax;
                    }
                }
            } else {
                return tax;
            }
        } catch (NullPointerException e) {
            return tax;
        }
    }

    public void setTax(Taxes tax) {
        this.tax = tax;
    }

    public double getCost() {
        return this.getPrice() * this.getAmount();
    }

    /**
     * For example, a cost of 200 and a coefficient of 0.1 give a tax part of 20, so this returns
     * 180.
     */
    public double getGross() {
        double grossPrice = this.getPrice() * this.getAmount();
        double partTax = grossPrice * this.getTax().getCoeficient();
        return grossPrice - partTax;
    }

    /**
     * This is the part that getGross subtracts, so getGross plus getTaxSales equals getCost.
     */
    public double getTaxSales() {
        double grossPrice = this.getPrice() * this.getAmount();
        return grossPrice * this.getTax().getCoeficient();
    }

    public Items getItem() {
        return item;
    }

    public void setItem(Items item) {
        this.item = item;
    }

    @Override
    public Long save() {
        // The timestamp is the current time in milliseconds. A negative shippingToPrinter is set
        // to 0 before the row is written.
        if (setUpdate) last_update = System.currentTimeMillis();
        if (shippingToPrinter < 0) shippingToPrinter = 0;
        return super.save();
    }

    /**
     * Clears setUpdate so the row keeps its existing last_update, then restores it for later
     * saves.
     */
    public Long saveWithoutUpdate() {
        setUpdate = false;
        Long returnLong = this.save();
        setUpdate = true;
        return returnLong;
    }

    /**
     * save(true) acts like save(), and save(false) acts like saveWithoutUpdate().
     */
    public Long save (boolean update) {
        if (!update) setUpdate = false;
        Long returnLong = this.save();
        if (!update) setUpdate = true;
        return returnLong;
    }

    /**
     * Uses the stored unit price with no discount applied.
     */
    public double getFinalPriceBeforeDiscount() {
        return getAmount() * getPrice_before_discount();
    }

    public Taxes getOverrideTax() {
        return override_tax;
    }

    public void setOverrideTax(Taxes override_tax) {
        this.override_tax = override_tax;
    }

    public ItemsInOrder getDependent_item() {
        return dependent_item;
    }

    public void setDependent_item(ItemsInOrder dependent_item) {
        this.dependent_item = dependent_item;
    }

    public long getCloudId() {
        return cloud_id;
    }

    public void setCloudId(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public double getAmountReturn() {
        return amount_return;
    }

    /**
     * When an item is linked, this returns the item's current price, not the stored line price.
     * Without an item, this returns the stored unit price after discount.
     */
    public double getPricePerUnit() {
        try {
            if (item != null) {
                return item.getPrice();
            } else {
                return getPrice();
            }
        } catch (Exception e) {
            return 0.0;
        }
    }

    public void setAmountReturn(double amount_return) {
        this.amount_return = amount_return;
    }

    public boolean isTaxTakeaway() {
        // Returns false unless the item, its takeaway tax and the resolved tax all exist.
        if (this.getItem() == null || this.getItem().getTakeawayTax() == null || getTax() == null) return false;
        // Compares the Long ids with equals, so the values are compared rather than the object
        // references.
        return this.getItem().getTakeawayTax().getId().equals(this.getTax().getId());
    }
}
