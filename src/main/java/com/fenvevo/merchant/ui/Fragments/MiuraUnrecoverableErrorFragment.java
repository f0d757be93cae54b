/*
 * Setup status screen for a card reader registration error that cannot be retried. It gives the
 * MiuraSetupStatusFragment template a support image, a message that includes the support phone
 * number, and a left button that dials support. It overrides no right-button method, so that
 * button's text and click handling come from the base class.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.OSUtils;

import javax.inject.Inject;

public class MiuraUnrecoverableErrorFragment extends MiuraSetupStatusFragment {

    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection sets mUserModel here, and getStatusText later reads the phone number from it.
        CoreState.Instance().inject(this);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_support;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_miura_setup_register_error_unrecoverable, mUserModel.getUserVisibleSupportPhoneNumber());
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

}
