/*
 * An ActiveAndroid row for one accepted currency: a display name, a conversion rate, a numeric
 * code and a symbol. Only the active flag has no getter, so this class can set it but never read
 * it back.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A currency the till accepts. rate converts from the base currency, whose own rate is 1;
 * currency_code is the ISO 4217 number, e.g. 203 for CZK.
 */
@Table(name = "ExchangeRates")
public class ExchangeRates extends Model {

    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "name")
    private String name;

    /**
     * A double with no guard here, so a rate of 0 from the backoffice is stored as is; callers
     * that divide by it must check for that case.
     */
    @Column(name = "rate")
    private double rate;

    /**
     * Held as an int, so codes with leading zeros lose them, for example 036 is stored as 36.
     */
    @Column(name = "currency_code")
    private int currency_code;

    @Column(name = "currency_symbol")
    private String currency_symbol;

    @Column(name = "active")
    private boolean active;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getCurrency_code() {
        return currency_code;
    }

    public void setCurrency_code(int currency_code) {
        this.currency_code = currency_code;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
