/*
 * Routes incoming push broadcasts by their extras. A command_id sends id, type and data to
 * RDMCommandHandler and takes precedence; otherwise an object extra becomes a PushObject tagged
 * with the message id.
 */
package cz.welrario.pos.pushy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.welrario.pos.fcm.PushObject;
import cz.welrario.pos.rdm.RDMCommandHandler;

public class PushyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A remote management command, or else the payload of the message
        if (intent.getExtras().getString("command_id") != null) {
            RDMCommandHandler.handlePushCommand(context, intent.getExtras().getString("command_id"),
                    intent.getExtras().getString("command_type"), intent.getExtras().getString("command_data"));
        } else if (intent.getExtras().getString("object") != null ) {
            try {
                PushObject notification = new PushObject(intent.getExtras().getString("object"),
                        Long.parseLong(intent.getExtras().getString("id")), context);
            } catch (NumberFormatException e) {
                // Long.parseLong throws NumberFormatException for a missing or non-numeric id, for
                // example "abc", so the object is still built, with id 0.
                PushObject notification = new PushObject(intent.getExtras().getString("object"),
                        0L, context);
            }
        }
    }
}
