/*
 * Holds one server-sent VAT rate: an id, the rate as a string in backend number format, and a
 * description. getRate parses that string with BackendMoneyFormatUtils and formats it with one of
 * the VatRateHelper number formats chosen by mode; getRateValue and getAsDisplayString build on
 * it. Rates sort by id.
 */
package com.fenvevo.merchant.Models;

import android.os.Build;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

public class VatRate implements Comparable<VatRate> {

    /**
     * The rate string is parsed again on every getRate call.
     */
    private Integer id;
    private String rate;
    private String description;

    public Integer getId() {
        return id;
    }

    public String getRate() {
        return rate;
    }

    public String getDescription() {
        return description;
    }


    public void setId(Integer id) {
        this.id = id;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Orders by id, ascending; both branches give the same ordering, and the second avoids
     * Integer.compare on older SDK levels. A null id throws on unboxing.
     */
    @Override
    public int compareTo(@NonNull VatRate another) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Integer.compare(this.getId(), another.getId());
        } else {
            return getId().intValue() < another.getId().intValue() ? -1 : (getId().intValue() == another.getId().intValue() ? 0 : 1);
        }
    }

    public String getAsDisplayString() {
        // 2: display format
        return getRate(2) + "%";
    }

    /**
     * Server provided value as a double
     */
    public double getRateValue() {
        // 1: backend format
        return BackendMoneyFormatUtils.asDouble(getRate(1));
    }

    /**
     * Returns the value of the VAT rate formatted according to the given 'mode'.
     *
     * @param mode the mode to use for formatting
     * @return the formatted VAT rate
     */
    public String getRate(int mode) {
        // Modes 2 and 3 multiply by 100, treating the stored value as a fraction, so 0.19 is
        // formatted as 19. Every other mode, including 1, formats the raw fraction.
        double rate = BackendMoneyFormatUtils.asDouble(this.rate);
        switch (mode) {
            case 2: // display
                return VatRateHelper.sNF_vatFormat_display.format(rate * 100);
            case 3: // editor display
                return VatRateHelper.sNF_vatFormat_editorDisplay.format(rate * 100);
            default:
                return VatRateHelper.sNF_vatFormat_backend.format(rate);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("VatRate{");
        sb.append("id=").append(id);
        sb.append(", rate='").append(rate).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
