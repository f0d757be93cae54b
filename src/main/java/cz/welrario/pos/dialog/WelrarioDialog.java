/*
 * Indeterminate progress dialog that cannot be cancelled by the user and shows itself as soon as
 * it is constructed.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class WelrarioDialog extends MaterialDialog {

    public WelrarioDialog(Context context) {
        super(new Builder(context).progress(true, 0));
        setCancelable(false);
        show();
    }

}
