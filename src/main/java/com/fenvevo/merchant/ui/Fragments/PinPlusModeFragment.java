/*
 * Connect screen whose image and text follow the connection mode. CABLE shows the cable image and
 * switch-to-cable text, and every other mode shows the Bluetooth versions.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.readerlib.model.ConnectionMode;

public class PinPlusModeFragment extends PinPlusGenericConnectFragment {

    @Override
    protected int getStatusImageResource() {
        return getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt;
    }

    @Override
    protected String getStatusText() {
        return getConnectionMode() == ConnectionMode.CABLE ? getString(R.string.sumup_pp_setup_mode_to_cable) : getString(R.string.sumup_pp_setup_mode_to_bt);
    }
}
