/*
 * Keeps a newest-first list of at most 50 command records as one Gson JSON string in a private
 * preferences file. Every public call reads the whole list, changes it and writes it all back. A
 * record starts as RECEIVED when a command arrives. Each later status update finds it by command
 * id and sets its status, finish time and result. Readers get the list as formatted JSON or as a
 * count, and an update only lands if its record is still among the kept 50.
 */
package cz.welrario.pos.rdm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stores a history of recently received RDM commands and their execution status.
 */
public class RDMCommandHistory {

    private static final String PREF_NAME = "rdm_command_history";
    private static final String KEY_HISTORY = "history";
    /**
     * Adding a 51st entry drops the oldest one from the end of the list.
     */
    private static final int MAX_HISTORY_SIZE = 50;

    private final SharedPreferences prefs;
    private final Gson gson;

    private static class HistoryEntry {
        String commandId;
        String commandType;
        String status;
        long receivedAt;
        /**
         * Stays zero until a status update, and getHistoryAsJson uses zero to leave out
         * completed_at and duration_ms.
         */
        long completedAt;
        String payload;
        /**
         * The handler passes the error message when there is one, otherwise the result JSON text.
         */
        String result;
    }

    public RDMCommandHistory(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * Record a new command that was received
     */
    public void recordCommand(String commandId, String commandType, String payload) {
        HistoryEntry entry = new HistoryEntry();
        entry.commandId = commandId;
        entry.commandType = commandType;
        entry.payload = payload;
        entry.receivedAt = System.currentTimeMillis();
        entry.status = "RECEIVED";

        addEntry(entry);
    }

    /**
     * Update the status of a command after execution
     */
    public void updateCommandStatus(String commandId, String status, String result) {
        List<HistoryEntry> history = getHistory();

        for (HistoryEntry entry : history) {
            // Stops at the first, so newest, entry with this id. If none matches, the unchanged
            // list is still saved. A later update overwrites the earlier one, so EXECUTING
            // followed by COMPLETED keeps only the last time.
            if (commandId.equals(entry.commandId)) {
                entry.status = status;
                entry.completedAt = System.currentTimeMillis();
                entry.result = result;
                break;
            }
        }

        saveHistory(history);
    }

    /**
     * Get the command history as a JSON array
     */
    public JsonArray getHistoryAsJson() {
        List<HistoryEntry> history = getHistory();
        JsonArray array = new JsonArray();

        // Times are formatted in the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (HistoryEntry entry : history) {
            JsonObject obj = new JsonObject();
            obj.addProperty("command_id", entry.commandId);
            obj.addProperty("command_type", entry.commandType);
            obj.addProperty("status", entry.status);
            obj.addProperty("received_at", sdf.format(new Date(entry.receivedAt)));

            if (entry.completedAt > 0) {
                obj.addProperty("completed_at", sdf.format(new Date(entry.completedAt)));
                // For example, received at 1000 ms and completed at 3500 ms gives a duration_ms of
                // 2500.
                obj.addProperty("duration_ms", entry.completedAt - entry.receivedAt);
            }

            if (entry.payload != null) {
                obj.addProperty("payload", entry.payload);
            }

            if (entry.result != null) {
                obj.addProperty("result", entry.result);
            }

            array.add(obj);
        }

        return array;
    }

    /**
     * Get the total number of commands in history
     */
    public int getHistoryCount() {
        return getHistory().size();
    }

    /**
     * Clear all command history
     */
    public void clearHistory() {
        prefs.edit().remove(KEY_HISTORY).apply();
    }

    private List<HistoryEntry> getHistory() {
        // A missing key parses as "[]", an empty list.
        String json = prefs.getString(KEY_HISTORY, "[]");
        Type listType = new TypeToken<ArrayList<HistoryEntry>>() {}.getType();
        try {
            List<HistoryEntry> history = gson.fromJson(json, listType);
            return history != null ? history : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void addEntry(HistoryEntry entry) {
        List<HistoryEntry> history = getHistory();

        // Add new entry at the beginning
        history.add(0, entry);

        // Trim to max size
        while (history.size() > MAX_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }

        saveHistory(history);
    }

    private void saveHistory(List<HistoryEntry> history) {
        String json = gson.toJson(history);
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // string at once, so the next getHistory in this process sees it.
        prefs.edit().putString(KEY_HISTORY, json).apply();
    }
}
