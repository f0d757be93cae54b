package cz.welrario.pos.payment.teya;

import android.util.Log;

import com.belrono.sdkutilities.Logger;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Bridges Teya SDK log messages into Android logcat and Sentry breadcrumbs
 * so SDK-side events appear in the same pipeline as the rest of the app.
 */
public class TeyaAioLogger implements Logger {

    private static final String TAG = "TeyaAio";

    @Override
    public void d(String message) {
        // Debug messages go to logcat only. No breadcrumb is recorded for them.
        Log.d(TAG, message);
    }

    @Override
    public void i(String message) {
        Log.i(TAG, message);
        breadcrumb(message, SentryLevel.INFO);
    }

    @Override
    public void w(String message) {
        // Warnings and errors are logged through SentryLogcatAdapter instead of plain Log, in
        // addition to the explicit breadcrumb.
        SentryLogcatAdapter.w(TAG, message);
        breadcrumb(message, SentryLevel.WARNING);
    }

    @Override
    public void e(String message) {
        SentryLogcatAdapter.e(TAG, message);
        breadcrumb(message, SentryLevel.ERROR);
    }

    private void breadcrumb(String message, SentryLevel level) {
        Breadcrumb crumb = new Breadcrumb();
        // The logcat tag doubles as the breadcrumb category, so SDK crumbs can be grouped
        // together.
        crumb.setCategory(TAG);
        crumb.setMessage(message);
        crumb.setLevel(level);
        Sentry.addBreadcrumb(crumb);
    }
}
