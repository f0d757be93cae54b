/*
 * Gson target for an error body: a machine-readable code in error and readable text in
 * error_description, each null when the body lacks it.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth error body, e.g. authorization_pending while the user has not yet approved the device.
 */
public class ErrorResponse {
    @SerializedName("error")
    private String error;
    @SerializedName("error_description")
    private String errorDescription;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
