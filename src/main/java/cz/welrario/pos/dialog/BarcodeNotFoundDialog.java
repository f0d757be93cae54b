/*
 * Shows a dialog for a scanned barcode that is unknown and, while it is open, asks WelrarioSync to
 * pull the item with that barcode from the backoffice. init must run before show: it configures
 * and builds the dialog, finds its views, resets them to a loading state and starts the pull. The
 * sync callbacks then replace the progress bar with a done or failed animation and a message. The
 * positive button passes the barcode to the listener and the neutral button closes; since the
 * dialog is not cancelable and autoDismiss is off, each button callback dismisses the dialog
 * itself.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.WelrarioSync;

/**
 * Dialog shown when a scanned barcode is not found; tries to pull the item from the backoffice.
 */
public class BarcodeNotFoundDialog extends CustomDialog implements WelrarioSync.WelrarioSyncInterface {
    protected String barcode;
    protected LinearLayout layout;
    protected TextView etMsg;
    protected TextView etBarcode;
    protected ProgressBar progressbar;
    protected FrameLayout ldone;
    protected FrameLayout lfailed;
    protected WelrarioSync welrarioSync;
    protected LoadingDialog pDialog;
    protected Base base;
    protected ImageView animationDone;
    protected ImageView animationFailed;
    /**
     * Two fields because the drawable may be either the compat or the framework animated vector
     * type, depending on how it was inflated.
     */
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    protected BarcodeNotFoundInterface onEventListner;

    public interface BarcodeNotFoundInterface {
        void BarcodeNotFoundCreateItem(String barcode);
    }

    /**
     * Sync results come back to this dialog through the WelrarioSync callbacks.
     */
    public BarcodeNotFoundDialog(Context context, Base base) {
        super(context);
        welrarioSync = new WelrarioSync(context, base);
        welrarioSync.setOnEventListner(this);
    }

    public void setOnEventListner(BarcodeNotFoundInterface listner){
        this.onEventListner = listner;
    }


    /**
     * Progress text is ignored; the spinner stays until one of the outcome callbacks hides it.
     */
    @Override
    public void welrarioSyncProgress(String progress) {

    }

    @Override
    public void welrarioSyncBackofficeIsOffline() {
        // The offline case only hides the spinner and sets a message: no animation plays and the
        // positive button keeps its create label.
        progressbar.setVisibility(View.GONE);
        etMsg.setText(R.string.CashdeskIsOffline);
    }

    @Override
    public void welrarioSyncSuccess() {
        progressbar.setVisibility(View.GONE);
        ldone.setVisibility(View.VISIBLE);
        // Drawables of any other type are left static and no animation starts.
        Drawable drawable = animationDone.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }

        etMsg.setText(R.string.BarcodeIsLoaded);
        // Only the label changes; the positive handler set in init still calls
        // BarcodeNotFoundCreateItem with the barcode.
        dialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.AddItemToOrder));
    }

    @Override
    public void welrarioSyncFailure() {
        progressbar.setVisibility(View.GONE);
        lfailed.setVisibility(View.VISIBLE);
        Drawable drawable = animationFailed.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) drawable;
            avd.start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) drawable;
            avd2.start();
        }

        etMsg.setText(R.string.BarcodeNotFound);
    }

    /**
     * Show dialog barcode not found
     */
    public MaterialDialog show(boolean playSound){
        if(playSound){
            MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
            mp.start();
        }

        dialog = materialDialog.show();

        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));

        layout.setFocusable(true);
        // Focusable in touch mode is needed for requestFocus to succeed while the device is in
        // touch mode.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();

        return dialog;
    }

    /**
     * Init new Custom Dialog
     */
    public void init(final String barcode){
        this.barcode = barcode;

        // Returning false consumes no key, so every key event keeps its default handling.
        final DialogInterface.OnKeyListener handle = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        };

        materialDialog.customView(R.layout.barcode_not_found, false);
        materialDialog.neutralText(context.getResources().getString(R.string.Back))
                .positiveText(context.getResources().getString(R.string.CreateNewItem))
                .positiveColorRes(R.color.primary)
                .autoDismiss(false)
                .cancelable(false)
                .keyListener(handle)

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // onEventListner has no null check, so it must be set before the user can
                        // press this button.
                        onEventListner.BarcodeNotFoundCreateItem(barcode);

                        dialog.dismiss();
                    }
                });

        // Building here rather than in show lets the custom view's children be looked up and reset
        // before the dialog appears.
        dialog = materialDialog.build();
        View view = dialog.getCustomView();

        layout = (LinearLayout) view.findViewById(R.id.barcode_not_found___background);
        etBarcode = (TextView) view.findViewById(R.id.barcode_not_found___barcode);
        etMsg = (TextView) view.findViewById(R.id.barcode_not_found___msg);
        progressbar = (ProgressBar) view.findViewById(R.id.barcode_not_found___progress);
        ldone = (FrameLayout) view.findViewById(R.id.barcode_not_found___done);
        lfailed = (FrameLayout) view.findViewById(R.id.barcode_not_found___failed);

        animationDone = view.findViewById(R.id.avdDone);
        animationFailed = view.findViewById(R.id.avdFailed);

        etBarcode.setText(barcode);
        // Starts in the loading state: both result frames hidden and the spinner visible until a
        // sync callback changes them.
        ldone.setVisibility(View.GONE);
        lfailed.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);

        // The pull starts last, after every view field is assigned, because the callbacks write to
        // those views.
        welrarioSync.pullItemByBarcode(barcode);
    }

}
