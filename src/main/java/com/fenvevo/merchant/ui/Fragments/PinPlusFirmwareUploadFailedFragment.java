/*
 * Status screen for a failed firmware update, with the close button hidden. The left Retry button
 * asks the setup activity to retry the update. The right abort button, drawn with the tertiary
 * layout, finishes the activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;

public class PinPlusFirmwareUploadFailedFragment extends PinPlusSetupStatusFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).retryUpdate();
    }

    @Override
    protected int getRightButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.pp_btn_fw_abort;
    }

    @Override
    protected void handleRightButtonClick() {
        // Abort ends the activity without asking the setup activity to do anything first.
        getActivity().finish();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.pp_setup_text_firmware_update_failed);
    }
}
