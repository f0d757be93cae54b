/*
 * Fancy dialog with the default layout, binding its views again after construction.
 */
package cz.welrario.pos.dialog;

import android.content.Context;

public class InfoDialog extends FancyDialog {

    public InfoDialog(Context context) {
        super(context);
        init();
    }
}
