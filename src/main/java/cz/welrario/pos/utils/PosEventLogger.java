/*
 * Records POS audit events and uploads them to the server. log builds a PosEvent with a random
 * UUID, the logged-in employee and the current shift, stores it as unsynced, then calls
 * sendUnsynced, which posts every unsynced event in one request and marks them synced only when
 * the server answers with err 0. Any failure or missing token schedules a single retry one minute
 * later on the main looper, and the retryScheduled flag keeps repeated failures from stacking
 * several timers.
 */
package cz.welrario.pos.utils;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cz.welrario.pos.Constant;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.PosEvent;
import cz.welrario.pos.models.Shifts;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Centralizovaný logger udalostí pokladne.
 * Event zapíše do lokálnej DB a okamžite sa pokúsi odoslať na server.
 * Ak odoslanie zlyhá, event zostane neodoslaný a správa sa ho pri ďalšom
 * pokuse alebo čaka na plánovanú synchronizáciu.
 */
public class PosEventLogger {

    private static final String TAG = "PosEventLogger";
    /**
     * Seconds precision in the device's default time zone, written with no zone offset.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public static void log(String eventType, Long orderId, Long managerId,
                           Double amount, String reason, JsonObject detail) {
        try {
            PosEvent event = new PosEvent();
            event.setUuid(UUID.randomUUID().toString());
            event.setEventType(eventType);

            Employees emp = getLoggedEmployee();
            // With no main activity or logged-in employee the event is stored with a null employee
            // id.
            event.setEmployeeId(emp != null ? emp.getCloudId() : null);

            event.setManagerId(managerId);
            event.setOrderId(orderId);
            event.setAmount(amount);
            event.setReason(reason);
            // The detail object is stored as its JSON text.
            event.setDetail(detail != null ? detail.toString() : null);
            Shifts currentShift = MyApplication.getCurrentShift();
            event.setShiftId(currentShift != null ? currentShift.getCloudId() : null);
            event.setEventTime(DATE_FORMAT.format(new Date()));
            event.setSynced(false);

            // The event is saved before sending, so it survives a failed upload and is picked up
            // by a later sendUnsynced.
            event.save();
            sendUnsynced();
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Failed to log event: " + eventType, e);
            Sentry.captureException(e);
        }
    }

    /**
     * True while a retry is pending, so at most one delayed sendUnsynced is queued at a time.
     */
    private static boolean retryScheduled = false;
    private static Handler retryHandler;
    /**
     * 60 000 ms is one minute between retries.
     */
    private static final long RETRY_INTERVAL_MS = 60_000;

    public static void sendUnsynced() {
        List<PosEvent> events = PosEvent.getUnsynced();
        // With nothing left to send no retry is scheduled, which is what stops the retry cycle.
        if (events.isEmpty()) return;

        String token = Constant.getAuthToken();
        // Without an auth token no request is made; the same events are tried again after the
        // retry delay.
        if (token == null || token.isEmpty()) {
            scheduleRetry();
            return;
        }

        // The Android ID is sent with the request as the device identifier.
        String deviceId = Settings.Secure.getString(
                MyApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        JsonArray arr = new JsonArray();
        // All unsynced events go out in one request under the "events" key.
        for (PosEvent event : events) {
            arr.add(event.toJson());
        }
        JsonObject body = new JsonObject();
        body.add("events", arr);

        WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);
        // The call runs asynchronously; the callback keeps the events list, so only those exact
        // events are marked synced and events logged meanwhile wait for the next send.
        api.sendPosEvents(token, deviceId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject resp = response.body();
                    // Success needs an HTTP 2xx status, a body, and an "err" field equal to 0; a
                    // body such as {"err":1}, or one without "err", falls through to a retry.
                    if (resp.has("err") && resp.get("err").getAsInt() == 0) {
                        PosEvent.markSynced(events);
                        Log.d(TAG, "Synced " + events.size() + " events");
                        return;
                    }
                }
                SentryLogcatAdapter.w(TAG, "Server rejected events, scheduling retry");
                scheduleRetry();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.w(TAG, "Failed to send events (offline?): " + t.getMessage());
                scheduleRetry();
            }
        });
    }

    /**
     * Trace: a failure sets the flag and posts a timer; further failures within the next minute
     * return early; when the timer fires the flag is cleared before sendUnsynced runs, so that
     * attempt may schedule the next retry.
     */
    private static void scheduleRetry() {
        if (retryScheduled) return;
        retryScheduled = true;
        if (retryHandler == null) {
            // Bound to the main looper so retries can be scheduled from any thread, including ones
            // without a looper.
            retryHandler = new Handler(Looper.getMainLooper());
        }
        retryHandler.postDelayed(() -> {
            retryScheduled = false;
            sendUnsynced();
        }, RETRY_INTERVAL_MS);
    }

    private static Employees getLoggedEmployee() {
        try {
            if (MyApplication.mainActivity != null) {
                // Any exception while reading the logged-in employee is swallowed and the event is
                // logged without one.
                return MyApplication.mainActivity.getLoggedEmployee();
            }
        } catch (Exception ignored) {}
        return null;
    }
}
