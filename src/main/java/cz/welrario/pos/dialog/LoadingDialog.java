/*
 * Wraps a progress layout in a dialog whose message is passed to `show(String)`. The text view is
 * looked up once in `init` and updated before each show.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

/**
 * Shows a progress dialog with a text line that is set each time it is shown.
 */
public class LoadingDialog extends CustomDialog {
    protected Context context;
    protected String text = "";
    protected TextView textView;
    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    protected void init(){
        materialDialog.customView(R.layout.progress, true);
        materialDialog.autoDismiss(false);

        MaterialDialog d = materialDialog.build();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = d.getCustomView();
        textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
    }

    /**
     * Keeps the dialog open when the user touches outside it.
     */
    public void canceledOnTouchOutside(){
        materialDialog.canceledOnTouchOutside(false);
    }

    /**
     * Sets the message, then shows the dialog through the parent's `show`.
     */
    public MaterialDialog show(String text){
        textView.setText(text);
        return super.show();
    }
}
