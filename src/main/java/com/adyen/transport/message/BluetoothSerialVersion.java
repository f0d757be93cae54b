/*
 * Maps the two supported Bluetooth serial protocol versions to their two-byte wire form and back;
 * fromBytes checks a received array against each constant's bytes and rejects anything else.
 */
package com.adyen.transport.message;

import java.text.ParseException;
import java.util.Arrays;

public enum BluetoothSerialVersion {

    One {
        private final byte[] bytes = new byte[] { 0b00, 0b01 };
        @Override
        public byte[] toBytes() {
            return bytes;
        }
    },
    Two {
        private final byte[] bytes = new byte[] { 0b00, 0b10 };
        @Override
        public byte[] toBytes() {
            return bytes;
        }
    };


    public abstract byte[] toBytes();

    /**
     * Matching is by array content, so the input must be exactly two bytes; null or any other pair
     * ends in a ParseException at offset 0.
     */
    public static BluetoothSerialVersion fromBytes(byte[] bytes) throws ParseException {

        if (Arrays.equals(bytes, One.toBytes())) {
            return One;
        }
        if (Arrays.equals(bytes, Two.toBytes())) {
            return Two;
        }

        throw new ParseException("Invalid content/version mismatch", 0);
    }

}
