/*
 * An immutable holder set once in the constructor; price and id are boxed types, so either one may
 * be null.
 */
package cz.welrario.pos.models;

/**
 * A list row of an item: its label, price and database id.
 */
public class ListViewItem {
    private String name;
    private Double price;
    private Long id;

    public ListViewItem(String name, Double price, Long id) {
        this.name = name;
        this.price = price;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }

    public Long getId() {
        return id;
    }
}
