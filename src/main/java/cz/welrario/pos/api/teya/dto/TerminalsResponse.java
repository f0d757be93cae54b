/*
 * Gson wrapper for the top-level "terminals" array; the list is null if the JSON lacks that key.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TerminalsResponse {

    @SerializedName("terminals")
    private List<TerminalsTerminalResponse> terminals;

    public List<TerminalsTerminalResponse> getTerminals() {
        return terminals;
    }

    public void setTerminals(List<TerminalsTerminalResponse> terminals) {
        this.terminals = terminals;
    }
}
