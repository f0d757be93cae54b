/*
 * ActiveAndroid model of a stock element in the Element table, with quantity, cost, unit, category
 * and warehouse data. Beyond the stored columns it derives three values: a display color from the
 * stock level, a total quantity from quantity and size, and a weighed flag from the unit id.
 * ElementCategory takes the color of its lowest-quantity element, so the rules in setColor also
 * decide the category's color.
 */
package cz.welrario.pos.elements.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.Constant;
import cz.welrario.pos.utils.Utils;

@Table(name = "Element")
public class Element extends Model {

    @Column(name = "cloud_id")
    protected long cloud_id;

    @Column(name = "name")
    protected String name;

    @Column(name = "barcode")
    protected String barcode;

    /**
     * Boxed Double that may be null; getColor, setColor("") and getTotalQuantity unbox it and
     * would throw on null.
     */
    @Column(name = "quantity")
    protected Double quantity;

    @Column(name = "cost")
    protected double cost;

    @Column(name = "unit")
    protected String unit;

    @Column(name = "unit_shortcut")
    protected String unit_shortcut;

    @Column(name= "unit_id")
    protected int unit_id;

    @Column(name = "size")
    protected double size;

    /**
     * Threshold used by setColor: a quantity above zero but not above this value turns the color
     * yellow.
     */
    @Column(name = "alert_under")
    protected double alert_under;

    @Column(name = "supplier")
    protected String supplier;

    @Column( name = "element_category")
    protected ElementCategory element_category;

    @Column(name = "sell_in_empty_warehouse")
    protected boolean sell_in_empty_warehouse;

    @Column(name = "warehouse")
    protected String warehouse;

    @Column(name = "item_code")
    protected String item_code;

    @Column(name = "ascii")
    protected String ascii;
    
    protected String color = "";
    protected boolean weigh = false;

    public long getCloudId() {
        return cloud_id;
    }

    public void setCloudId(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getAlertUnder() {
        return alert_under;
    }

    public void setAlertUnder(double alert_under) {
        this.alert_under = alert_under;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public ElementCategory getElementCategory() {
        return element_category;
    }

    public void setElementCategory(ElementCategory element_category) {
        this.element_category = element_category;
    }

    public boolean isSellInEmptyWarehouse() {
        return sell_in_empty_warehouse;
    }

    public void setSellInEmptyWarehouse(boolean sell_in_empty_warehouse) {
        this.sell_in_empty_warehouse = sell_in_empty_warehouse;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    public String getItemCode() {
        return item_code;
    }

    public void setItemCode(String item_code) {
        this.item_code = item_code;
    }

    public String getColor() {
        // The color is computed once and cached; later quantity changes keep the old color until
        // setColor("") is called again.
        if (color.isEmpty()) {
            setColor("");
        }
        return color;
    }

    public void setColor(String _color) {
        // A non-empty value is used as given; an empty one asks for the stock-based color. _color
        // must not be null, since isEmpty is called on it.
        if (!_color.isEmpty()) {
            this.color = _color;
        } else {
            // The zero check comes first, so with alert_under 5, a quantity of 0 gives red, 3
            // gives yellow and 10 gives green; an alert_under of zero or below never yields
            // yellow.
            if (getQuantity() <= 0) {
                this.color = "#DD2C00"; //red
            } else if (getQuantity() <= this.getAlertUnder()) {
                this.color = "#FFD600"; //yellow
            } else {
                this.color = "#009688"; //green
            }
        }
    }

    public String getUnitShortcut() {
        return unit_shortcut;
    }

    public void setUnitShortcut(String unit_shortcut) {
        this.unit_shortcut = unit_shortcut;
    }

    public int getUnitId() {
        return unit_id;
    }

    public void setUnitId(int unit_id) {
        this.unit_id = unit_id;
    }

    public double getTotalQuantity() {
        // Multiplies the count by the size, e.g. a quantity of 4 with size 0.5 gives 2.0.
        return this.getQuantity() * this.getSize();
    }

    public String getAscii() {
        return ascii;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
    }

    /**
     * This is decided only by unit_id being Constant.UNIT_KILOGRAM or Constant.UNIT_GRAM. The weigh
     * field is not consulted.
     */
    public boolean isWeigh() {
        if (Utils.contains(new int[] {Constant.UNIT_KILOGRAM, Constant.UNIT_GRAM}, getUnitId())) {
            return true;
        } else {
            return false;
        }
    }

}
