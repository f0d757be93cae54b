/*
 * Maps a pushed object type and id to an app-wide broadcast. Order, item and customer updates
 * become pull requests that carry the id under a matching extra. A receipt request carries the
 * order id, and a POS sync carries no id. All the work happens in the constructor, and the
 * instance keeps no state.
 */
package cz.welrario.pos.fcm;

import android.content.Context;
import android.content.Intent;

import io.sentry.core.Sentry;

public class PushObject {
    public PushObject(String type, Long id, Context context) {
        try {
            Intent intent;
            // A null type is treated as unknown. Unknown types send nothing.
            switch (type == null ? "" : type) {
                case "ORDERUPDATE":
                    intent = new Intent("android.intent.action.PULL_ORDER");
                    // The id may be 0 when the sender's id failed to parse, so receivers see 0
                    // rather than a missing extra.
                    intent.putExtra("order", id);
                    context.sendBroadcast(intent);
                    break;
                // The lowercase "order" type produces the same PULL_ORDER broadcast as
                // ORDERUPDATE.
                case "order":
                    intent = new Intent("android.intent.action.PULL_ORDER");
                    intent.putExtra("order", id);
                    context.sendBroadcast(intent);
                    break;
                case "ITEMUPDATE":
                    intent = new Intent("android.intent.action.PULL_ITEM");
                    intent.putExtra("item", id);
                    context.sendBroadcast(intent);
                    break;
                case "CUSTOMERUPDATE":
                    intent = new Intent("android.intent.action.PULL_CUSTOMER");
                    intent.putExtra("customer", id);
                    context.sendBroadcast(intent);
                    break;
                // The receipt request reuses the "order" extra name for its id.
                case "printReceipt":
                    intent = new Intent("android.intent.action.PRINT_ORDER_RECEIPT");
                    intent.putExtra("order", id);
                    context.sendBroadcast(intent);
                    break;
                // A sync request ignores id entirely.
                case "syncpos":
                    context.sendBroadcast(new Intent("android.intent.action.SYNCPOS"));
                    break;
            }
        } catch (NumberFormatException e) { Sentry.captureException(e); }
    }
}
