/*
 * Plain data filled by Gson, with no setters; a missing key leaves id at 0 and name null.
 */
package cz.welrario.pos.translate;

/**
 * The receipt label of one payment method, read by Gson from the "payments" list of a language
 * object: {"id": 1, "name": "Hotovost"}.
 */
public class LocalizationPaymentModel {
    protected long id;
    protected String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
