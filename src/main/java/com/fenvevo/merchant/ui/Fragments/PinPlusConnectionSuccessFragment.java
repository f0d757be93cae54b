/*
 * Status screen shown after the reader connects. It hides the close button, shows the success
 * image and connected text, and offers one Next button that reports success to the setup activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;

public class PinPlusConnectionSuccessFragment extends PinPlusSetupStatusFragment {

    /**
     * Argument key under which the caller passes the firmware version string.
     */
    public static final String EXTRA_FIRMWARE_VERSION = "firmware_version";

    private String mFirmwareVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);

        Bundle args = getArguments();
        // With no arguments bundle, mFirmwareVersion stays null; a bundle without the key also
        // gives null from getString.
        if (args != null) {
            mFirmwareVersion = args.getString(EXTRA_FIRMWARE_VERSION);
        }
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_next;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).onSetupSuccessful();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_success;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connected);
    }
}
