/*
 * Static wrappers around Android system services for device and package checks, Bluetooth state,
 * memory logging, dialing, sharing and the clipboard. Several read CoreState for the app context
 * or the current UserModel, and the package lookups return false instead of throwing when a
 * package cannot be found.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.adyen.adyenpos.receiver.BluetoothState;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.List;

public class OSUtils {

    public static boolean isContactPickerAvailable(Context ctx) {
        // An activity must exist that can pick an email contact, and devices from two named
        // manufacturers are excluded even when one does.
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        return ctx.getPackageManager().resolveActivity(intent, 0) != null
                && !Build.MANUFACTURER.equals("Sony")
                && !Build.MANUFACTURER.equals("HTC");
    }

    public static boolean isBTLECapable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isPackageEnabled(final Context ctx, final String packageName) {
        boolean res = false;
        try {
            final ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            // A package that exists but is disabled returns false, and so does one that is not
            // found.
            res = info.enabled;
        } catch (final NameNotFoundException e) {
            Log.e("package name not found: " + packageName);
        }
        return res;
    }

    public static boolean isStoreVersion(Context ctx) {
        boolean ret = false;

        try {
            String installerPackageName = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            // Any non-empty installer name counts, so an install with no recorded installer
            // returns false; any throwable also gives false.
            if (!TextUtils.isEmpty(installerPackageName))
                ret = true;
        } catch (Throwable e) {
            Log.e("Exception getting installer package name: ", e);
        }

        return ret;
    }

    public static void initialize() {
        MemoryInfo mi = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) CoreState.Instance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // 1048576 is 1024 times 1024, which turns bytes into megabytes.
        Log.i("#### Available memory in mega bytes: " + mi.availMem / 1048576.0 + " ####");
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter reports false.
        return adapter == null ? false : adapter.isEnabled();
    }

    public static boolean isIntentTypeSupported(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the match to activities in the default category, which are the
        // ones startActivity can reach with an implicit intent.
        List list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void startIntentDialSupportAction(Activity activity) {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        String phone = userModel.getSupportPhoneNumber();
        // ACTION_DIAL opens the dialer with the user's support number filled in; the user still
        // has to place the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phone))));
    }

    public static void setAdyenBluetoothStateReceiver(Context context, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, BluetoothState.class);
        // Turns the manifest receiver for the imported BluetoothState class on or off;
        // DONT_KILL_APP keeps the app's process running when the setting changes.
        pm.setComponentEnabledSetting(component, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void shareTo(Activity activity, String packageName, String content) {
        final Intent intent = new Intent();
        // NEW_TASK lets the share target open in its own task. If the named package cannot take
        // the intent, startActivity throws ActivityNotFoundException.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        activity.startActivity(intent);
    }

    public static void shareToEmail(Activity activity, String subject, String content) {
        // A mailto URI with an empty address limits the targets to apps that handle email, and the
        // chooser is shown with an empty title.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        final Intent intent = Intent.createChooser(emailIntent, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void copyToClipboard(Context context, String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries an empty label and the content as plain text.
        ClipData clip = ClipData.newPlainText("", content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Verify if the given package is installed.
     *
     * @param context      context
     * @param packageName  package name
     * @return true if the package is installed, false otherwise.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only the exception decides the result; the returned package info is not used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
