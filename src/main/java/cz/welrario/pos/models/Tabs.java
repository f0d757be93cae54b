/*
 * An ActiveAndroid row for one cash-desk tab, filled by plain setters and written with save().
 * Colour, image and the isimage flag are stored side by side, and no setter changes another, so a
 * caller switching a tab to an image must set both image and isimage.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A category tab of the cash desk; its buttons point at it.
 */
@Table(name = "Tabs")
public class Tabs extends Model {

    @Column(name = "cloud_id")
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "color")
    private String color;

    @Column(name = "image")
    private String image;

    /**
     * This is only a stored flag; this class never checks it against whether image is null.
     */
    @Column(name = "isimage")
    private boolean isimage;

    /**
     * Readable through getOrdinal_number, so callers can order tabs by it; it is kept as given
     * with no uniqueness check.
     */
    @Column(name = "ordinal_number")
    private int ordinal_number;

    /**
     * False for a tab made on the till and not yet known to the backoffice.
     */
    @Column(name = "synced")
    private boolean synced;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isimage() {
        return isimage;
    }

    public void setIsimage(boolean isimage) {
        this.isimage = isimage;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
