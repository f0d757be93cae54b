/*
 * Shows firmware upload progress. From onCreate to onDestroy the fragment is registered on the
 * CoreState bus, receiving FirmwareFileLoadUpdateEvent updates. Those updates drive the circular
 * progress view and the status text that createInstructionView stores in fields. The screen is
 * kept on between onResume and onPause. Cancel asks the setup activity to confirm before anything
 * is stopped.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Views.CircleProgress;

public class PinPlusFirmwareUploadOngoingFragment extends PinPlusSetupFragment {

    private CircleProgress mCircleProgressView;
    private TextView mStatusTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration pairs with the unregister in onDestroy, so updates are delivered for the
        // whole fragment lifetime.
        CoreState.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //prevent device from locking while updating fw
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        //reset screen lock in onpause
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // Unregisters after super.onDestroy, ending delivery of progress events to this instance.
        super.onDestroy();
        CoreState.getBus().unregister(this);
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_firmware_update_progress, container, false);

        mStatusTextView = (TextView) view.findViewById(R.id.tv_status);
        mStatusTextView.setText(getString(R.string.pp_setup_text_firmware_update_ongoing));
        // These view fields are kept so onProgressUpdate can write to them later.
        mCircleProgressView = (CircleProgress) view.findViewById(R.id.circle_progress);

        return view;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_cancel;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).showConfirmCancelFWUpdateDialog();
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Subscribe
    public void onProgressUpdate(FirmwareFileLoadUpdateEvent update) {
        String statusMessage;
        // Holds whole seconds, not minutes: the millisecond estimate divided by 1000, e.g. 150000
        // ms gives 150.
        long minutes = update.getEstimatedRemainingTimeMs() / 1000;

        // At exactly 100 percent the installing text is shown, whatever time remains.
        if (update.getProgressPercent() == 100) {
            statusMessage = getString(R.string.sumup_pp_setup_firmware_update_installing);
        } else if (minutes > 60) {
            // Above 60 seconds, the value becomes minutes rounded down plus one. For example, 150
            // s gives 150 / 60 = 2, plus 1 = 3, and 61 s gives 2.
            minutes = (minutes / 60) + 1;
            statusMessage = getString(R.string.sumup_pp_setup_firmware_update_minutes_remaining, (int) minutes);
        } else {
            // 60 seconds or less, including zero, shows the one-minute text.
            statusMessage = getString(R.string.sumup_pp_setup_firmware_update_one_minute_remaining);
        }

        // The percent goes to the progress view unchanged.
        mCircleProgressView.setProgress(update.getProgressPercent());
        // Rebuilds the whole text on each update: the fixed ongoing message, a blank line, then
        // the current status message.
        mStatusTextView.setText(getString(R.string.pp_setup_text_firmware_update_ongoing) + "\n\n" + statusMessage);
    }
}
