/*
 * An ActiveAndroid row for one customer, filled by plain setters and written by the Model's
 * save(). Each setter touches only its own column. For example, setFullName does not refresh
 * ascii, so a caller that changes the name has to set ascii as well, or search will keep matching
 * the old name.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A customer. customerId is the backoffice id; ascii is the name without accents, for search.
 */
@Table(name = "Customers")
public class Customers extends Model {

    /**
     * This id is separate from the local row id that getId() returns, so lookups against the
     * backoffice must use this value.
     */
    @Column(name = "customerId")
    private long customerId;

    @Column(name = "fullname")
    private String fullname;

    @Column(name = "email")
    private String email;

    /**
     * This column is never derived here from fullname; it holds exactly the last value passed to
     * setAscii.
     */
    @Column(name = "ascii")
    private String ascii;

    @Column(name = "avatar")
    private String avatar;

    @Column(name = "barcode")
    private String barcode;

    @Column(name = "billing_address")
    private String billing_address;

    @Column(name = "delivery_address")
    private String delivery_address;

    @Column(name = "contact")
    private String contact;

    @Column(name = "note")
    private String note;

    /**
     * The class has a getter for this field and no setter, so its value comes only from a row
     * loaded from the database.
     */
    @Column(name = "loyalty_card_uuid")
    private String loyalty_card_uuid;

    /**
     * Stored as a double, so sums of credit can carry binary rounding, for example 0.1 + 0.2
     * giving 0.30000000000000004.
     */
    @Column(name = "credit")
    private double credit;

    /**
     * Discount in percent given to the customer's orders.
     */
    @Column(name = "default_discout")
    private int default_discout;

    @Column(name = "email_receipt_preference")
    private boolean email_receipt_preference;

    /**
     * This flag can only be written from here; nothing in this class reads it.
     */
    @Column(name = "synced")
    private boolean synced;

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getFullName() {
        return fullname;
    }

    public void setFullName(String fullname) {
        this.fullname = fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAscii() {
        return ascii;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBilling_address() {
        return billing_address;
    }

    public void setBilling_address(String billing_address) {
        this.billing_address = billing_address;
    }

    public String getDelivery_address() {
        return delivery_address;
    }

    public void setDelivery_address(String delivery_address) {
        this.delivery_address = delivery_address;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLoyalty_card_uuid() {
        return loyalty_card_uuid;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public int getDefault_discout() {
        return default_discout;
    }

    public void setDefault_discout(int default_discout) {
        this.default_discout = default_discout;
    }

    public void setEmailReceiptPreference(boolean email_receipt_preference) {
        this.email_receipt_preference = email_receipt_preference;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
