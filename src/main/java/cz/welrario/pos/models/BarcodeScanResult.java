/*
 * An immutable pair of a display name and a match kind, set once in the constructor and read only
 * through getters.
 */
package cz.welrario.pos.models;

/**
 * One match of a scanned barcode: the name of what it found and of which kind that is.
 */
public class BarcodeScanResult {

    public enum Type {ITEM, CUSTOMER, EMPLOYEE}

    private String name;
    private Type type;

    public BarcodeScanResult(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
