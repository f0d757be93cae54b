/*
 * Read-only Gson model that maps terminal_id and name to getters; each is null when the JSON lacks
 * it.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One card terminal of a store.
 */
public class TerminalsTerminalResponse {
    @SerializedName("terminal_id")
    private String terminalId;
    @SerializedName("name")
    private String name;

    public String getTerminalId() {
        return terminalId;
    }

    public String getName() {
        return name;
    }
}
