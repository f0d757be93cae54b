/*
 * Runs a Bluetooth LE (GATT) connection to a PIN+ card reader and turns it into a message
 * transport for a TransportListener. Setup moves through a chain of callbacks from
 * BtSmartStackProtector: connect, discover services, let the subclass pick the PIN+ service, react
 * to the power state notification (wake the reader, or bond first), then enable notifications on
 * the read characteristic. The listener hears that the transport is ready only once that
 * descriptor write is confirmed. Outgoing messages are split into 20-byte-or-smaller chunks
 * written one by one. Incoming chunks are gathered by the cache manager and handed back through
 * onMessageComplete. Every failure path goes through a single one-shot cleanup.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.CacheManager;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.BluetoothDeviceUtils;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;
import com.fenvevo.readerlib.pinplus.util.ChunkUtil;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BtSmartTransport implements PinPlusTransport, CacheManager.MessageCompleteListener {

    /**
     * Compared against the first byte of each power state notification: the two OFF values start a
     * wakeup, the two ON values continue setup.
     */
    private static final int DEVICE_POWER_STATE_OFF = 0x30;
    private static final int DEVICE_POWER_STATE_ON = 0x31;
    private static final int DEVICE_POWER_STATE_OFF_UNSECURED = 0x33;
    private static final int DEVICE_POWER_STATE_ON_UNSECURED = 0x34;
    /**
     * Largest payload per GATT write; sendData passes it to ChunkUtil.chunk.
     */
    private static final int CHUNK_SIZE = 20;

    /**
     * Not assigned in this class, yet sendData and read notifications both use it, so it has to be
     * set before either runs.
     */
    CacheManager mCacheManager;
    /**
     * These characteristics are assigned outside this class; the GATT callbacks compare against
     * them with equals to decide how to route each event.
     */
    BluetoothGattCharacteristic mPowerStateCharacteristic;
    BluetoothGattCharacteristic mWriteCharacteristic;
    BluetoothGattCharacteristic mReadCharacteristic;
    BluetoothGattCharacteristic mWakeCharacteristic;


    /**
     * How long a reader that reported OFF may take to report ON after the wake message, before the
     * connection is treated as failed.
     */
    private static final int WAKEUP_TIMEOUT_MS = 3000;

    /**
     * Used instead of WAKEUP_TIMEOUT_MS only for a PINPLUS_AIR that reported
     * DEVICE_POWER_STATE_OFF_UNSECURED.
     */
    private static final int WAKEUP_TIMEOUT_AIR_UNSECURED_MS = 5000;

    /**
     * Null until the first power state notification arrives, and set back to null by cleanup.
     */
    private Byte mPowerState;
    final ReaderParameters mReaderParameters;


    private BroadcastReceiver mBluetoothBondingStateReceiver;
    /**
     * Set only after the notification descriptor of the read characteristic has been written;
     * isConnected and sendTransportReady both require it.
     */
    private boolean mIsTransportReady;
    /**
     * Flips to true on the first cleanup and is never reset, so a cleaned-up instance cannot be
     * reused.
     */
    private AtomicBoolean mIsCleanupInProgress = new AtomicBoolean();
    private final Context mContext;
    private final Handler mTimeoutHandler;
    private final TransportListener mTransportListener;
    private final long mStartTime;
    /**
     * Reset by each sendData so that the first NACK answering a message is forwarded and later
     * duplicates are dropped.
     */
    private boolean mNackReceived;
    /**
     * Number of chunk writes of the current message still waiting for their write callback.
     */
    private int mChunksToSend = 0;
    private BtSmartStackProtector mBtSmartStackProtector;

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor, written to switch
     * notifications on or off.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private boolean mIsSendingHeartBeat;
    private Handler mHeartBeatHandler;

    public BtSmartTransport(Context context, TransportListener transportListener, ReaderParameters params) {
        mContext = context;
        mTransportListener = transportListener;
        mReaderParameters = params;

        mTimeoutHandler = new Handler();
        mHeartBeatHandler = new Handler();

        // Every GATT event arrives through this callback and is routed to the setup step or data
        // handler it belongs to.
        mBtSmartStackProtector = new BtSmartStackProtector(context, new BtSmartStackProtector.Callback() {

            @Override
            public void onConnected() {
                onDeviceConnected();
            }

            @Override
            public void onDisconnected() {
                // Cleanup runs before the listener is told, so the listener never sees a half-open
                // transport.
                cleanup();
                mTransportListener.onTransportDisconnected();
            }

            @Override
            public void onFatalError() {
                onCommunicationFailed();
            }

            @Override
            public void onServicesDiscovered() {
                handleServicesDiscovered();
            }

            @Override
            public void onDescriptorRead(BluetoothGattDescriptor descriptor) {  }

            @Override
            public void onDescriptorWritten(BluetoothGattDescriptor descriptor) {
                // Only the notification descriptor write of the read characteristic finishes
                // setup; writes to any other descriptor are ignored.
                if(descriptor.getCharacteristic().equals(mReadCharacteristic) && descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                    mIsTransportReady = true;
                    onTransportReady();
                    return;
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {  }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
                // A chunk of the message was written
                if ( characteristic.equals(mWriteCharacteristic)) {
                    // Each confirmed chunk write counts down; e.g. with 3 chunks, the third
                    // callback brings the count to 0 and reports the whole message as sent.
                    mChunksToSend--;
                    if (mChunksToSend == 0) {
                        mTransportListener.onMessageSent();
                    } else {

                        Log.d(mChunksToSend + " Chunks to go");
                    }
                } else if (characteristic.equals(mWakeCharacteristic)) {
                    // A confirmed wake write schedules the next heartbeat, so heartbeats keep
                    // going as long as they are required and writes succeed.
                    if (isHeartbeatRequired()) {
                        sendHeartBeat();
                    }
                }

            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                if (characteristic.equals(mPowerStateCharacteristic)) {
                    onPowerStateRead(characteristic.getValue());
                } else if (characteristic.equals(mReadCharacteristic)) {
                    // Read notifications carry message fragments; the cache manager reassembles
                    // them and calls onMessageComplete.
                    mCacheManager.addChunk(characteristic.getValue());
                }
            }
        });

        // Runs before the receiver is registered and before connecting, so subclass state is ready
        // for the first callback.
        prepare();

        initBondingStateReceiver();

        // Start point for the elapsed time logged in sendTransportReady.
        mStartTime = System.currentTimeMillis();
        // If the connect request itself is refused, the failure is reported straight away, from
        // inside the constructor.
        if(!mBtSmartStackProtector.connect(mReaderParameters.getAddress())) {
            onCommunicationFailed();
        }
    }

    /**
     * Reads only the first byte of the notification. OFF while ready means the reader shut down
     * mid-session, so it disconnects. OFF before ready means it writes the wake message and arms a
     * timeout. ON before ready continues setup. Any other value is ignored.
     */
    private void onPowerStateRead(byte[] value) {
        mPowerState = value[0];
        Log.d("Power State:" + HexUtils.bsToString(value));

        if (mPowerState == DEVICE_POWER_STATE_OFF || mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED) {
            if (mIsTransportReady) {
                // The reader switched to off while the connection is running.
                mBtSmartStackProtector.disconnect();
            } else {
                // The wake write goes through the protector's action queue; its write callback may
                // also start the heartbeat.
                mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic, getWakeUpMessage());
                // add wakeup timeout
                int timeout = WAKEUP_TIMEOUT_MS;
                // Example: a PINPLUS_AIR that reports OFF_UNSECURED gets 5000 ms; every other OFF
                // case gets 3000 ms.
                if (mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED && mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
                    timeout = WAKEUP_TIMEOUT_AIR_UNSECURED_MS;
                }
                // This timeout is cancelled by onDevicePoweredOn, which clears mTimeoutHandler in
                // both of its branches; if no ON state arrives in time, the connection fails.
                mTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Wakeup timeout reached");
                        onCommunicationFailed();
                    }
                }, timeout);
            }
        } else if (mPowerState == DEVICE_POWER_STATE_ON || mPowerState == DEVICE_POWER_STATE_ON_UNSECURED) {
            if (!mIsTransportReady) {
                // A repeated ON notification after setup has finished is ignored here.
                onDevicePoweredOn();
            }
        }
    }

    /**
     * Decides whether bonding must come before enabling notifications. Only the secured ON state
     * on a PINPLUS_AIR or PIN lite reader goes through the delayed bond check. ON_UNSECURED and
     * other readers go straight to onReadyToCommunicate.
     */
    private void onDevicePoweredOn() {
        if (isHeartbeatRequired()) {
            sendHeartBeat();
        }

        // Example: a PINPLUS_AIR reporting DEVICE_POWER_STATE_ON waits 2000 ms and then bonds; the
        // same reader reporting ON_UNSECURED skips bonding.
        if (mPowerState == DEVICE_POWER_STATE_ON && (mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR || mReaderParameters.isPinLite())) {
            // Check the bond state after a short delay and bond if needed
            mTimeoutHandler.removeCallbacksAndMessages(null);
            // When the delay ends, the link is checked again because it may have dropped during
            // the 2000 ms.
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                if (!mBtSmartStackProtector.isConnected()) {
                    Log.w("Transport no longer connected");
                    onCommunicationFailed();
                } else {
                    // We must idle a short time until we start to communicate
                    BluetoothDevice remoteDevice = mBtSmartStackProtector.getGatt().getDevice();
                    int bondState = remoteDevice.getBondState();
                    Log.d("Bond state " + BluetoothUtils.getBondStateString(bondState));
                    

                    // When the device is not yet bonded, bonding starts here and the bond-state
                    // receiver later calls onDeviceBonded; an already bonded device continues at
                    // once.
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        bondDevice(remoteDevice);
                    } else {
                        onDeviceBonded();
                    }
                    }
                }
            }, 2000);
        } else {
            // Clears the pending wakeup timeout before continuing.
            mTimeoutHandler.removeCallbacksAndMessages(null);

            onReadyToCommunicate();
        }
    }

    /**
     * Registers a receiver for system Bluetooth broadcasts. Only bond-state changes of the
     * configured reader address are acted on; any other action in the filter is just logged.
     */
    private void initBondingStateReceiver() {
        mBluetoothBondingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        // Bond events for other devices are skipped by comparing addresses without
                        // regard to case.
                        if (device == null || !device.getAddress().equalsIgnoreCase(mReaderParameters.getAddress())) {
                            break;
                        }
                        int previousBondState = bundle.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int bondState = bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE);

                        Log.d(device.getName() + ": Bond state changed from " + BluetoothUtils.getBondStateString(previousBondState)
                                + " to " + BluetoothUtils.getBondStateString(bondState));

                        switch (bondState) {
                            case BluetoothDevice.BOND_BONDING:
                                Log.d("Bonding to " + device.getName());
                                // The user may need time to confirm pairing, so the listener's
                                // init timeout is cancelled here; onDeviceBonded installs it
                                // again.
                                mTransportListener.cancelInitTimeout();
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.e("BONDING SUCCESSFUL");
                                onDeviceBonded();
                                break;
                            case BluetoothDevice.BOND_NONE:
                                // BONDING to NONE means pairing failed and the transport gives up;
                                // BONDED to NONE means the bond was lost, so bonding is requested
                                // again.
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + device.getName());
                                    onBondingFailed();
                                } else if (previousBondState == BluetoothDevice.BOND_BONDED) {
                                    bondDevice(device);
                                }
                        }
                        break;
                    default:
                        Log.w("Unhandled action " + action);
                }
            }
        };

        // The receiver is unregistered in cleanBt, which sets the field to null so it is
        // unregistered only once.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothBondingStateReceiver, filter);
    }

    private void onBondingFailed() {
        Log.w("onBondingFailed()");
        onCommunicationFailed();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void bondDevice(BluetoothDevice device) {
        // A false result is only logged; no timeout or failure path is started here.
        boolean result = BluetoothDeviceUtils.createBond(device);
        
        if (!result) {
            Log.e("Error while bonding!");
        }
    }

    /**
     * Re-arms the init timeout cancelled during bonding. When bonding finished before service
     * discovery, so the read characteristic is still null, it restarts discovery instead of
     * enabling notifications.
     */
    private void onDeviceBonded() {
        mTransportListener.installInitTimeout();

        if (mReadCharacteristic != null) {
            onReadyToCommunicate();
        } else {
            Log.w("Bonding triggered before service discovery, triggering services discovery again");
            onDeviceConnected();
        }
    }

    private void onReadyToCommunicate() {
        // Enabling notifications leads to a descriptor write; its confirmation in
        // onDescriptorWritten marks the transport ready.
        setCharacteristicNotification(mReadCharacteristic, true);
    }

    @Override
    public boolean isConnected() {
        // Only connected once the transport is ready as well
        return mBtSmartStackProtector.isConnected() && mIsTransportReady;
    }

    /**
     * Raises connection priority where the platform supports it, which is Lollipop and later,
     * before discovery starts.
     */
    private void onDeviceConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSmartStackProtector.increaseConnectionPriority();
        }

        BluetoothDevice remoteDevice = mBtSmartStackProtector.getGatt().getDevice();
        Log.d("Connected to GATT server on name: " + remoteDevice.getName() + " / address: " + remoteDevice.getAddress());

        // The next step is to discover the PIN+ services
        mBtSmartStackProtector.discoverServices();
    }

    /**
     * Takes the first subclass-supplied UUID that the GATT server offers, so the list order sets
     * the preference; if none match, the connection fails.
     */
    private void handleServicesDiscovered() {
        boolean hasPinPlusService = false;
        BluetoothGattService pinPlusService = null;
        BluetoothGatt gatt = mBtSmartStackProtector.getGatt();
        List<UUID> serviceUuids = getPinPlusServiceUUUIDs();
        for (UUID serviceUuid : serviceUuids) {
            if (mBtSmartStackProtector.getGatt().getService(serviceUuid) != null) {
                hasPinPlusService = true;
                Log.d("There is a service for UUID: " + serviceUuid);
                pinPlusService = gatt.getService(serviceUuid);
                break;
            }
        }

        if (hasPinPlusService) {
            onPinPlusServiceFound(pinPlusService);
        } else {
            Log.e("'Discovery failed: No PIN+ Service found");
            onCommunicationFailed();
        }
    }

    /**
     * Called from the constructor before connecting to the device.
     */
    abstract void prepare();

    /**
     * Sends one message. A message still being written is discarded first. The payload is encoded,
     * chunked and queued as ordered characteristic writes. Completion is reported through
     * onCharacteristicWritten.
     */
    @Override
    public synchronized void sendData(byte[] data) {
        // make sure the write queue is empty
        if(mChunksToSend != 0) {
            // The old queue and its count are dropped so that leftover write callbacks cannot
            // finish the new message early.
            Log.w("Queue not empty, clearing queue");
            mBtSmartStackProtector.clearQueue();
            mChunksToSend = 0;
        }

        // Resets NACK de-duplication for the reply to this message.
        mNackReceived = false;

        // Sending before setup has finished counts as a fatal transport error, not as a quiet
        // no-op.
        if (!isConnected()) {

            Log.w("Device not connected");

            onCommunicationFailed();
            return;
        }

        // clear cache
        mCacheManager.reset();

        // Any partial reply left in the cache is cleared just above, before the new message is
        // chunked; the chunk count decides how many write callbacks must arrive.
        List<byte[]> bytesToSend = ChunkUtil.chunk(encodeData(data), CHUNK_SIZE);
        mChunksToSend = bytesToSend.size();

        Log.d("Sending " + mChunksToSend + " chunks");

        for (byte[] mBytesToSend : bytesToSend) {
            mBtSmartStackProtector.addWriteCharacteristicAction(mWriteCharacteristic, mBytesToSend);
        }
    }

    /**
     * Hook for subclasses to change the payload before chunking; by default the bytes are sent
     * unchanged.
     */
    protected byte[] encodeData(byte[] data) {
        return data;
    }

    /**
     * Heartbeats apply only to PIN lite readers on Android versions below Lollipop.
     */
    private boolean isHeartbeatRequired() {
        return mReaderParameters.isPinLite() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Writes a single zero byte to the wake characteristic; that write's callback may schedule the
     * next heartbeat.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic, new byte[]{0x00});
        }
    };

    /**
     * Posts the heartbeat write with a 500 ms delay on mHeartBeatHandler, which cleanBt clears.
     */
    private synchronized void sendHeartBeat() {
        if (!mIsSendingHeartBeat) {
            mHeartBeatHandler.postDelayed(heartBeatRunnable, 500);
            mIsSendingHeartBeat = false;
        }
    }

    /**
     * Queues a notification subscription followed by a write to the Client Characteristic
     * Configuration descriptor. A null characteristic or a missing GATT is logged to the backend
     * and fails the whole connection.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (characteristic == null || mBtSmartStackProtector.getGatt() == null) {
            Log.w("Characteristic can not be null");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("android_ bt_transport", "characteristic_null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CardReaderManager.getInstance().logToBackend(new BackendLogEvent(jsonObject));
            onCommunicationFailed();
            return;
        }
        // The protector runs its actions in the order they were queued, so the subscription comes
        // before the descriptor write.
        mBtSmartStackProtector.addCharacteristicNotificationAction(characteristic);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));

        if (enabled) {
            Log.d("Enabling notification for characteristic " + characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.d("Disabling notification for characteristic " + characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        mBtSmartStackProtector.addWriteDescriptorAction(descriptor);
    }

    /**
     * Called by the cache manager with a reassembled message, which is decoded and then filtered
     * for repeated NACKs before the listener gets it.
     */
    @Override
    public void onMessageComplete(byte[] data) {  // callback for the cache manager
        Log.d("Message received: " + HexUtils.bsToString(data, false));

        data = decode(data);

        if (shouldForwardMessage(data)) {
            Log.d("Forwarding message: " + HexUtils.bsToString(data));
            mTransportListener.onReceive(data);
        } else {
            Log.d("Ignoring message (Nack): " + HexUtils.bsToString(data));
        }
    }

    protected byte[] decode(byte[] data) {
        return data;
    }

    /**
     * Forwards empty data, data that BaseMessage cannot parse, and the first NACK since the last
     * sendData; only later NACKs are dropped.
     */
    private boolean shouldForwardMessage(byte[] data) {
        if (data == null || data.length == 0) {
            return true;
        }

        BaseMessage baseMessage;
        try {
            baseMessage = new BaseMessage(data, true);
        } catch (PinPlusParseErrorException e) {
            return true;
        }

        // Example: a reader answers one send with two NACKs; the first sets mNackReceived and is
        // forwarded, the second returns false and is ignored.
        if (baseMessage.isNack()) {
            if (mNackReceived) {
                return false;
            } else {
                mNackReceived = true;
                Log.d("First Nack: " + HexUtils.bsToString(data));
            }
        }

        return true;
    }

    /**
     * Re-checks readiness because cleanup may have cleared it while a subclass delayed this call,
     * for example during a reader wakeup.
     */
    void sendTransportReady() {
        if (!mIsTransportReady) {
            Log.e("Transport has been disconnected while waiting for reader to wake up");
            onCommunicationFailed();
            return;
        }

        long msSinceStart = System.currentTimeMillis() - mStartTime;
        String timeString = String.format("sendTransportReady() called after %s ms", msSinceStart);
        Log.d(timeString);
        mTransportListener.onTransportReady();
    }

    /**
     * Subclasses can override this to delay or add steps before sendTransportReady.
     */
    protected void onTransportReady() {
        sendTransportReady();
    }

    /**
     * Cleanup runs first, then the listener is told. Repeated failures still notify the listener
     * each time, but cleanup's guard means the teardown itself happens only once.
     */
    private void onCommunicationFailed() {
        Log.e("onCommunicationFailed()");
        cleanup();
        mTransportListener.onFatalTransportError();
    }

    /**
     * compareAndSet lets only the first caller, whichever thread it is on, run the teardown.
     */
    @Override
    public void cleanup() {
        if (mIsCleanupInProgress.compareAndSet(false, true)) {
            cleanBt();
        }
    }

    /**
     * Clears state and pending callbacks before closing GATT, so no delayed wakeup, bond check or
     * heartbeat runs against a closed connection.
     */
    private void cleanBt() {
        if (mBluetoothBondingStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBondingStateReceiver);
            mBluetoothBondingStateReceiver = null;
        }
        // Clearing readiness makes a pending sendTransportReady fail and makes isConnected return
        // false.
        mIsTransportReady = false;
        mPowerState = null;
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHeartBeatHandler.removeCallbacksAndMessages(null);
        mBtSmartStackProtector.cleanup();
        // The protector's queue is cleaned up before disconnect and close.
        mBtSmartStackProtector.disconnect();
        SystemClock.sleep(100); // Short pause between disconnect and close
        mBtSmartStackProtector.close();
    }

    /**
     * Payload written to the wake characteristic when the reader reports an OFF power state.
     */
    protected abstract byte[] getWakeUpMessage();
    /**
     * Candidate service UUIDs, tried in list order during service discovery.
     */
    protected abstract List<UUID> getPinPlusServiceUUUIDs();
    /**
     * Receives the matched PIN+ service, the point where subclasses can pick their
     * characteristics.
     */
    protected abstract void onPinPlusServiceFound(BluetoothGattService pinPlusService);
}
