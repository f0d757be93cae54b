/*
 * Pairs an Element with a recipe quantity and computes the cost of that line.
 */
package cz.welrario.pos.models;

import cz.welrario.pos.elements.models.Element;

public class RecipeEntry {
    private Element element;
    private double quantity;

    public RecipeEntry(Element element, double quantity) {
        this.element = element;
        this.quantity = quantity;
    }

    public Element getElement() {
        return element;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * The cost is the element's unit cost times the quantity; for example, 2.5 × 0.4 = 1.0.
     */
    public double getCostSubtotal() {
        return element.getCost() * quantity;
    }
}
