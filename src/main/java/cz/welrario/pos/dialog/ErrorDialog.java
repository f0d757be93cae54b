/*
 * Fancy dialog variant that swaps in the error layout and rebinds its views.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

import cz.welrario.pos.R;

public class ErrorDialog extends FancyDialog {

    public ErrorDialog(Context context) {
        super(context);
        setContentView(R.layout.fancy_error_dialog);
        init();
    }
}
