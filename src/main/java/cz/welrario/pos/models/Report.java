/*
 * Holds one report row with a name, a collected value already formatted as text, and a secondLine.
 */
package cz.welrario.pos.models;

public class Report {
    private String name;
    private String collected;
    /**
     * Protected rather than private, so subclasses can read and write it directly.
     */
    protected String secondLine;

    public Report(String name, String collected, String secondLine) {
        this.name = name;
        this.collected = collected;
        this.secondLine = secondLine;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCollected() {
        return collected;
    }

    public String getName() {
        return name;
    }

    public String getSecondLine() {
        return secondLine;
    }

    public void setCollected(String collected) {
        this.collected = collected;
    }

    public void setSecondLine(String secondLine) {
        this.secondLine = secondLine;
    }
}
