/*
 * Passes null as the third Report field, so only the title and value are set.
 */
package cz.welrario.pos.models;

/**
 * A two-line report row: a title over its value.
 */
public class LineModel extends Report {

    public LineModel(String name, String collected) {
        super(name, collected, null);
    }
}
