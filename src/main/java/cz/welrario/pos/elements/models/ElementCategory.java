/*
 * ActiveAndroid category of elements in the ElementCategory table, with a name and cloud id. Its
 * elements, their count and its color are all derived from Element rows whose element_category
 * column holds this category's id. The in-memory elements and amount fields are set by their
 * setters but are not read by the getters.
 */
package cz.welrario.pos.elements.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ElementCategory")
public class ElementCategory extends Model {

    @Column(name = "name")
    protected String name;

    @Column(name = "cloud_id")
    protected long cloud_id;

    protected String color = "";
    protected List<Element> elements = new ArrayList<Element>();
    protected int amount = 0;

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        if (color.isEmpty()) {
            setColor("");
        }
        return color;
    }

    /**
     * With an empty argument, the element with the lowest quantity supplies the color through
     * Element's rules. So one element at 2 with alert_under 1 and another at 10 with alert_under
     * 20 give green, not yellow. With no elements the color stays empty, and the next getColor
     * runs the query again.
     */
    public void setColor(String _color) {
        if (!_color.isEmpty()) {
            this.color = _color;
        } else {
            Element element = new Select().from(Element.class).where("element_category = ?", this.getId()).orderBy("quantity ASC").executeSingle();
            if (element != null) {
                this.color = element.getColor();
            }
        }
    }

    public List<Element> getElements() {
        return new Select().from(Element.class).where("element_category = ?",this.getId()).orderBy("name ASC").execute();
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    /**
     * Counts the rows from a fresh getElements query rather than returning the amount field.
     */
    public int getAmount() {
        return this.getElements().size();
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

}
