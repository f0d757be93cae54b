/*
 * Status screen for a failed reader connection. The status text includes the support number, the
 * left button dials support, and the right retries in the current mode. onCreateView appends a
 * close button to the base view and, for PINPLUS_GMX readers, a switch-mode button that hands
 * control to the setup activity. mUserModel is injected in onCreate and read by getStatusText.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

public class PinPlusErrorFragment extends PinPlusSetupStatusFragment {
    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets mUserModel, without which getStatusText cannot build the support-number text.
        CoreState.Instance().inject(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        // Appends the close button to the base view, which therefore has to be a ViewGroup for the
        // cast to work.
        layoutInflater.inflate(R.layout.button_close, (ViewGroup) v);

        if (getReaderType() == ReaderType.PINPLUS_GMX) {
            LayoutInflater.from(getActivity()).inflate(R.layout.button_switch_mode, (ViewGroup) v);

            TextView modeButton = (TextView) v.findViewById(R.id.switch_mode);
            // The label offers the other medium: in BLUETOOTH_SMART mode it reads try cable, and
            // in any other mode, such as CABLE, it reads try Bluetooth.
            modeButton.setText(getConnectionMode() == ConnectionMode.BLUETOOTH_SMART ? R.string.sumup_pp_setup_try_cable : R.string.sumup_pp_setup_try_bluetooth);

            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PinPlusSetupActivity) getActivity()).switchGmxConnectionMode();
                }
            });
        }

        return v;
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_support;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connection_failed, mUserModel.getUserVisibleSupportPhoneNumber());
    }

    @Override
    protected int getLeftButtonText() {
        return getPhoneButtonTextOrDisable(getActivity());
    }

    @Override
    protected void handleLeftButtonClick() {
        OSUtils.startIntentDialSupportAction(getActivity());
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected void handleRightButtonClick() {
        // Clears the base class fragment counter, then reconnects in the same connection mode.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }
}
