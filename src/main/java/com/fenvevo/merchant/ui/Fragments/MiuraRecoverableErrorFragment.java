/*
 * Setup status screen for a card reader connection failure that the user can retry. It fills the
 * MiuraSetupStatusFragment template with an error image, a message that includes the support phone
 * number, a left button that dials support and a right button that calls attemptConnection again.
 * mUserModel is injected in onCreate, and getStatusText needs it to build the message.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.OSUtils;

import javax.inject.Inject;

public class MiuraRecoverableErrorFragment extends MiuraSetupStatusFragment {

    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreState.Instance().inject(this);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        // The support number is the only format argument; if mUserModel has not been injected yet,
        // this line throws NullPointerException.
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
        attemptConnection(true);
    }

}
