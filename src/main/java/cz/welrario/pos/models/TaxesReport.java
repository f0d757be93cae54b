/*
 * Pairs a tax name with the amount collected for it, and unlike Report keeps that amount as a
 * Double, which may be null.
 */
package cz.welrario.pos.models;

public class TaxesReport {
    private String name;
    private Double collected;


    public TaxesReport(String name, Double collected) {
        this.name = name;
        this.collected = collected;

    }



    public void setName(String name) {
        this.name = name;
    }

    public Double getCollected() {
        return collected;
    }

    public String getName() {
        return name;
    }



    public void setCollected(Double collected) {
        this.collected = collected;
    }
}
