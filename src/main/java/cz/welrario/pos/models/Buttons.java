/*
 * ActiveAndroid model for a row in the Buttons table. A button has a name, a colour or image, an
 * ordinal position and an ascii text, and links to an item and a tab. The accessors read and write
 * the fields directly, and values reach the database only through the model's save().
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Buttons")
public class Buttons extends Model {

    @Column(name = "name")
    private String name;

    @Column(name = "color")
    private String color;

    @Column(name = "image")
    private String image;

    @Column(name = "isimage")
    private boolean isimage;

    @Column(name = "cloud_id")
    private long cloud_id;

    /**
     * The position is stored as given; nothing here checks it for duplicates or gaps.
     */
    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "ascii")
    private String ascii;

    /**
     * Declares ON DELETE and ON UPDATE CASCADE, so deleting or re-keying the linked Items row also
     * deletes or updates this button.
     */
    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;

    /**
     * Unlike item, this column declares no foreign-key action.
     */
    @Column(name = "tab")
    private Tabs tab;

    /**
     * Set by the backoffice sync; a full sync deletes the buttons it left at false.
     */
    @Column(name = "synced")
    private boolean synced;

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public Items getItem() {
        return item;
    }

    public String getAscii() {
        return ascii;
    }

    public Tabs getTab() {
        return tab;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
    }

    public void setItem(Items item) {
        this.item = item;
    }

    public void setTab(Tabs tab) {
        this.tab = tab;
    }

    /**
     * The getter for isimage is isimage(), while its setter is setIsimage.
     */
    public boolean isimage() {
        return isimage;
    }

    public void setIsimage(boolean isimage) {
        this.isimage = isimage;
    }

    /**
     * synced has only a setter in this class; its value is persisted on the next save().
     */
    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
