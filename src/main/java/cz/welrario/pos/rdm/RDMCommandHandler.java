package cz.welrario.pos.rdm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles commands received from the Remote Device Management (RDM) server.
 *
 * Supported commands:
 * - FORCE_SYNC: Triggers immediate data synchronization
 * - UPLOAD_LOGS: Uploads logcat output to server
 * - UPDATE_CONFIG: Updates RDM configuration
 * - PING: Responds with device status
 * - RESTART_APP: Restarts the application
 * - GET_SCREENSHOT: Not implemented, always reported as failed
 * - RESET_DATA: Requests a reset of local data
 * - GET_HISTORY: Returns recent command execution history
 */
public class RDMCommandHandler {

    /**
     * Tag shared by every log line and Sentry breadcrumb this class writes.
     */
    private static final String TAG = "RDMCommandHandler";

    // Command types
    public static final String COMMAND_FORCE_SYNC = "FORCE_SYNC";
    public static final String COMMAND_UPLOAD_LOGS = "UPLOAD_LOGS";
    public static final String COMMAND_UPDATE_CONFIG = "UPDATE_CONFIG";
    public static final String COMMAND_PING = "PING";
    public static final String COMMAND_RESTART_APP = "RESTART_APP";
    public static final String COMMAND_GET_SCREENSHOT = "GET_SCREENSHOT";
    public static final String COMMAND_RESET_DATA = "RESET_DATA";
    public static final String COMMAND_GET_HISTORY = "GET_HISTORY";

    // Preference key for a pending FORCE_SYNC command acknowledgement.
    // The sync runs asynchronously after the command is received, so the
    // command ID is persisted here and acknowledged once the sync completes.
    private static final String PREF_PENDING_SYNC_COMMAND_ID = "rdm_pending_sync_command_id";

    /**
     * Always the application context, so a long-lived handler holds no Activity.
     */
    private final Context context;
    private final RDMCommandHistory commandHistory;
    /**
     * token and deviceId stay null until setCredentials(); until then acknowledgeCommand() updates
     * local history only.
     */
    private String token;
    private String deviceId;

    public RDMCommandHandler(Context context) {
        this.context = context.getApplicationContext();
        this.commandHistory = new RDMCommandHistory(this.context);
    }

    public void setCredentials(String token, String deviceId) {
        this.token = token;
        this.deviceId = deviceId;
    }

    public RDMCommandHistory getCommandHistory() {
        return commandHistory;
    }

    /**
     * Runs a command that arrived by push (FCM or Pushy): its id, type and data as JSON text. It is
     * acknowledged with the saved auth token and the register's cloud ID, as the pending sync
     * acknowledgement is.
     */
    public static void handlePushCommand(Context context, String commandId, String commandType, String commandData) {
        RDMCommandHandler handler = new RDMCommandHandler(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        handler.setCredentials(prefs.getString("pref_auth_token", null), savedRegisterId(prefs));
        handler.handleCommand(commandId, commandType, commandData != null ? JsonParser.parseString(commandData).getAsJsonObject() : null);
    }

    /**
     * Handle an incoming command from the server.
     */
    public void handleCommand(String commandId, String commandType, JsonObject commandData) {
        Log.d(TAG, "Handling RDM command: " + commandType + " (id: " + commandId + ")");

        // Record command in history
        String dataJson = commandData != null ? commandData.toString() : null;
        // Recorded before dispatch so that acknowledgeCommand(), which looks the entry up by
        // commandId, finds it. A null commandType is still recorded, then the String switch throws
        // NullPointerException.
        commandHistory.recordCommand(commandId, commandType, dataJson);

        switch (commandType) {
            case COMMAND_FORCE_SYNC:
                handleForceSync(commandId);
                break;
            case COMMAND_UPLOAD_LOGS:
                handleUploadLogs(commandId);
                break;
            case COMMAND_UPDATE_CONFIG:
                handleUpdateConfig(commandId, commandData);
                break;
            case COMMAND_PING:
                handlePing(commandId);
                break;
            case COMMAND_RESTART_APP:
                handleRestartApp(commandId);
                break;
            case COMMAND_GET_SCREENSHOT:
                acknowledgeCommand(commandId, "FAILED", null, "Screenshot not implemented");
                break;
            case COMMAND_RESET_DATA:
                handleResetData(commandId);
                break;
            case COMMAND_GET_HISTORY:
                handleGetHistory(commandId);
                break;
            default:
                // Unknown types still get a FAILED acknowledgement, so the server receives a final
                // status.
                SentryLogcatAdapter.w(TAG, "Unknown command type: " + commandType);
                Sentry.captureMessage("RDM unknown command: " + commandType);
                acknowledgeCommand(commandId, "FAILED", null, "Unknown command type");
                break;
        }
    }

    /**
     * Handle FORCE_SYNC command - triggers immediate data synchronization.
     * Only the triggering of the sync is acknowledged here (status EXECUTING).
     * The command ID is persisted to SharedPreferences so that
     * acknowledgePendingSyncCommand() can send the final result once the
     * sync has finished.
     */
    private void handleForceSync(String commandId) {
        Log.d(TAG, "Executing FORCE_SYNC");

        // Persist the command ID so we can acknowledge it after sync completes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Written before the broadcast so the ID is present whenever the sync finishes. Only one
        // ID is kept: a second FORCE_SYNC before completion replaces the first, and only the newer
        // one gets a final status.
        prefs.edit().putString(PREF_PENDING_SYNC_COMMAND_ID, commandId).apply();

        // Create intent with command info for the sync service
        Intent syncIntent = new Intent("android.intent.action.SYNCPOS");
        syncIntent.putExtra("rdm_command_id", commandId);
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(syncIntent);

        // Only acknowledge that the sync was TRIGGERED, not completed
        JsonObject result = new JsonObject();
        result.addProperty("action", "sync_triggered");
        // EXECUTING is the last status sent here; COMPLETED or FAILED comes later through
        // acknowledgePendingSyncCommand().
        acknowledgeCommand(commandId, "EXECUTING", result, null);
    }

    /**
     * Acknowledge a pending FORCE_SYNC command after the sync completes.
     *
     * @param context Application context
     * @param syncCompleted true if the sync was successful, false if it failed
     * @param errorMessage Error description if sync failed, null otherwise
     */
    public static void acknowledgePendingSyncCommand(Context context, boolean syncCompleted,
                                                      String errorMessage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Static so the sync code can call it without a handler instance; credentials are read
        // from preferences instead of from fields.
        String commandId = prefs.getString(PREF_PENDING_SYNC_COMMAND_ID, null);

        if (commandId == null) {
            // No pending sync command - this is normal for regular (non-RDM) syncs
            return;
        }

        // Clear the pending command ID
        prefs.edit().remove(PREF_PENDING_SYNC_COMMAND_ID).apply();

        // We need token and deviceId to send the acknowledgement.
        // Create a temporary handler with the saved credentials.
        String savedToken = prefs.getString("pref_auth_token", null);
        String savedDeviceId = savedRegisterId(prefs);

        // The pending ID has already been removed above, so returning here drops the
        // acknowledgement for good.
        if (savedToken == null || savedDeviceId == null) {
            SentryLogcatAdapter.w(TAG, "Cannot acknowledge sync command: missing credentials");
            return;
        }

        // The new handler's history uses the same preferences file, so the entry recorded by
        // handleCommand() is found and updated.
        RDMCommandHandler tempHandler = new RDMCommandHandler(context);
        tempHandler.setCredentials(savedToken, savedDeviceId);
        tempHandler.acknowledgeSyncComplete(commandId, syncCompleted, errorMessage);
        Log.d(TAG, "Acknowledged pending sync command: " + commandId
                + " success=" + syncCompleted);
    }

    /**
     * The register's cloud ID: the string the login stores or, when that is missing, empty or
     * "null", the int the full sync stores (only a positive one counts).
     */
    private static String savedRegisterId(SharedPreferences prefs) {
        String savedDeviceId = null;
        try {
            savedDeviceId = prefs.getString("pref_register_cloud_id", null);
        } catch (ClassCastException e) {
        }

        // Fall back to an int value when the stored ID is missing, empty or "null"
        if (savedDeviceId == null || savedDeviceId.isEmpty() || "null".equals(savedDeviceId)) {
            int intId = 0;
            try {
                intId = prefs.getInt("pref_register_cloud_id", 0);
            } catch (ClassCastException e) {
            }
            // Only a positive int replaces the string value.
            if (intId > 0) {
                savedDeviceId = String.valueOf(intId);
            }
        }
        return savedDeviceId;
    }

    /**
     * Handle PING command - responds with device information
     */
    private void handlePing(String commandId) {
        Log.d(TAG, "Executing PING");

        // Get device status which includes all info
        DeviceStatusReporter statusReporter = new DeviceStatusReporter(context);
        JsonObject statusData = statusReporter.collectStatus();

        // Add ping-specific info
        statusData.addProperty("ping_received_at", System.currentTimeMillis());
        // Each count call parses the whole stored history; the value is at most 50.
        statusData.addProperty("rdm_commands_in_history", commandHistory.getHistoryCount());

        acknowledgeCommand(commandId, "COMPLETED", statusData, null);
    }

    /**
     * Handle GET_HISTORY command - returns recent command execution history
     */
    private void handleGetHistory(String commandId) {
        Log.d(TAG, "Executing GET_HISTORY");

        JsonObject result = new JsonObject();
        result.add("commands", commandHistory.getHistoryAsJson());
        // count is the size of the array above, at most 50.
        result.addProperty("count", commandHistory.getHistoryCount());

        acknowledgeCommand(commandId, "COMPLETED", result, null);
    }

    /**
     * Handle RESET_DATA command - sets a pending reset flag and notifies the app.
     * If the flag is still set after a short delay, the app is restarted.
     */
    private void handleResetData(String commandId) {
        Log.d(TAG, "Executing RESET_DATA");

        // Acknowledge immediately before destructive action
        acknowledgeCommand(commandId, "EXECUTING", null, null);

        // Set a pending reset flag for the part of the app that performs the reset
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory values at once, so the delayed check below sees the flag
        // even before the disk write ends. A reset handler must clear rdm_pending_reset within
        // 2000 ms to prevent the restart.
        prefs.edit()
                .putBoolean("rdm_pending_reset", true)
                .putString("rdm_reset_command_id", commandId)
                .apply();

        // Notify any active activities
        Intent resetIntent = new Intent("android.intent.action.RDM_RESET");
        resetIntent.putExtra("rdm_command_id", commandId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resetIntent);

        // Schedule a restart as last resort after a delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If the flag is still set, nothing handled it — restart
            if (prefs.getBoolean("rdm_pending_reset", false)) {
                Log.d(TAG, "Reset not handled by broadcast, restarting app");
                restartApp();
            }
        }, 2000);
    }

    private void restartApp() {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent nothing happens and the reset flag stays set.
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity() is called on the
            // application context, not on an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Killing the current process right after startActivity() makes the launch come up in
            // a fresh process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Handle UPDATE_CONFIG command - updates RDM configuration
     */
    private void handleUpdateConfig(String commandId, JsonObject commandData) {
        Log.d(TAG, "Executing UPDATE_CONFIG");

        if (commandData == null) {
            acknowledgeCommand(commandId, "FAILED", null, "No configuration provided");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JsonObject updateResult = new JsonObject();
        int updatedCount = 0;

        // Update status interval
        if (commandData.has("rdm_status_interval_minutes")) {
            // A value that isn't a number makes Gson throw here; the exception leaves
            // handleCommand(), nothing is applied or acknowledged, and the history entry stays
            // RECEIVED.
            int interval = commandData.get("rdm_status_interval_minutes").getAsInt();
            // Out-of-range values are skipped without counting, e.g. 3 leaves the stored interval
            // unchanged.
            if (interval >= 5 && interval <= 1440) { // 5 min to 24 hours
                editor.putInt("rdm_status_interval_minutes", interval);
                updateResult.addProperty("rdm_status_interval_minutes", interval);
                updatedCount++;
            }
        }

        // Update log lines count
        if (commandData.has("rdm_log_lines")) {
            int logLines = commandData.get("rdm_log_lines").getAsInt();
            if (logLines >= 100 && logLines <= 5000) {
                editor.putInt("rdm_log_lines", logLines);
                updateResult.addProperty("rdm_log_lines", logLines);
                updatedCount++;
            }
        }

        // Update RDM enabled state
        if (commandData.has("rdm_enabled")) {
            boolean enabled = commandData.get("rdm_enabled").getAsBoolean();
            editor.putBoolean("rdm_enabled", enabled);
            updateResult.addProperty("rdm_enabled", enabled);
            updatedCount++;
        }

        // One apply() writes all accepted keys together.
        editor.apply();

        updateResult.addProperty("updated_count", updatedCount);

        if (updatedCount > 0) {
            acknowledgeCommand(commandId, "COMPLETED", updateResult, null);
        } else {
            // Still COMPLETED when nothing was accepted; the message goes out as error_message,
            // and local history keeps the message instead of updateResult.
            acknowledgeCommand(commandId, "COMPLETED", updateResult, "No valid configuration keys found");
        }
    }

    /**
     * Handle UPLOAD_LOGS command - collects and uploads application logs
     */
    private void handleUploadLogs(String commandId) {
        Log.d(TAG, "Executing UPLOAD_LOGS");

        // Acknowledge immediately, then do the actual work
        acknowledgeCommand(commandId, "EXECUTING", null, null);

        // Reading logcat blocks until the dump ends, so it runs off the calling thread.
        new Thread(() -> {
            try {
                String logs = collectLogcatLogs();
                uploadLogsToServer(commandId, logs);
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Failed to upload logs", e);
                // collectLogcatLogs() catches its own errors, so this path is reached by
                // exceptions from uploadLogsToServer().
                acknowledgeCommand(commandId, "FAILED", null, "Failed to collect logs: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Collect logcat output
     */
    private String collectLogcatLogs() {
        StringBuilder logs = new StringBuilder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 1000 lines unless UPDATE_CONFIG stored a value, which it only accepts between 100 and
        // 5000.
        int maxLines = prefs.getInt("rdm_log_lines", 1000);

        Process process = null;
        BufferedReader reader = null;

        try {
            // Dump the last maxLines lines of logcat output
            String[] command = {"logcat", "-d", "-t", String.valueOf(maxLines), "-v", "time"};
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                logs.append(line).append("\n");
                // Limit total size to avoid memory issues
                if (logs.length() > 500000) {
                    logs.append("\n... (truncated)\n");
                    break;
                }
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Error collecting logcat", e);
            // A collection error is returned as log text and uploaded like normal output, not
            // reported as FAILED.
            logs.append("Error collecting logs: ").append(e.getMessage());
        } finally {
            try {
                if (reader != null) reader.close();
                if (process != null) process.destroy();
            } catch (Exception ignored) {}
        }

        return logs.toString();
    }

    /**
     * Upload logs to the server
     */
    private void uploadLogsToServer(String commandId, String logs) {
        // Checked again here because this runs on the worker thread.
        if (token == null || deviceId == null) {
            SentryLogcatAdapter.e(TAG, "Cannot upload logs: credentials not set");
            acknowledgeCommand(commandId, "FAILED", null, "Credentials not set");
            return;
        }

        WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);

        JsonObject logData = new JsonObject();
        logData.addProperty("logs", logs);
        logData.addProperty("timestamp", System.currentTimeMillis());

        api.uploadLogs(token, deviceId, logData).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Logs uploaded successfully");
                    JsonObject result = new JsonObject();
                    // split() drops trailing empty strings: "a\nb\n" gives 2 lines, and an empty
                    // string gives 1.
                    result.addProperty("lines", logs.split("\n").length);
                    result.addProperty("size_bytes", logs.length());
                    acknowledgeCommand(commandId, "COMPLETED", result, null);
                } else {
                    SentryLogcatAdapter.e(TAG, "Failed to upload logs: " + response.code());
                    acknowledgeCommand(commandId, "FAILED", null, "Server error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.e(TAG, "Failed to upload logs: " + t.getMessage());
                Sentry.captureException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                acknowledgeCommand(commandId, "FAILED", null, "Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Handle RESTART_APP command - restarts the application
     */
    private void handleRestartApp(String commandId) {
        Log.d(TAG, "Executing RESTART_APP");

        // Acknowledge before restart
        acknowledgeCommand(commandId, "COMPLETED", null, null);

        // Wait briefly to allow the acknowledgement to be sent
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000);
    }

    /**
     * Acknowledge command completion to the server
     */
    public void acknowledgeCommand(String commandId, String status, JsonObject resultData, String errorMessage) {
        // Update local history first
        String resultStr = errorMessage != null ? errorMessage :
                (resultData != null ? resultData.toString() : null);
        // History is updated before the credentials check, so local status changes even when
        // nothing is sent. errorMessage takes priority over resultData in the stored result.
        commandHistory.updateCommandStatus(commandId, status, resultStr);

        if (token == null || deviceId == null) {
            SentryLogcatAdapter.e(TAG, "Cannot acknowledge command: credentials not set");
            return;
        }

        WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);

        JsonObject ackData = new JsonObject();
        ackData.addProperty("status", status);
        if (resultData != null) {
            ackData.add("result_data", resultData);
        }
        if (errorMessage != null) {
            ackData.addProperty("error_message", errorMessage);
        }

        // Sent once; a failure is only logged and reported, not retried.
        api.acknowledgeCommand(token, deviceId, commandId, ackData).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Command " + commandId + " acknowledged: " + status);
                } else {
                    SentryLogcatAdapter.e(TAG, "Failed to acknowledge command: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.e(TAG, "Failed to acknowledge command: " + t.getMessage());
                Sentry.captureException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
            }
        });
    }

    /**
     * Acknowledge a FORCE_SYNC command after sync completion.
     */
    public void acknowledgeSyncComplete(String commandId, boolean success, String errorMessage) {
        JsonObject data = new JsonObject();
        data.addProperty("sync_completed", success);
        if (errorMessage != null) {
            data.addProperty("message", errorMessage);
        }
        // On failure the message appears both in result_data.message and in error_message. A
        // failure with a null message stores the data JSON in history.
        acknowledgeCommand(
                commandId,
                success ? "COMPLETED" : "FAILED",
                data,
                success ? null : errorMessage
        );
    }
}
