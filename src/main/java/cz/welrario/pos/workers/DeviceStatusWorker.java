/*
 * Reads the auth token and register cloud ID from the default shared preferences and hands them to
 * DeviceStatusReporter as a WorkManager job. A missing token or ID ends the run with success, so
 * it is not retried, while an exception from the reporter is logged, sent to Sentry and returned
 * as retry.
 */
package cz.welrario.pos.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.welrario.pos.rdm.DeviceStatusReporter;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Worker that reports the device status for the configured register.
 * <p>
 * Uses DeviceStatusReporter to send the status.
 */
public class DeviceStatusWorker extends Worker {
    private static final String TAG = "DeviceStatusWorker";

    public DeviceStatusWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "Starting device status report...");

        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String authToken = prefs.getString("pref_auth_token", null);

        if (authToken == null || authToken.isEmpty()) {
            SentryLogcatAdapter.w(TAG, "No auth token available, skipping status report");
            return Result.success();
        }

        // Get register ID (stored either as int or as string)
        String registerId = null;
        try {
            // The default 0 covers an absent key, and only IDs above zero count, so a stored 0
            // leaves registerId null.
            int id = prefs.getInt("pref_register_cloud_id", 0);
            if (id > 0) {
                registerId = String.valueOf(id);
            }
        } catch (ClassCastException e) {
            // getInt throws ClassCastException when the key holds a String, so the same key is
            // read as text instead.
            registerId = prefs.getString("pref_register_cloud_id", null);
        }

        // The literal text "null" is treated as missing, like null or empty.
        if (registerId == null || registerId.isEmpty() || "null".equals(registerId)) {
            SentryLogcatAdapter.w(TAG, "No register ID available, skipping status report");
            return Result.success();
        }

        try {
            DeviceStatusReporter reporter = new DeviceStatusReporter(context);
            reporter.reportStatus(authToken, registerId);
            Log.d(TAG, "Device status report initiated successfully");
            return Result.success();
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Error reporting device status", e);
            Sentry.captureException(e);
            // Retry makes WorkManager run this work again under its backoff policy.
            return Result.retry();
        }
    }
}
