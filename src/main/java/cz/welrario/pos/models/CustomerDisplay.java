/*
 * ActiveAndroid model holding the settings for a customer-facing display. It stores background and
 * font colours, two store-name lines, four welcome lines, four thanks lines, and enable and
 * diacritics flags. The field initialisers give a new object its defaults, which save() would
 * write. When ActiveAndroid loads a stored row, it overwrites these defaults with the stored
 * values. The fields are protected, so subclasses can reach them without the accessors.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CustomerDisplay")
public class CustomerDisplay extends Model {
    /**
     * Colours are kept as plain text in the form the defaults show. Nothing in this class parses
     * or validates them.
     */
    @Column(name = "color_background")
    protected String colorBackground = "00H 96H 88H";
    @Column(name = "color_font")
    protected String colorFont = "FFH FFH FFH";
    /**
     * The default name and the first two welcome lines are non-empty texts written into the model;
     * any value set later replaces them.
     */
    @Column(name = "store_name")
    protected String storeName = "Welrario";
    @Column(name = "store_name_second_line")
    protected String storeNameSecondLine = "";
    /**
     * The welcome lines form a set of four, and so do the thanks lines below. Each line is stored
     * and read on its own, with no joining or length checks here.
     */
    @Column(name = "welcome_first_line")
    protected String welcomeFirstLine = "Nastavte me v backoffice";
    @Column(name = "welcome_second_line")
    protected String welcomeSecondLine = "Pokladny => Nastavení rozhraní";
    /**
     * The remaining lines default to an empty string rather than null, so a new object returns ""
     * for them. A loaded row returns whatever value is stored.
     */
    @Column(name = "welcome_third_line")
    protected String welcomeThirdLine = "";
    @Column(name = "welcome_fourth_line")
    protected String welcomeFourthLine = "";
    @Column(name = "thanks_first_line")
    protected String thanksFirstLine = "";
    @Column(name = "thanks_second_line")
    protected String thanksSecondLine = "";
    @Column(name = "thanks_third_line")
    protected String thanksThirdLine = "";
    @Column(name = "thanks_fourth_line")
    protected String thanksFourthLine = "";
    /**
     * A new display starts disabled, and diacritics also start off.
     */
    @Column(name = "enable")
    protected boolean enable = false;
    @Column(name = "diacritics")
    protected boolean diacritics = false;

    public boolean isEnable() {
        return enable;
    }

    /**
     * Setters change only the in-memory field; the row is written only when save() is called.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public String getColorFont() {
        return colorFont;
    }

    public void setColorFont(String colorFont) {
        this.colorFont = colorFont;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreNameSecondLine() {
        return storeNameSecondLine;
    }

    public void setStoreNameSecondLine(String storeNameSecondLine) {
        this.storeNameSecondLine = storeNameSecondLine;
    }

    public String getWelcomeFirstLine() {
        return welcomeFirstLine;
    }

    public void setWelcomeFirstLine(String welcomeFirstLine) {
        this.welcomeFirstLine = welcomeFirstLine;
    }

    public String getWelcomeSecondLine() {
        return welcomeSecondLine;
    }

    public void setWelcomeSecondLine(String welcomeSecondLine) {
        this.welcomeSecondLine = welcomeSecondLine;
    }

    public String getWelcomeThirdLine() {
        return welcomeThirdLine;
    }

    public void setWelcomeThirdLine(String welcomeThirdLine) {
        this.welcomeThirdLine = welcomeThirdLine;
    }

    public String getWelcomeFourthLine() {
        return welcomeFourthLine;
    }

    public void setWelcomeFourthLine(String welcomeFourthLine) {
        this.welcomeFourthLine = welcomeFourthLine;
    }

    public String getThanksFirstLine() {
        return thanksFirstLine;
    }

    public void setThanksFirstLine(String thanksFirstLine) {
        this.thanksFirstLine = thanksFirstLine;
    }

    public String getThanksSecondLine() {
        return thanksSecondLine;
    }

    public void setThanksSecondLine(String thanksSecondLine) {
        this.thanksSecondLine = thanksSecondLine;
    }

    public String getThanksThirdLine() {
        return thanksThirdLine;
    }

    public void setThanksThirdLine(String thanksThirdLine) {
        this.thanksThirdLine = thanksThirdLine;
    }

    public String getThanksFourthLine() {
        return thanksFourthLine;
    }

    public void setThanksFourthLine(String thanksFourthLine) {
        this.thanksFourthLine = thanksFourthLine;
    }

    public boolean isDiacritics() {
        return diacritics;
    }

    /**
     * The flag is only stored here; nothing in this class alters the text lines when it is set.
     */
    public void setDiacritics(boolean diacritics) {
        this.diacritics = diacritics;
    }
}
