/*
 * Setup step that lets the user toggle Bluetooth from inside the flow. Tapping the toggle disables
 * the button, shows a non-cancelable wait dialog, marks on the setup activity that Bluetooth was
 * toggled, and logs the tap. When BluetoothStateChangeHelper calls back, the dialog is dismissed
 * and the retry from the right button runs. The injected model and tracker are set in onCreate,
 * before the view uses them.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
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
import com.fenvevo.merchant.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;

import javax.inject.Inject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PinPlusBtToggleFragment extends PinPlusSetupFragment {

    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets mTracker and mUserModel, which the click handler and the support text depend on.
        CoreState.Instance().inject(this);

        setShowCloseButton(true);
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_bt_toggle, container, false);

        // Support/Help
        TextView textView = (TextView) view.findViewById(R.id.tv_optional_support);
        // The support number from the user model fills the optional-support text.
        textView.setText(getString(R.string.pp_setup_help_optional_support, mUserModel.getUserVisibleSupportPhoneNumber()));

        // Toggle Button
        View button = view.findViewById(R.id.btn_toggle_bt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the tapped button keeps repeat taps from starting a second toggle
                // while one is running.
                v.setEnabled(false);

                final Dialog dialog = ProgressDialogHelper.getDialog(getContext(), R.string.sumup_please_wait);
                // The dialog cannot be canceled, so it stays up until onComplete dismisses it.
                dialog.setCancelable(false);
                dialog.show();

                ((PinPlusSetupActivity) getActivity()).setWasBluetoothToogled(true);

                mTracker.compatibilityEvent("bt_toggle_button_clicked");

                // The dialog captured above is final, so the callback can dismiss the same
                // instance it showed.
                BluetoothStateChangeHelper.toggleBluetooth(new BluetoothStateChangeHelper.Callback() {
                    @Override
                    public void onComplete() {
                        dialog.dismiss();

                        // Reuses the right button's retry, so the counter reset and the reconnect
                        // in the current mode follow the toggle.
                        handleRightButtonClick();
                    }
                });
            }
        });

        return view;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_button_retry;
    }

    @Override
    protected void handleRightButtonClick() {
        // Clears the base class fragment counter before reconnecting with the current connection
        // mode.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }
}
