/*
 * An ActiveAndroid row for one table, holding its category reference and its floor-plan geometry.
 * getStatusColor works out a display colour each time it is called: it checks the Orders table for
 * an open order on this table, then tries the stored colour string, and falls back to a fixed
 * green. The plain setters fill the geometry fields from backoffice data before save().
 */
package cz.welrario.pos.models;

import android.graphics.Color;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A table of the premises. It belongs to a category and, on a floor plan, to the plan whose
 * cloud_id is its floor_plan_id; position_x and position_y are its centre in plan units, null
 * while it is not placed.
 */
@Table(name = "Tables")
public class Tables extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "color")
    private String color;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "activated")
    private boolean activated;

    /**
     * Orders on a takeaway table use the items' takeaway tax.
     */
    @Column(name = "takeaway")
    private boolean takeaway;

    @Column(name = "category")
    private TableCategories category;

    /**
     * This matches FloorPlans.cloud_id, not the plan's local row id, so joins must compare it with
     * getCloud_id().
     */
    @Column(name = "floor_plan_id")
    private long floor_plan_id;

    @Column(name = "map_mode")
    private boolean map_mode;

    @Column(name = "position_x")
    private Float position_x;

    @Column(name = "position_y")
    private Float position_y;

    /**
     * Plain ints with no unit conversion here; they are in the same plan units as the position.
     */
    @Column(name = "width")
    private int width;

    @Column(name = "height")
    private int height;

    /**
     * Degrees, clockwise.
     */
    @Column(name = "rotation")
    private float rotation;

    /**
     * "circle" or "rectangle".
     */
    @Column(name = "shape")
    private String shape;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isTakeaway() {
        return takeaway;
    }

    public void setTakeaway(boolean takeaway) {
        this.takeaway = takeaway;
    }

    public TableCategories getCategory() {
        return category;
    }

    public void setCategory(TableCategories category) {
        this.category = category;
    }

    /**
     * True for a table drawn on its floor plan.
     */
    public boolean isMapMode() {
        return map_mode;
    }

    public Float getPosition_x() {
        return position_x;
    }

    public Float getPosition_y() {
        return position_y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getRotation() {
        return rotation;
    }

    public String getShape() {
        return shape;
    }

    public void setFloor_plan_id(long floor_plan_id) { this.floor_plan_id = floor_plan_id; }
    public void setMap_mode(boolean map_mode) { this.map_mode = map_mode; }
    public void setPosition_x(Float position_x) { this.position_x = position_x; }
    public void setPosition_y(Float position_y) { this.position_y = position_y; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setShape(String shape) { this.shape = shape; }

    /**
     * Red while an order is open on the table (statuses 0, 2, 6, 7 and 8, as the floor plan
     * counts them), otherwise the table's own colour, or green when it has none.
     */
    public int getStatusColor() {
        // Queries the database on every call, so drawing many tables runs one query per table.
        // Orders are matched by this table's local id in their tables column.
        if (new Select().from(Orders.class).where("tables = ?", getId()).where("status IN (0,2,6,7,8)").exists()) {
            return Color.parseColor("#E53935");
        }
        try {
            // The stored colour string, for example "#1E88E5", is used only when no open order
            // exists.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.parseColor("#43A047");
        }
    }
}
