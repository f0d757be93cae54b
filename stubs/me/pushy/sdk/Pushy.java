/*
 * Stand-in for the Pushy push SDK (me.pushy.sdk.Pushy), which no registry serves, written from its
 * caller (pushy.RegisterForPushNotificationsAsync) with only the members it calls. The Pushy push
 * service can't be reached from this machine: register() gives this device one random token, kept
 * until unregister(), and no message is ever delivered (pushy.PushyReceiver gets only the
 * broadcasts that a test or a run sends it).
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import me.pushy.sdk.util.exceptions.PushyException;

public class Pushy {
    private static final String TOKEN = "pushy_token";

    /**
     * This never throws or blocks, unlike Pushy's register, which calls its service and throws
     * PushyException on failure.
     */
    public static String register(Context context) throws PushyException {
        SharedPreferences prefs = context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
        if (!prefs.contains(TOKEN)) {
            prefs.edit().putString(TOKEN, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return prefs.getString(TOKEN, null);
    }

    public static void unregister(Context context) {
        context.getSharedPreferences("pushy", Context.MODE_PRIVATE).edit().remove(TOKEN).commit();
    }
}
