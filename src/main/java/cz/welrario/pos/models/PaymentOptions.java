/*
 * ActiveAndroid model for a payment method. It stores a name, a cloud id, flags for cash tender,
 * tips, internal use, in-use and refundable, a refund limit and an IBAN. The accessors read and
 * write the fields directly, and getCash_tender is the only one that substitutes a value.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PaymentOptions")
public class PaymentOptions extends Model {

    @Column(name = "name")
    private String name;

    @Column(name = "cloudId")
    private long cloudId;

    /**
     * The flags are boxed Booleans, so an unset flag reads as null. Callers that unbox the raw
     * getters can get a NullPointerException.
     */
    @Column(name = "cash_tender")
    private Boolean cash_tender;

    @Column(name = "tips")
    private Boolean tips;

    @Column(name = "internal")
    private Boolean internal;

    @Column(name = "used")
    private Boolean used;

    @Column(name = "refundable")
    private Boolean refundable;

    /**
     * A primitive int, so it is 0 on a new object that was never set.
     */
    @Column(name = "maxRefundable")
    private int maxRefundable;

    @Column(name = "iban")
    private String iban;

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public Boolean getRefundable() {
        return refundable;
    }

    public void setRefundable(Boolean refundable) {
        this.refundable = refundable;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public int getMaxRefundable() {
        return maxRefundable;
    }

    public void setMaxRefundable(int maxRefundable) {
        this.maxRefundable = maxRefundable;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public Boolean getCash_tender() {
        // A missing cash_tender flag counts as true, so such an option is treated as a cash
        // tender.
        if (cash_tender == null) return true;
        return cash_tender;
    }

    public void setCash_tender(Boolean cash_tender) {
        this.cash_tender = cash_tender;
    }

    public Boolean getTips() {
        return tips;
    }

    public void setTips(Boolean tips) {
        this.tips = tips;
    }

    public Boolean getInternal() {
        return internal;
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }
}
