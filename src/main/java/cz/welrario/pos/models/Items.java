/*
 * An ActiveAndroid row for one sale item, with foreign keys to its taxes, its element and an
 * optional master item. The synced column and the need_sync column are separate: setSynced writes
 * the first, while setNeedSync and synced() set and clear the second. getVariants and
 * isMasterVariant query the Items table on every call using this row's local id, so they match
 * nothing until the item has been saved.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.elements.models.Element;

import java.util.List;

/**
 * A sale item. price, quantity and size stay null when the backoffice sends none. A variant points
 * at its master item through master_item.
 */
@Table(name = "Items")
public class Items extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "name_for_printer")
    private String name_for_printer;

    @Column(name = "ascii")
    private String ascii;

    @Column(name = "barcode")
    private String barcode;

    @Column(name = "sku")
    private String sku;

    @Column(name = "item_id")
    private String item_id;

    @Column(name = "plu")
    private String plu;

    @Column(name = "description")
    private String description;

    @Column(name = "unit")
    private String unit;

    @Column(name = "measure_text")
    private String measure_text;

    @Column(name = "product_type")
    private String product_type;

    @Column(name = "category_name")
    private String category_name;

    @Column(name = "supplier_name")
    private String supplier_name;

    /**
     * Boxed so that null can mean no price; callers must check for null before unboxing.
     */
    @Column(name = "price")
    private Double price;

    @Column(name = "quantity")
    private Double quantity;

    @Column(name = "size")
    private Double size;

    /**
     * A percentage; getPriceAfterDiscount uses it whenever it is non-zero.
     */
    @Column(name = "discount")
    private double discount;

    /**
     * An absolute amount in the item's currency, applied only when discount is 0.
     */
    @Column(name = "discount_in_amount")
    private double discount_in_amount;

    /**
     * Defaults to true for a new object, as sell_over_stock and active do, so an item built before
     * the sync sets these flags can be discounted, oversold and shown.
     */
    @Column(name = "discountable")
    private boolean discountable = true;

    @Column(name = "weigh")
    private boolean weigh;

    @Column(name = "inventory")
    private boolean inventory;

    @Column(name = "sell_over_stock")
    private boolean sell_over_stock = true;

    /**
     * An int stored as given; its meaning is fixed by the code that reads getLiability_tender.
     */
    @Column(name = "liability_tender")
    private int liability_tender;

    /**
     * The printer id the item is sent to; 0 sends it to none.
     */
    @Column(name = "shipping_to_printer")
    private int shippingToPrinter;

    @Column(name = "modifier")
    private boolean modifier;

    @Column(name = "custom_compose")
    private boolean custom_compose;

    @Column(name = "active")
    private boolean active = true;

    @Column(name = "locked")
    private boolean locked;

    /**
     * Set by the backoffice sync; a full sync deletes the items it left at false.
     */
    @Column(name = "synced")
    private boolean synced;

    /**
     * A local edit waiting to be sent to the backoffice.
     */
    @Column(name = "need_sync")
    private boolean need_sync;

    /**
     * Ordinary tax, with takeaway_tax used instead on takeaway tables; ActiveAndroid stores each
     * of these references as the referenced row's id.
     */
    @Column(name = "tax")
    private Taxes tax;

    @Column(name = "takeaway_tax")
    private Taxes takeaway_tax;

    @Column(name = "element")
    private Element element;

    /**
     * This column is what getVariants and isMasterVariant search for, so a variant is linked by
     * setting this field and saving the variant.
     */
    @Column(name = "master_item")
    private Items master_item;

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameForPrinter(String name_for_printer) {
        this.name_for_printer = name_for_printer;
    }

    public String getAscii() {
        return ascii;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getItemId() {
        return item_id;
    }

    public void setItemId(String item_id) {
        this.item_id = item_id;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMeasureText() {
        return measure_text;
    }

    public void setMeasureText(String measure_text) {
        this.measure_text = measure_text;
    }

    public void setProductType(String product_type) {
        this.product_type = product_type;
    }

    public String getCategoryName() {
        return category_name;
    }

    public void setCategoryName(String category_name) {
        this.category_name = category_name;
    }

    public String getSupplierName() {
        return supplier_name;
    }

    public void setSupplierName(String supplier_name) {
        this.supplier_name = supplier_name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * The percentage discount wins over the absolute one, as on an order line: 200 with discount
     * 10 gives 180, with discount_in_amount 15 instead 185. Null while the price is null.
     */
    public Double getPriceAfterDiscount() {
        // The discountable flag is not consulted, so a stored discount applies even when
        // discountable is false.
        if (price == null) {
            return null;
        } else if (discount != 0) {
            // There is no clamp: a discount of 100 gives 0, and a discount of 150 on a price of
            // 200 gives -100.
            return price - (price / 100 * discount);
        } else {
            // Also unclamped: a discount_in_amount of 250 on a price of 200 gives -50. When both
            // discounts are 0, the price is returned unchanged.
            return price - discount_in_amount;
        }
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getDiscount_in_amount() {
        return discount_in_amount;
    }

    public void setDiscount_in_amount(double discount_in_amount) {
        this.discount_in_amount = discount_in_amount;
    }

    public boolean isDiscountable() {
        return discountable;
    }

    public void setDiscountable(boolean discountable) {
        this.discountable = discountable;
    }

    @Override
    public boolean isWeigh() {
        return weigh;
    }

    public void setWeigh(boolean weigh) {
        this.weigh = weigh;
    }

    public boolean isInventory() {
        return inventory;
    }

    public void setInventory(boolean inventory) {
        this.inventory = inventory;
    }

    public void setSell_over_stock(boolean sell_over_stock) {
        this.sell_over_stock = sell_over_stock;
    }

    public int getLiability_tender() {
        return liability_tender;
    }

    public void setLiability_tender(int liability_tender) {
        this.liability_tender = liability_tender;
    }

    public int getShippingToPrinter() {
        return shippingToPrinter;
    }

    public boolean isShippingToPrinter() {
        // Any value of 0 or below counts as not printing; for example, -1 gives false, the same as
        // 0.
        return shippingToPrinter > 0;
    }

    public void setShippingToPrinter(int shippingToPrinter) {
        this.shippingToPrinter = shippingToPrinter;
    }

    public void setModifier(boolean modifier) {
        this.modifier = modifier;
    }

    public void setCustomCompose(boolean custom_compose) {
        this.custom_compose = custom_compose;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /**
     * Takes no argument; the only way to clear the flag is synced().
     */
    public void setNeedSync() {
        this.need_sync = true;
    }

    /**
     * The backoffice has taken the local edit.
     */
    public void synced() {
        this.need_sync = false;
    }

    public Taxes getTax() {
        return tax;
    }

    public void setTax(Taxes tax) {
        this.tax = tax;
    }

    public Taxes getTakeawayTax() {
        return takeaway_tax;
    }

    public void setTakeawayTax(Taxes takeaway_tax) {
        this.takeaway_tax = takeaway_tax;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public void setMasterItem(Items master_item) {
        this.master_item = master_item;
    }

    /**
     * The items whose master is this one, by name.
     */
    public List<Items> getVariants() {
        // Runs a new query on every call, so the result reflects the table at that moment and is
        // not cached.
        return new Select().from(Items.class).where("master_item = ?", getId()).orderBy("name ASC").execute();
    }

    public boolean isMasterVariant() {
        // Uses exists() so it does not load the variant rows, but it answers the same question as
        // checking whether getVariants() is non-empty.
        return new Select().from(Items.class).where("master_item = ?", getId()).exists();
    }
}
