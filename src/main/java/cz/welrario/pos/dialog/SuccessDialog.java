/*
 * Success variant of FancyDialog that sets its layout before init runs.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.R;

public class SuccessDialog extends FancyDialog {

    public SuccessDialog(Context context) {
        super(context);
        setContentView(R.layout.fancy_success_dialog);

        init();
    }
}
