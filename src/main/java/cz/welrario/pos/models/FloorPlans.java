/*
 * An ActiveAndroid row for one floor plan. It implements ITableContainer through getCloud_id,
 * getName, getOrdinalNumber and isActivated, so code that lists tables can treat a plan and a
 * table category the same way. The one-line setters are filled from backoffice data before save().
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A floor plan of the premises. Tables and sections refer to it by its cloud_id (their
 * floor_plan_id), not by its local id. width and height are in plan units; 0 means not given.
 */
@Table(name = "FloorPlans")
public class FloorPlans extends Model implements ITableContainer {

    /**
     * Tables copy this value into their floor_plan_id, so changing it on a saved plan separates it
     * from its tables until they are updated too.
     */
    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "width")
    private int width;

    @Column(name = "height")
    private int height;

    @Column(name = "is_default")
    private boolean is_default;

    /**
     * Exposed through getOrdinalNumber for sorting containers, and only sorts correctly if values
     * are unique within one list.
     */
    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "activated")
    private boolean activated;

    @Override
    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) { this.cloud_id = cloud_id; }
    public void setName(String name) { this.name = name; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    /**
     * Nothing here clears the flag on other plans, so more than one plan can end up marked as the
     * default.
     */
    public void setDefault(boolean is_default) { this.is_default = is_default; }
    public void setOrdinal_number(int ordinal_number) { this.ordinal_number = ordinal_number; }
    public void setActivated(boolean activated) { this.activated = activated; }

    @Override
    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The plan shown first.
     */
    public boolean isDefault() {
        return is_default;
    }

    @Override
    public int getOrdinalNumber() {
        return ordinal_number;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }
}
