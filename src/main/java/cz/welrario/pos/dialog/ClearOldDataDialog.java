/*
 * Asks the user to confirm clearing old data; yes calls onClearConfirmed on the given listener,
 * while no just closes the dialog without any callback.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.R;

public class ClearOldDataDialog extends CustomDialog {

    public interface ClearOldDataListener {
        void onClearConfirmed();
    }

    private ClearOldDataListener listener;

    public ClearOldDataDialog(Context context, ClearOldDataListener listener) {
        super(context);
        this.listener = listener;
        setTitle(context.getResources().getString(R.string.clear_old_data_title));
        materialDialog.content(context.getResources().getString(R.string.clear_old_data_message));
        // With a null listener the yes button behaves like no.
        materialDialog.positiveText(android.R.string.yes).onPositive((dialog, action) -> {
            if (listener != null) {
                listener.onClearConfirmed();
            }
        });
        materialDialog.negativeText(android.R.string.no);
    }
}
