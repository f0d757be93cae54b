/*
 * Connect screen shown while the reader cable is disconnected, with a please-wait image.
 * onCreateView appends a close button to the base view. On devices OSUtils reports as Bluetooth LE
 * capable, it also appends a button that asks the setup activity to switch GMX connection mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.OSUtils;

public class PinPlusNoAudioCableFragment extends PinPlusGenericConnectFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        // The base view is cast to ViewGroup so the close button can be attached as its child.
        layoutInflater.inflate(R.layout.button_close, (ViewGroup) v);

        // Without Bluetooth LE support no switch button is added, leaving only the close button.
        if (OSUtils.isBTLECapable(getActivity())) {
            LayoutInflater.from(getActivity()).inflate(R.layout.button_switch_mode, (ViewGroup) v);

            TextView modeButton = (TextView) v.findViewById(R.id.switch_mode);
            // The label is always try-Bluetooth here, unlike the error screen, which picks it by
            // the current mode.
            modeButton.setText(R.string.sumup_pp_setup_try_bluetooth);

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
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_cable_disconnected);
    }
}
