/*
 * Setup step for extra Bluetooth help. Its instruction view holds a reboot hint, a support-number
 * text, and a reset-reader hint shown only for PINPLUS_AIR readers. The left button retries the
 * connection and the right button dials support, and the screen view and the call click are both
 * sent to the tracker. mUserModel and mTracker stay null until onCreate injects them, and
 * createInstructionView reads both.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PinPlusBtMoreHelpFragment extends PinPlusSetupFragment {

    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills mUserModel and mTracker; any code that reads them must run after this call.
        CoreState.Instance().inject(this);

        setShowCloseButton(true);
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_reboot_phone, container, false);

        TextView textView = (TextView) view.findViewById(R.id.tv_reboot_phone);
        // The device word from Utils.getPhoneOrTablet is formatted into the reboot instruction.
        textView.setText(getString(R.string.pp_setup_help_reboot_device, Utils.getPhoneOrTablet(getContext())));

        // Contact support
        textView = (TextView) view.findViewById(R.id.tv_contact_support);
        // Formats the user model's visible support number into the optional-support text.
        textView.setText((getString(R.string.pp_setup_help_optional_support, mUserModel.getUserVisibleSupportPhoneNumber())));

        View resetReaderTextView = view.findViewById(R.id.tv_reset_reader);

        // The reset-reader hint is only ever made visible here, never hidden; for other readers it
        // keeps whatever visibility the layout gives it.
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            resetReaderTextView.setVisibility(View.VISIBLE);
        }

        // Logged each time the instruction view is built, not just once per fragment.
        mTracker.compatibilityEvent("bt_more_help_screen_shown");

        return view;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_button_retry;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Retry clears the base class fragment counter before reconnecting in the current
        // connection mode.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getRightButtonText() {
        // The label id comes from getPhoneButtonTextOrDisable, which is given the activity.
        return getPhoneButtonTextOrDisable(getActivity());
    }

    @Override
    protected void handleRightButtonClick() {
        // The click is logged before the dial intent starts.
        mTracker.compatibilityEvent("bt_more_help_screen_call_button_clicked");
        OSUtils.startIntentDialSupportAction(getActivity());
    }
}
