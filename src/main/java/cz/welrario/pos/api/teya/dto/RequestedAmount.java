/*
 * Write-only Gson model with setters and no getters. amount and tip are primitives, so they are
 * always written, as 0 when unset, while an unset currency is left out.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Amount and tip in minor units, with the ISO currency code.
 */
public class RequestedAmount {
    @SerializedName("amount")
    private int amount;
    /**
     * Example in a two-decimal currency: 125.50 with a 10.00 tip is amount 12550 and tip 1000.
     */
    @SerializedName("tip")
    private int tip;
    @SerializedName("currency")
    private String currency;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setTip(int tip) {
        this.tip = tip;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
