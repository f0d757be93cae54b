/*
 * Payment method details parsed by Gson from the JSON keys shown. The card field nests a Card
 * object, and this class itself sits inside Metadata. There are no setters, and any key missing
 * from the JSON leaves its field null.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

public class PaymentMethodDetails {
    @SerializedName("application_id")
    private String applicationId;
    @SerializedName("authorisation_code")
    private String authorisationCode;
    /**
     * This nested object is parsed into a Card, giving brand, issuing country, last4 and type.
     */
    @SerializedName("card")
    private Card card;
    @SerializedName("entry_mode")
    private String entryMode;
    @SerializedName("mid")
    private String mid;
    @SerializedName("response_code")
    private String responseCode;
    @SerializedName("verification_method")
    private String verificationMethod;

    // Gettery
    public String getApplicationId() {
        return applicationId;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public Card getCard() {
        return card;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getMid() {
        return mid;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }
}
