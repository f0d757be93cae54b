/*
 * Provides a plain Android dialog with a title, a message, an icon, a dismiss button and an
 * optional secondary button, on a transparent window so only the layout's drawing shows. The
 * constructor sets the default layout and calls init, which looks up the views and wires the
 * buttons. Subclasses that call setContentView again must run init afterwards, so the fields point
 * at the new layout's views. Callers then fill the texts through the setters, or through setType,
 * which picks a title and an icon from a type constant.
 */
package cz.welrario.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.welrario.pos.R;

public class FancyDialog extends Dialog {

    /** Global dialog instance */
    protected Dialog dialog;

    /** Custom dialog events */
    protected FancyDialogInterface onEventListner;

    /** Local instatce of current activity (context) */
    protected Context context;

    protected ImageView icon;
    protected TextView title;
    protected TextView message;
    protected Button read_btn;
    protected Button secondary_btn;

    /** Types of alert dialog */
    public static final int INFO_DIALOG_TYPE_TIMECLOCK = 1;
    public static final int INFO_DIALOG_TYPE_PAYMENT_DIALOG = 2;
    /**
     * Server and connectivity types. setType gives each of the five constants its own title, and
     * any other value only sets the default icon.
     */
    public static final int INFO_DIALOG_TYPE_CLOUD = 100;
    public static final int INFO_DIALOG_TYPE_INTERNET = 101;
    public static final int INFO_DIALOG_TLS_PROBLEM = 102;


    /**
     * Interface for comunication between fancy dialog and parrent
     */
    public interface FancyDialogInterface {
        void onClickFancyDialogSecondaryButton();
    }

    /**
     * Default constructot set context
     *
     * @param context
     */
    public FancyDialog(Context context) {
        super(context);
        this.context = context;
        this.dialog = this;
        setContentView(R.layout.fancy_dialog);
        // Transparent window background, so the window adds nothing around the layout.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        init();
    }

    /**
     * Add event listener to interface Fancy Dialog Interface
     *
     * @param onEventListner
     */
    public void setOnEventListner(FancyDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Dont show secondary button
     */
    public void recreate() {
        // Only hides the secondary button; nothing else is rebuilt.
        this.secondary_btn.setVisibility(View.GONE);
    }

    protected void init() {

        title = (TextView) this.findViewById(R.id.title);
        message = (TextView) this.findViewById(R.id.message);
        this.icon = (ImageView) this.findViewById(R.id.top_icon);

        this.read_btn = (Button) this.findViewById(R.id.read_btn);
        this.secondary_btn = (Button) this.findViewById(R.id.another_btn);

        this.read_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        this.secondary_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEventListner.onClickFancyDialogSecondaryButton();
            }
        });
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    public void setReadBtnText(String read_btn_text) {
        this.read_btn.setText(read_btn_text);
    }

    public void setSecondaryButton(String secondary_btn_text) {
        // Makes the button visible again, since recreate may have hidden it.
        this.secondary_btn.setVisibility(View.VISIBLE);
        this.secondary_btn.setText(secondary_btn_text);
    }

    /**
     * Method to change type of dialog
     */
    public void setType(int type) {
        // For the first four types, Success and Error variants get a white icon and the others an
        // accent icon. The TLS type uses one icon for all, and the default branch changes only the
        // icon and keeps the current title.
        switch (type) {
            case INFO_DIALOG_TYPE_TIMECLOCK:
                setTitle(context.getResources().getString(R.string.TimeClock));
                if (this instanceof SuccessDialog || this instanceof ErrorDialog) {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_access_time_white_48));
                } else {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_access_time_accent_48));
                }
                break;
            case INFO_DIALOG_TYPE_PAYMENT_DIALOG:
                setTitle(context.getResources().getString(R.string.Payment));
                if (this instanceof SuccessDialog || this instanceof ErrorDialog) {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_payment_white_48));
                } else {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_payment_accent_48));
                }
                break;
            case INFO_DIALOG_TYPE_CLOUD:
                setTitle(context.getResources().getString(R.string.ErrorOnServer));
                if (this instanceof SuccessDialog || this instanceof ErrorDialog) {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_cloud_off_white_48));
                } else {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_cloud_off_accent_48));
                }
                break;
            case INFO_DIALOG_TYPE_INTERNET:
                setTitle(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                if (this instanceof SuccessDialog || this instanceof ErrorDialog) {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_signal_wifi_off_white_48));
                } else {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_signal_wifi_off_accent_48));
                }
                break;
            case INFO_DIALOG_TLS_PROBLEM:
                setTitle(context.getResources().getString(R.string.TlsProblem));
                setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_mood_bad_48));
                break;
            default:
                setIcon(context.getResources().getDrawable(R.drawable.ic_welrario_s));
        }
    }

}
