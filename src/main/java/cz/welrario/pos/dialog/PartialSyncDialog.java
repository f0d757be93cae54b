/*
 * Offers an immediate app synchronization with a 30-second countdown, after which the sync starts
 * by itself. Each show() creates and starts a new timer. The positive button and the timer's
 * onFinish both cancel it, dismiss the dialog and call synchronizeApp(true), while the neutral
 * button and a cancel only stop the timer and close. The listener must be set before either sync
 * path can run.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

public class PartialSyncDialog extends CustomDialog
{
    protected MyCountDownTimer myCountDownTimer;
    protected TextView countDown;
    protected LoadingDialog pDialog;
    /**
     * Receives synchronizeApp(true) from both the sync button and the finished countdown.
     */
    protected PartialSyncInterface onEventListner;

    public void setOnEventListner(PartialSyncInterface onEventListner)
    {
        this.onEventListner = onEventListner;
    }

    public interface PartialSyncInterface
    {
        void synchronizeApp(Boolean showNowNoticeAgain);
    }

    public PartialSyncDialog(Context context)
    {
        super(context);
        init();
    }

    @Override
    public MaterialDialog show()
    {
        this.dialog = materialDialog.show();
        this.dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));

        // 30000 ms in 1000 ms steps gives roughly 30 ticks before onFinish.
        myCountDownTimer = new MyCountDownTimer(30000, 1000);
        myCountDownTimer.start();

        return this.dialog;
    }

    protected void init()
    {
        super.materialDialog
                .customView(R.layout.dialog_partial_sync, true);

        super.materialDialog.neutralText(
                this.context.getResources()
                        .getString(R.string.BackIn10Minutes)
        );

        super.materialDialog.positiveText(
            this.context.getResources()
                .getString(R.string.SyncNow)
        );

        super.materialDialog.title(
                this.context.getResources()
                        .getString(R.string.BackofficeNewDataTitle)
        );

        // With auto-dismiss off, each button callback below closes the dialog itself after
        // stopping the timer, so no countdown keeps running behind a closed dialog.
        super.materialDialog.autoDismiss(false);

        this.dialog = super.materialDialog.build();
        this.dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        countDown = (TextView) this.dialog.getCustomView().findViewById(R.id.countdown);
        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                myCountDownTimer.cancel();
                dialog.dismiss();
            }
        });
        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                myCountDownTimer.cancel();
                dialog.dismiss();
                onEventListner.synchronizeApp(true);
            }
        });
        // Back button or a tap outside closes the dialog without syncing.
        materialDialog.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (myCountDownTimer != null) {
                    myCountDownTimer.cancel();
                }
            }
        });

    }

    public class MyCountDownTimer extends CountDownTimer
    {

        public MyCountDownTimer(long startTime, long interval)
        {
            super(startTime, interval);
        }

        @Override
        public void onFinish()
        {
            // Reaching the end of the countdown is handled like pressing the sync button: close
            // the dialog and start the sync.
            myCountDownTimer.cancel();
            dialog.dismiss();
            onEventListner.synchronizeApp(true);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Shows whole seconds by integer division; for example, 29400 ms left shows "29s".
            countDown.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
