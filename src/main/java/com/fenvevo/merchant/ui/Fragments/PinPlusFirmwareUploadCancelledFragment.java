/*
 * Status screen for a canceled firmware update. It shows the error image, hides the close button,
 * and its Next button finishes the hosting activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;

public class PinPlusFirmwareUploadCancelledFragment extends PinPlusSetupStatusFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_next;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Finishes the whole activity rather than moving to another setup step.
        getActivity().finish();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_firmware_update_canceled);
    }
}
