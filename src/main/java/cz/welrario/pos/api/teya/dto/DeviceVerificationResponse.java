/*
 * Gson target for a device authorization answer. The SerializedName values map snake_case JSON
 * keys onto camelCase fields, and there are getters only, so the object is read-only once parsed.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the OAuth device authorization request: the codes and the page where the user
 * approves the device.
 */
public class DeviceVerificationResponse {
    @SerializedName("device_code")
    private String deviceCode;
    @SerializedName("user_code")
    private String userCode;
    @SerializedName("verification_uri")
    private String verificationUri;
    /**
     * The JSON key says uri while the field and getter say Url; parsing depends only on the
     * annotation value.
     */
    @SerializedName("verification_uri_complete")
    private String verificationUrlComplete;
    /**
     * Any key missing from the JSON leaves its field null.
     */
    @SerializedName("qr_code")
    private String qrCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUri() {
        return verificationUri;
    }

    public String getVerificationUrlComplete() {
        return verificationUrlComplete;
    }

    public String getQrCode() {
        return qrCode;
    }
}
