/*
 * Shows one Miura card reader as a page. newInstance stores the terminal as a serialized argument,
 * onCreate reads it back, and onCreateView draws a model-specific image, with a green circle
 * behind it when the reader is the default. Tapping the page opens an options dialog whose buttons
 * forget the reader or make it the default. Both actions go through the presenter of the host
 * activity, which is cast to MiuraSetupActivity. Setting the default keeps a progress dialog up
 * until the presenter's listener reports completion or an error.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvevo.adyen.AdyenClient;
import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;

public class MiuraTerminalPageFragment extends Fragment {
    /**
     * Bundle key that newInstance writes the terminal under and onCreate reads it back from.
     */
    private static final String EXTRA_MIURA_TERMINAL = "miura_terminal";

    /**
     * Stays null until onCreate runs; onCreateView and all dialog code read it.
     */
    private MiuraTerminal mMiuraTerminal;
    private ImageView mMiuraFrontView;
    private ImageView mBackgroundView;
    private RelativeLayout mContainer;

    /**
     * The terminal goes into the arguments bundle, which Android restores when it recreates the
     * fragment, so MiuraTerminal must be Serializable.
     */
    public static MiuraTerminalPageFragment newInstance(MiuraTerminal miuraTerminal) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_MIURA_TERMINAL, miuraTerminal);
        MiuraTerminalPageFragment miuraTerminalPageFragment = new MiuraTerminalPageFragment();
        miuraTerminalPageFragment.setArguments(bundle);
        return miuraTerminalPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that was not built through newInstance has no arguments, so getArguments()
        // returns null and this line throws.
        mMiuraTerminal = (MiuraTerminal) getArguments().getSerializable(EXTRA_MIURA_TERMINAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_miura_reader_page, container, false);
        mMiuraFrontView = (ImageView) view.findViewById(R.id.iv_miura_front);
        mBackgroundView = (ImageView) view.findViewById(R.id.iv_background);
        mContainer = (RelativeLayout) view.findViewById(R.id.container);
        // Only M06 and M10 have artwork; any other type throws IllegalArgumentException, so a new
        // reader type needs its own case here before a page can be shown for it.
        switch (mMiuraTerminal.getType()) {
            case M06:
                mMiuraFrontView.setImageResource(R.drawable.setup_m6_terminal);
                break;
            case M10:
                mMiuraFrontView.setImageResource(R.drawable.setup_m10_terminal);
                break;
            default:
                throw new IllegalArgumentException("Type " + mMiuraTerminal.getType() + " is not supported");
        }
        // Only the default reader gets the green circle; for other readers iv_background keeps
        // whatever the layout sets.
        if (mMiuraTerminal.isDefault()) {
            mBackgroundView.setImageResource(R.drawable.setup_green_background_circle);
        }
        // The whole container is the tap target, and the dialog is built from the stored terminal
        // each time it is tapped.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(mMiuraTerminal.getName());
            }
        });

        return view;
    }

    /**
     * Gets a progress dialog from ProgressDialogHelper, then asks the presenter to make this
     * terminal the default by its address, not its name. The listener dismisses the dialog on both
     * success and error.
     */
    private void setDefaultDevice(final String terminalName) {
        final Dialog processingIndicator = ProgressDialogHelper.
                getDialog(getActivity(), getString(R.string.sumup_miura_terminal_set_default_in_progress, terminalName));

        ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter()
                .setDefaultDevice(mMiuraTerminal.getAddress(), new AdyenClient.DefaultDeviceSelectionListener() {
                    // getActivity() is read again when the callback runs, so the fragment must
                    // still be attached then; the presenter is told about the success before the
                    // dialog is dismissed.
                    @Override
                    public void onComplete() {
                        ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter().onSetDefaultSuccessful();
                        processingIndicator.dismiss();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Queues the failure alert first, then logs the error message and
                        // dismisses the progress dialog.
                        handleSetDefaultDeviceFailed(terminalName);
                        Log.e("Can not connect to the device : " + errorMessage);
                        processingIndicator.dismiss();
                    }
                });
    }

    private void handleSetDefaultDeviceFailed(final String terminalName) {
        // The AlertDialog must be built and shown on the UI thread, so the work is posted with
        // runOnUiThread, and this method works from whichever thread calls it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.sumup_miura_terminal_set_default_failed_title))
                        .setMessage(getString(R.string.sumup_miura_terminal_set_default_failed_message, terminalName))
                        .setPositiveButton(getString(R.string.sumup_btn_ok), null)
                        .show();
            }
        });
    }

    /**
     * Forgetting passes the terminal name straight to the presenter, with no progress dialog and
     * no result listener.
     */
    private void forgetDevice(final String terminalName) {
        ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter().forgetDevice(terminalName);
    }

    /**
     * The buttons depend on whether this terminal is the default. Done is the positive button in
     * both cases and just closes the dialog. A default reader offers only Forget, as the negative
     * button. Any other reader offers Forget as the neutral button and Set default as the negative
     * button.
     */
    private void showOptionsDialog(final String terminalName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.sumup_btn_done), null)
                .setCancelable(true);

        if (mMiuraTerminal.isDefault()) {
            builder.setTitle(getString(R.string.selected_card_reader_title))
                    .setMessage(getString(R.string.selected_card_reader_message, terminalName))
                    .setNegativeButton(getString(R.string.sumup_miura_setup_forget), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forgetDevice(terminalName);
                        }
                    });
        } else {
            builder.setTitle(getString(R.string.available_card_reader_title))
                    .setMessage(getString(R.string.available_card_reader_message, terminalName))
                    .setNeutralButton(getString(R.string.sumup_miura_setup_forget), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forgetDevice(terminalName);
                        }
                    })
                    .setNegativeButton(getString(R.string.sumup_miura_setup_set_default), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDefaultDevice(terminalName);
                        }
                    });
        }

        builder.show();
    }
}
