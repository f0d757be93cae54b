/*
 * Builds and immediately shows a platform AlertDialog asking whether to unpair the payment
 * terminal, with a hard-coded Czech title, message and button labels rather than string resources.
 */
package cz.welrario.pos.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog {

    public static void showUnpairTeyaDialog(
            Context context,
            Runnable onConfirm
    ) {
        // Only the positive button runs onConfirm. The negative button has no listener and just
        // dismisses, and a null onConfirm makes both buttons close silently.
        new AlertDialog.Builder(context)
                .setTitle("Odpojit Teya terminál")
                .setMessage(
                        "Opravdu chcete odpárovat Teya terminál? " +
                                "Tímto krokem přerušíte spojení s platebním systémem."
                )
                .setPositiveButton(
                        "Ano, odpárovat",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onConfirm != null) {
                                    onConfirm.run();
                                }
                            }
                        }
                )
                .setNegativeButton("Zrušit", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
