/*
 * Card details parsed by Gson from the snake_case JSON keys. There are no setters, so values come
 * only from deserialization, and a missing key leaves its field null.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

public class Card {
    @SerializedName("brand")
    private String brand;
    @SerializedName("issuing_country")
    private String issuingCountry;
    @SerializedName("last4")
    private String last4;
    @SerializedName("type")
    private String type;

    public String getBrand() {
        return brand;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public String getLast4() {
        return last4;
    }

    public String getType() {
        return type;
    }
}
