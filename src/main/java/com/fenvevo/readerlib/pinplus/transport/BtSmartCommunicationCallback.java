/*
 * Runs GATT client requests on whatever thread owns the Looper of the Handler it is given to. Each
 * Message's what picks one BluetoothGatt call, and obj carries that call's argument. A request
 * that the stack refuses to start (a false return) is reported as onFatalError on the supplied
 * Callback. Enabling notifications is the exception: its result is not checked. Writes arrive as
 * CharacteristicWithValue so the value is set on the characteristic right before the write, on the
 * same thread.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.fenvevo.readerlib.utils.HexUtils;

@TargetApi(18)
public class BtSmartCommunicationCallback implements Handler.Callback {

    /**
     * Message codes dispatched by handleMessage. The obj of each is cast to the type its case
     * expects, so an obj of the wrong type throws ClassCastException on the handler thread.
     */
    public static final int MSG_DISCOVER_SERVICES = 10;

    public static final int MSG_READ_CHARACTERISTIC = 20;

    public static final int MSG_WRITE_CHARACTERISTIC = 30;

    public static final int MSG_READ_DESCRIPTOR = 40;

    public static final int MSG_WRITE_DESCRIPTOR = 50;

    public static final int MSG_ENABLE_NOTIFICATIONS = 60;

    @NonNull
    private final BluetoothGatt mBluetoothGatt;

    @NonNull
    private final Callback mCallback;

    /**
     * Package-private; both references are kept for the object's lifetime and used for every
     * message.
     */
    BtSmartCommunicationCallback(@NonNull BluetoothGatt gatt, @NonNull Callback callback) {
        mBluetoothGatt = gatt;
        mCallback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        new StringBuilder("Message to handle for GATT: ").append(message);
        switch (message.what) {
            case MSG_DISCOVER_SERVICES:
                discoverServices();
                break;
            case MSG_READ_CHARACTERISTIC:
                readCharacteristic((BluetoothGattCharacteristic) message.obj);
                break;
            case MSG_WRITE_CHARACTERISTIC:
                writeCharacteristic((CharacteristicWithValue) message.obj);
                break;
            case MSG_READ_DESCRIPTOR:
                readDescriptor((BluetoothGattDescriptor) message.obj);
                break;
            case MSG_WRITE_DESCRIPTOR:
                writeDescriptor((BluetoothGattDescriptor) message.obj);
                break;
            case MSG_ENABLE_NOTIFICATIONS:
                enableNotifications((BluetoothGattCharacteristic) message.obj);
                break;
            default:
                // An unknown what is thrown out of handleMessage instead of being passed on by
                // returning false.
                throw new IllegalArgumentException("Unkown message type");
        }
        // Returning true tells the Handler the message was consumed, so its own handleMessage is
        // not called.
        return true;
    }

    private void readDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
        // A false return means the stack did not start the read, so no result callback will
        // follow; it is reported as fatal instead.
        if (!mBluetoothGatt.readDescriptor(descriptor)) {
            mCallback.onFatalError();
        }
    }

    private void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            mCallback.onFatalError();
        }
    }

    private void discoverServices() {
        if (!mBluetoothGatt.discoverServices()) {
            mCallback.onFatalError();
        }
    }

    private void writeDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            mCallback.onFatalError();
        }
    }

    private void writeCharacteristic(@NonNull CharacteristicWithValue characteristicWithValue) {
        BluetoothGattCharacteristic characteristic = characteristicWithValue.getCharacteristic();
        byte[] value = characteristicWithValue.getValue();
        new StringBuilder("Writing ")
                .append(HexUtils.bsToString(value, false))
                .append(" to ")
                .append(characteristic.getUuid());
        // writeCharacteristic sends the value currently stored in the characteristic object, so it
        // must be set first. Doing it here keeps the set and the write together on the handler
        // thread.
        characteristic.setValue(value);
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            mCallback.onFatalError();
        }
    }

    private void enableNotifications(@NonNull BluetoothGattCharacteristic characteristic) {
        new StringBuilder("Enabling notifications for ").append(characteristic.getUuid());
        // Only turns on local delivery of notifications for this characteristic; no descriptor is
        // written here. The boolean result is discarded.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
    }

    /**
     * Pairs a characteristic with the bytes to write so both travel in one Message obj. The array
     * is stored by reference, not copied.
     */
    static class CharacteristicWithValue {
        private final BluetoothGattCharacteristic mCharacteristic;
        private final byte[] mValue;

        CharacteristicWithValue(@NonNull BluetoothGattCharacteristic characteristic,
                                @NonNull byte[] value) {
            mCharacteristic = characteristic;
            mValue = value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        public byte[] getValue() {
            return mValue;
        }
    }

    /**
     * Invoked on the handler thread when a GATT request could not be started.
     */
    public interface Callback {
        void onFatalError();
    }
}
