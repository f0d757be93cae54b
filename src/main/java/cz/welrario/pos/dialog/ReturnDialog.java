/*
 * Shows a return-transaction dialog with a full-return button, a partial-return button and a Back
 * button. The constructor builds it through init. Each return button closes the dialog and then
 * calls the matching method on the listener given to setOnEventListner. Back only closes the
 * dialog. The listener must be set before either return button is pressed, because the click
 * handlers call it directly.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

public class ReturnDialog extends CustomDialog {

    protected Button return_full_return;
    protected Button return_partial_return;

    /**
     * Receives the user's choice. It is read at click time, so it may be set after construction,
     * as long as that happens before a click.
     */
    protected DialogReturnInterface onEventListner;

    public void setOnEventListner(DialogReturnInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Callback pair, one method per return button, each called after the dialog has been
     * dismissed.
     */
    public interface DialogReturnInterface{
        void fullReturn();
        void partialReturn();
    }

    public ReturnDialog(Context context) {
        super(context);

        init();
    }

    protected void init() {
        materialDialog.customView(R.layout.dialog_return, true);
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        materialDialog.title(context.getResources().getString(R.string.ReturnTransation));
        // With auto-dismiss off, the builder's own buttons do not close the dialog, which is why
        // the neutral callback below dismisses it explicitly.
        materialDialog.autoDismiss(false);

        // The dialog is built before the lookups, because the custom view that holds the buttons
        // exists only on the built dialog.
        dialog = materialDialog.build();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = dialog.getCustomView();

        return_full_return = (Button) view.findViewById(R.id.return_full_return);
        return_partial_return = (Button) view.findViewById(R.id.return_partial_return);

        return_full_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first closes this dialog before the listener's code runs, for example
                // when that code opens another screen.
                dialog.dismiss();
                onEventListner.fullReturn();
            }
        });

        return_partial_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onEventListner.partialReturn();
            }
        });

        // Back only closes the dialog and never notifies the listener.
        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
    }
}
