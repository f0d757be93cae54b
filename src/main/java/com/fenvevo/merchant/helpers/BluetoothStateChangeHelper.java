/*
 * Switches the default Bluetooth adapter through a state-change broadcast receiver and reports
 * completion through a callback. toggleBluetooth disables an enabled adapter or enables a disabled
 * one, re-enables it one second after it reports off, and calls back once it reports on.
 * turnBluetoothOn calls back at once if the adapter is already on; otherwise it enables the
 * adapter and waits for the on state. Receivers are registered on the core state's context and
 * unregister themselves when the on state arrives.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.fenvevo.merchant.CoreState;

public class BluetoothStateChangeHelper {

    public static void toggleBluetooth(final Callback callback) {
        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // The handler binds to the calling thread, so the delayed re-enable runs there and that
        // thread needs a Looper.
        final Handler handler = new Handler();

        if (defaultAdapter.isEnabled()) {
            defaultAdapter.disable();
        } else {
            defaultAdapter.enable();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    // Intermediate turning-on and turning-off states fall through without action;
                    // a missing extra reads as ERROR and is also ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_ON:

                            try {
                                // Unregistering before the callback stops later state broadcasts
                                // from reaching this receiver.
                                CoreState.Instance().getContext().unregisterReceiver(this);
                            } catch (IllegalArgumentException ex) {
                                // receiver was already unregistered
                            }

                            callback.onComplete();
                            break;

                        // Starting from on, the adapter goes off and this brings it back, so the
                        // receiver then sees on and completes.
                        case BluetoothAdapter.STATE_OFF:
                            // re-enable the adapter after a short delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    defaultAdapter.enable();
                                }
                            }, 1000);
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(receiver, filter);
    }

    public static void turnBluetoothOn(final Callback callback) {
        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        if (defaultAdapter.isEnabled()) {
            // Already enabled: the callback runs synchronously and no receiver is registered.
            callback.onComplete();
        } else {
            defaultAdapter.enable();

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            case BluetoothAdapter.STATE_ON:

                                try {
                                    CoreState.Instance().getContext().unregisterReceiver(this);
                                } catch (IllegalArgumentException ex) {
                                    // receiver was already unregistered
                                }

                                callback.onComplete();
                                break;
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver stays registered until the adapter reports the on state.
            CoreState.Instance().getContext().registerReceiver(receiver, filter);
        }
    }

    public interface Callback {
        void onComplete();
    }
}
