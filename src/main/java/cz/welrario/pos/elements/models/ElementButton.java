/*
 * Plain holder, not an ActiveAndroid model, for one button: its name, color, image or ascii
 * content, ordinal position, and the Element and Tabs it belongs to. Nothing here is saved to the
 * database, and every member is a direct getter or setter.
 */
package cz.welrario.pos.elements.models;

import cz.welrario.pos.models.Tabs;

public class ElementButton {

    private long cloud_id;
    private String color, name, image, ascii;
    private int ordinal_number;
    /**
     * Held under the name item but read and written through getElement and setElement.
     */
    private Element item;
    private Tabs tab;
    /**
     * Separate from image: setting an image does not change this flag, and the flag does not clear
     * image.
     */
    private boolean isimage;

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

    public Element getElement() {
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

    public void setElement(Element item) {
        this.item = item;
    }

    public void setTab(Tabs tab) {
        this.tab = tab;
    }

    public boolean isimage() {
        return isimage;
    }

    public void setIsimage(boolean isimage) {
        this.isimage = isimage;
    }

}
