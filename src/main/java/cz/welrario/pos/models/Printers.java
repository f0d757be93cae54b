/*
 * Maps one printer configuration to a database row through ActiveAndroid. It holds the device
 * identity (name, MAC address, devtype and product id), output layout (paper width, characters per
 * line, codepage, end_lines, accent stripping), and flags for the beeper, cash drawer and cloud.
 * Defaults come from the field initialisers and are then partly overwritten by the constructor.
 * syncWithBackoffice is the only method with logic: it refuses certain printers, or when the back
 * office is offline, and otherwise hands this object to Base for syncing.
 */
package cz.welrario.pos.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;

@Table(name = "Printers")
public class Printers extends Model {


    @Column(name = "active")
    private boolean active;

    @Column(name = "clip_to")
    private int clip_to;

    @Column(name = "cloud_id")
    private long cloud_id = 0;

    @Column(name = "devtype")
    private int devtype = 1;

    @Column(name = "device_name")
    private String device_name = "Citaq H14";

    @Column(name = "mac_adress")
    private String mac_adress;

    @Column(name = "printer_model")
    private String printer_model = "Citaq H14";

    @Column(name = "printer_name")
    private String printer_name = "Citaq H14";

    @Column(name = "printer_type")
    private int printer_type = 1;

    /**
     * Paper width and characters per line are separate columns with defaults of 80 and 48; nothing
     * here keeps the two consistent when one of them changes.
     */
    @Column(name = "width_of_paper")
    private int width_of_paper = 80;

    @Column(name = "amount_chars_on_line")
    private int amount_chars_on_line = 48;

    /**
     * Has no initialiser; the constructor sets it to "cp852".
     */
    @Column(name = "codepage")
    private String codepage;

    @Column(name = "end_lines")
    private int end_lines = 5;

    @Column(name = "without_accent")
    private boolean without_accent = false;

    /**
     * The USB product id; devtype holds the vendor id of a USB printer.
     */
    @Column(name = "product_id")
    private int product_id;

    @Column(name = "beeper")
    private boolean beeper;

    @Column(name = "cash_drawer")
    private boolean cash_drawer;

    @Column(name = "cloud")
    private boolean cloud;

    /**
     * Runs after the field initialisers, so active becomes true and codepage becomes "cp852" for
     * every new instance. Re-setting amount_chars_on_line to 48 matches its initialiser.
     */
    public Printers() {
        active = true;
        amount_chars_on_line = 48;
        codepage = "cp852";
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getClip_to() {
        return clip_to;
    }

    public void setClip_to(int clip_to) {
        this.clip_to = clip_to;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public String getDevice_name() {
        return device_name;
    }

    /**
     * Alias of getDevice_name that returns the same field; getMacAddress below does the same for
     * getMac_adress.
     */
    public String getDeviceName() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getMac_adress() {
        return mac_adress;
    }

    public String getMacAddress() {
        return mac_adress;
    }

    public void setMac_adress(String mac_adress) {
        this.mac_adress = mac_adress;
    }

    public String getPrinter_model() {
        return printer_model;
    }

    public void setPrinter_model(String printer_model) {
        this.printer_model = printer_model;
    }

    public String getPrinter_name() {
        return printer_name;
    }

    public void setPrinter_name(String printer_name) {
        this.printer_name = printer_name;
    }

    public int getWidth_of_paper() {
        return width_of_paper;
    }

    public void setWidth_of_paper(int width_of_paper) {
        this.width_of_paper = width_of_paper;
    }

    public int getAmount_chars_on_line() {
        return amount_chars_on_line;
    }

    public void setAmount_chars_on_line(int amount_chars_on_line) {
        this.amount_chars_on_line = amount_chars_on_line;
    }

    public int getPrinter_type() {
        return printer_type;
    }

    public void setPrinter_type(int printer_type) {
        this.printer_type = printer_type;
    }

    public String getCodepage() {
        return codepage;
    }

    public void setCodepage(String codepage) {
        this.codepage = codepage;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public int getEnd_lines() {
        return end_lines;
    }

    public void setEnd_lines(int end_lines) {
        this.end_lines = end_lines;
    }

    public boolean isWithout_accent() {
        return without_accent;
    }

    public void setWithout_accent(boolean without_accent) {
        this.without_accent = without_accent;
    }

    public int getProductId() {
        return product_id;
    }

    public void setProductId(int product_id) {
        this.product_id = product_id;
    }

    public boolean isBeeper() {
        return beeper;
    }

    public void setBeeper(boolean beeper) {
        this.beeper = beeper;
    }

    public boolean hasCashDrawer() {
        return cash_drawer;
    }

    public void setCashDrawer(boolean cash_drawer) {
        this.cash_drawer = cash_drawer;
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    /**
     * Throws BackofficeException when printer_type is 99 or the application reports the back
     * office offline. The type check short-circuits, so a type-99 printer never triggers the
     * online query. Context must be the MyApplication instance, or the cast throws
     * ClassCastException.
     */
    public void syncWithBackoffice(Context context, Base base) throws BackofficeException {
        if (this.getPrinter_type() == 99 || !(((MyApplication) context).isBackoffice_online(null, ""))) {
            throw new BackofficeException();
        }

        base.syncPrinterWithBo(this);
    }
}
