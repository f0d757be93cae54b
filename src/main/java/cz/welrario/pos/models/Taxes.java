/*
 * An ActiveAndroid model for one row of the Taxes table: a VAT rate with its server id, name,
 * percentage, gross-price coefficient and two flags. Each getter and setter reads or writes one
 * field in memory, and nothing reaches the table until the Model is saved.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A VAT rate. tax is the rate in percent; coeficient is the tax share of a gross price, e.g.
 * 0.1736 for 21 %. Only used rates are offered and summed.
 */
@Table(name = "Taxes")
public class Taxes extends Model {

    /**
     * The rate's id on the server, kept apart from the local row id that Model assigns on save.
     */
    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "name")
    private String name;

    @Column(name = "tax")
    private int tax;

    @Column(name = "coeficient")
    private double coeficient;

    /**
     * Marks the rate as the default one; only a setter exists here, so this class writes the flag
     * but never reads it.
     */
    @Column(name = "default_tax")
    private boolean default_tax;

    @Column(name = "used")
    private boolean used;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The label of the rate on receipt tax lines: its name.
     */
    public String getLegend() {
        return name;
    }

    public int getTax() {
        return tax;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public double getCoeficient() {
        return coeficient;
    }

    public void setCoeficient(double coeficient) {
        this.coeficient = coeficient;
    }

    public void setDefault_tax(boolean default_tax) {
        this.default_tax = default_tax;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
