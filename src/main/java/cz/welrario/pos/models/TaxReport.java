/*
 * Stores base and tax itself and passes name and collected to Report, with null for its third
 * field. All values arrive as preformatted strings, so no arithmetic happens here.
 */
package cz.welrario.pos.models;

/**
 * A report row of one tax rate: its name, base, tax and collected amount, as display text.
 */
public class TaxReport extends Report {
    private String base;
    private String tax;

    public TaxReport(String name, String base, String tax, String collected) {
        super(name, collected, null);
        this.base = base;
        this.tax = tax;
    }

    public String getBase() {
        return base;
    }

    public String getTax() {
        return tax;
    }
}
