/*
 * An ActiveAndroid row for one table category. It implements ITableContainer so it can be listed
 * alongside floor plans. The colour is stored as a string and is never parsed here.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A group of tables, e.g. a room; tables point at it through their category column.
 */
@Table(name = "TableCategories")
public class TableCategories extends Model implements ITableContainer {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "color")
    private String color;

    /**
     * Returned by getOrdinalNumber for sorting containers; it is set through setOrdinal_number
     * from backoffice data.
     */
    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "activated")
    private boolean activated;

    @Override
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

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public int getOrdinalNumber() {
        return ordinal_number;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
