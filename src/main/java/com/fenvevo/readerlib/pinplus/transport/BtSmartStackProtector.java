/*
 * Wraps one GATT client connection and runs its reads, writes and notification setup one at a
 * time. Callers add actions to BtActionQueue, which starts one when idle by posting a message to a
 * worker HandlerThread running BtSmartCommunicationCallback. The matching BluetoothGattCallback
 * method then clears the current action, starts the next one, and forwards the result to Callback.
 * The expected order is: constructor (gets the adapter), connect, then onConnected once the worker
 * handler exists, then discoverServices and queued actions. Failure statuses and requests that
 * could not start become onFatalError, and a disconnection drops pending actions. close releases
 * the client so connect can run again, and cleanup stops the worker looper.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.concurrent.LinkedBlockingQueue;

import static com.fenvevo.readerlib.pinplus.transport.BtSmartCommunicationCallback.MSG_DISCOVER_SERVICES;
import static com.fenvevo.readerlib.pinplus.transport.BtSmartCommunicationCallback.MSG_ENABLE_NOTIFICATIONS;
import static com.fenvevo.readerlib.pinplus.transport.BtSmartCommunicationCallback.MSG_READ_CHARACTERISTIC;
import static com.fenvevo.readerlib.pinplus.transport.BtSmartCommunicationCallback.MSG_READ_DESCRIPTOR;
import static com.fenvevo.readerlib.pinplus.transport.BtSmartCommunicationCallback.MSG_WRITE_CHARACTERISTIC;
import static com.fenvevo.readerlib.pinplus.transport.BtSmartCommunicationCallback.MSG_WRITE_DESCRIPTOR;

/**
 * Bluetooth Smart Stack protector and wrapper.
 * This class saves all BluetoothSmart semaphore/mutex and ensure the returned events get handled ordered
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
// Disable the "Usage of BluetoothGatt#(x) requires permission BLUETOOTH" lint error.
@SuppressLint("MissingPermission")
public class BtSmartStackProtector extends BluetoothGattCallback {

    /**
     * Default adapter, looked up once. If it stays null, connect returns false and disconnect does
     * nothing.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds BluetoothProfile state values. connect and disconnect set CONNECTING and DISCONNECTING
     * locally, and onConnectionStateChange overwrites them with the reported state.
     * executeNextAction requires CONNECTED.
     */
    private int mConnectionState;

    /**
     * Worker-thread handler, created on the first STATE_CONNECTED. discoverServices and every
     * action execute use it, so they may only run after onConnected.
     */
    private Handler mBTSmartHandler;
    private Context mContext;
    private Callback mCallback;
    /**
     * Shared by the threads adding actions and by the GATT callback threads completing them.
     */
    private final BtActionQueue mActionQueue;

    BtSmartStackProtector(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mActionQueue = new BtActionQueue();

        // Failure is reported through the callback instead of an exception; the object is still
        // constructed.
        if (!initializeBluetooth()) {
            mCallback.onFatalError();
        }
    }

    private boolean initializeBluetooth() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("Unable to initialize Bluetooth adapter");
                return false;
            }
        }

        return true;
    }

    /**
     * mBluetoothGatt holds the client from connectGatt, so disconnect and close also reach a
     * pending attempt; isConnected stays false until onConnectionStateChange reports
     * STATE_CONNECTED. Calling connect again without close() throws. True only means the attempt
     * was started.
     */
    public boolean connect(final String address) {
        // A null address or missing adapter fails without touching any state.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            throw new RuntimeException("BluetoothGATT not null");
        }

        // getRemoteDevice parses the address; a malformed address makes it throw
        // IllegalArgumentException rather than return null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("Device not found. Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        new StringBuilder("Connect to Gatt of ")
                .append(device);
        // connectGatt returns the client at once; connection events later arrive on this object's
        // BluetoothGattCallback methods.
        mBluetoothGatt = device.connectGatt(mContext, false, this);
        return true;
    }

    void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
            return;
        }
        // Makes repeated calls no-ops. The state is set before disconnect() so a second call
        // during the teardown does not issue another request.
        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTING ||
                mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            // we're already disconnecting
            return;
        }

        mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the client and nulls the field, which lets connect be called again. The action
     * queue and worker thread are left untouched.
     */
    protected void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Removes pending work first, then quits the worker looper. Messages posted to the handler
     * afterwards are not delivered.
     */
    public void cleanup() {
        clearQueue();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
    }

    /**
     * Drops the pending actions and any worker messages not yet handled. mCurrentAction is not
     * reset, so an in-flight action still holds the queue until its GATT callback arrives.
     */
    void clearQueue() {
        mActionQueue.clear();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.removeCallbacksAndMessages(null);
        }
    }

    BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    /**
     * True only after the stack reported STATE_CONNECTED and while a client is held.
     */
    public boolean isConnected() {
        return mBluetoothGatt != null && mConnectionState == BluetoothGatt.STATE_CONNECTED;
    }

    /**
     * Posted straight to the worker, bypassing the action queue. The obj is not read by the
     * worker's discover case.
     */
    void discoverServices() {
        mBTSmartHandler
                .obtainMessage(MSG_DISCOVER_SERVICES, mBluetoothGatt)
                .sendToTarget();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void increaseConnectionPriority() {
        // Issued directly on the caller's thread, not queued. It needs API 21 and a client from
        // connect.
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        new StringBuilder("onConnectionStateChange(): ")
                .append(BluetoothUtils.getBluetoothGattStateString(newState));
        // Every reported state is stored, including intermediate ones, so isConnected and
        // executeNextAction see the stack's latest view.
        mConnectionState = newState;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Must come before initHandler, which hands this field to the worker callback.
            mBluetoothGatt = gatt;

            // Each CONNECTED event builds a fresh worker thread and handler. onConnected is called
            // only once they exist, so discoverServices is safe from it.
            initHandler();
            mCallback.onConnected();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Only actions not yet started are dropped; the client is not closed here.
            mActionQueue.clear();
            mCallback.onDisconnected();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param status android.bluetooth.BluetoothGatt.GATT_SUCCESS if the remote device has been explored successfully.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The slot is freed whatever the status. No next action is started here, so queued work
        // resumes when the caller adds an action after onServicesDiscovered.
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mCallback.onServicesDiscovered();
        } else {
            Log.e("Discovery failed! Status code:" + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    /**
     * Initialize BT_Smart Handler and callback
     */
    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread(("BtSmart-Worker"));
        handlerThread.start();
        Handler.Callback btSmartCallback =
                new BtSmartCommunicationCallback(mBluetoothGatt, new BtSmartCommunicationCallback.Callback() {

                    @Override
                    public void onFatalError() {
                        mCallback.onFatalError();
                    }
                });

        // From here every message sent to mBTSmartHandler is handled on the worker thread by
        // BtSmartCommunicationCallback.
        mBTSmartHandler = new Handler(handlerThread.getLooper(), btSmartCallback);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        // The slot is cleared first so executeNextAction can start the next action. On a failure
        // status nothing further is started, and the remaining actions stay queued.
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            new StringBuilder("onCharacteristicRead() - ")
                    .append(HexUtils.bsToString(characteristic.getValue(), false));
            // The next request is posted before the caller receives this result.
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicRead(characteristic);
        } else {
            Log.e("Error reading characteristic! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            new StringBuilder("onCharacteristicWrite() - ")
                    .append(HexUtils.bsToString(characteristic.getValue(), false));
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicWritten(characteristic);
        } else {
            Log.e("Error writing characteristic! Status code " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            new StringBuilder("onDescriptorRead() - ")
                    .append(HexUtils.bsToString(descriptor.getValue(), false));
            mActionQueue.executeNextAction();
            mCallback.onDescriptorRead(descriptor);
        } else {
            Log.e("Error reading mDescriptor! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            new StringBuilder("onDescriptorWrite() - ")
                    .append(HexUtils.bsToString(descriptor.getValue(), false));
            mActionQueue.executeNextAction();
            mCallback.onDescriptorWritten(descriptor);
        } else {
            Log.e("Error writing descriptor! Status code " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        new StringBuilder("onCharacteristicChanged() ")
                .append(HexUtils.bsToString(characteristic.getValue(), false));
        // A notification does not complete the in-flight action; the queue only advances when idle.
        mActionQueue.executeNextAction();
        mCallback.onCharacteristicChanged(characteristic);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // A reliable-write completion counts as the end of the current action, but nothing is
        // forwarded to the caller.
        mActionQueue.onActionExecuted();
        mActionQueue.executeNextAction();
    }

    /**
     * Safe to call from any thread; if the queue is idle, the action starts during this call.
     */
    public void addReadCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new ReadCharacteristicAction(characteristic));
    }

    public void addWriteCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic,
                                             @NonNull byte[] value) {
        mActionQueue.add(new WriteCharacteristicAction(characteristic, value));
    }

    public void addReadDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
        mActionQueue.add(new ReadDescriptorAction(descriptor));
    }

    public void addWriteDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
        mActionQueue.add(new WriteDescriptorAction(descriptor));
    }

    public void addCharacteristicNotificationAction(@NonNull BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new WriteCharacteristicNotification(characteristic));
    }

    /**
     * FIFO of pending actions plus a slot for the one awaiting its GATT callback. Only
     * executeNextAction is synchronized.
     */
    private class BtActionQueue extends LinkedBlockingQueue<BtSmartServiceAction> {

        @Nullable
        private BtSmartServiceAction mCurrentAction;

        @Override
        public boolean add(@NonNull BtSmartServiceAction btSmartServiceAction) {
            boolean result = super.add(btSmartServiceAction);

            // Starts work only when nothing is in flight and this is the only pending entry.
            // Example: idle queue, add A, so size is 1 and A is removed and posted. Add B while A
            // runs, so B waits and is started from A's completion callback.
            if (mCurrentAction == null && size() == 1) {
                executeNextAction();
            }

            return result;
        }

        private synchronized void executeNextAction() {
            // A disconnected state is reported as fatal even when no actions are pending, for
            // example on a notification arriving after disconnection.
            if (mBluetoothGatt == null || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                Log.e("Device is disconnected, aborting");
                mCallback.onFatalError();
                return;
            }

            // The completion callback of the current action calls this again, so waiting actions
            // are not lost.
            if (mCurrentAction != null) {
                Log.w("Already processing action, stack is busy");
                return;
            }

            if (!isEmpty()) {
                // execute only posts a message; the GATT call happens later on the worker.
                // mCurrentAction stays set until the matching callback clears it.
                mCurrentAction = remove();
                mCurrentAction.execute();
            }
        }

        /**
         * Called from GATT callbacks and from WriteCharacteristicNotification, not under the
         * queue's lock.
         */
        void onActionExecuted() {
            mCurrentAction = null;
        }
    }

    /**
     * Each implementation posts exactly one message to the worker handler.
     */
    private abstract class BtSmartServiceAction {

        abstract void execute();

    }

    private class ReadCharacteristicAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;

        private ReadCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic) {
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            mBTSmartHandler
                    .obtainMessage(MSG_READ_CHARACTERISTIC, mCharacteristic)
                    .sendToTarget();
        }

    }

    private class WriteCharacteristicAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;

        @NonNull
        private final byte[] mValue;

        WriteCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic,
                                  @NonNull byte[] value) {
            mCharacteristic = characteristic;
            mValue = value;
        }

        @Override
        void execute() {
            Message msg =
                    mBTSmartHandler.obtainMessage(MSG_WRITE_CHARACTERISTIC,
                            new BtSmartCommunicationCallback.CharacteristicWithValue(mCharacteristic, mValue));
            // Unlike the other actions, the write is posted with a 5 ms delay.
            mBTSmartHandler.sendMessageDelayed(msg, 5L);
        }

    }

    private class WriteCharacteristicNotification extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;

        WriteCharacteristicNotification(@NonNull BluetoothGattCharacteristic gattCharacteristic) {
            mCharacteristic = gattCharacteristic;
        }

        @Override
        void execute() {
            // Enabling notifications produces no GATT callback, so the action completes itself: it
            // frees the slot, posts its message, then starts the next action. The worker handles
            // the enable message before the next action's message, because that one is queued
            // later on the same looper.
            mActionQueue.onActionExecuted();
            mBTSmartHandler
                    .obtainMessage(MSG_ENABLE_NOTIFICATIONS, mCharacteristic)
                    .sendToTarget();
            mActionQueue.executeNextAction();
        }

    }

    private class ReadDescriptorAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattDescriptor mDescriptor;

        private ReadDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            mBTSmartHandler
                    .obtainMessage(MSG_READ_DESCRIPTOR, mDescriptor)
                    .sendToTarget();
        }

    }

    private class WriteDescriptorAction extends BtSmartServiceAction {

        @NonNull
        private final BluetoothGattDescriptor mDescriptor;

        private WriteDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            mBTSmartHandler
                    .obtainMessage(MSG_WRITE_DESCRIPTOR, mDescriptor)
                    .sendToTarget();
        }
    }

    /**
     * Methods are invoked on GATT callback threads, on the worker thread (onFatalError when a
     * request fails to start), or from the constructor when no adapter exists.
     */
    public interface Callback {

        /**
         * Called after the worker handler is ready, so discoverServices and queued actions may be
         * used from here.
         */
        void onConnected();

        void onDisconnected();

        void onServicesDiscovered();

        void onFatalError();

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

        void onCharacteristicWritten(BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGattDescriptor descriptor);

        void onDescriptorWritten(BluetoothGattDescriptor descriptor);
    }

}
