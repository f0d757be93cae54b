/*
 * Holds one title and value pair plus a flag marking the pair as a headline; only the title can be
 * changed after construction, and a null headline argument throws when unboxed.
 */
package cz.welrario.pos.object;

public class sales {
    String title;
    String value;
    boolean headline = false;

    public sales(String title, String value, Boolean headline){
        this.title = title;
        this.value = value;
        this.headline = headline;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getIfHeadline(){
        return headline;
    }

    public String getValue() {
        return value;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
