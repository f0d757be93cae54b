/*
 * Holds the data behind one button: an id, a display name, the Tabs it belongs to, the linked
 * ActiveAndroid Model, a colour, an image flag with an image value, and an ordinal number.
 * Everything is set through the constructor. Name, image and the image flag have only private
 * setters, so they stay fixed afterwards, while the other fields can be changed. getAscii derives
 * and caches an ASCII form of the name on first use when none was given.
 */
package cz.welrario.pos.object;

import com.activeandroid.Model;

import cz.welrario.pos.models.Tabs;

import java.text.Normalizer;

public class ButtonsKeeper {
    private long id;
    private String name;
    private String ascii;
    private Tabs tab;
    private Model item;
    private String color;
    private boolean isimage;
    private String image;
    private int ordinal_number;

    public ButtonsKeeper(long id, String name, String ascii, Tabs tab, Model item, String color, boolean isimage, String image, int ordinal_number){
        this.setId(id);
        this.setName(name);
        this.setAscii(ascii);
        this.setTab(tab);
        this.setItem(item);
        this.setColor(color);
        this.setIsImage(isimage);
        this.setImage(image);
        this.setOrdinal_number(ordinal_number);
    }

    private void setIsImage(boolean isimage){
        this.isimage = isimage;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public boolean isimage() {
        return isimage;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public Model getItem() {
        return item;
    }

    public void setItem(Model item) {
        this.item = item;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * When no ascii value was passed in, the name is decomposed with NFD and every non-ASCII
     * character is removed, so "Káva" becomes "Kava". The result is stored in the field, so it is
     * computed once unless setAscii(null) clears it. A null name makes normalize throw a
     * NullPointerException.
     */
    public String getAscii() {
        if(this.ascii == null){
            this.setAscii(Normalizer.normalize(this.getName(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
        }
        return ascii;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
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

    private void setImage(String image) {
        this.image = image;
    }

    public Tabs getTab() {
        return tab;
    }

    public void setTab(Tabs tab) {
        this.tab = tab;
    }
}
