/*
 * Ping message whose payload is just the protocol version: encode writes the version's two bytes,
 * and decode parses them through BluetoothSerialVersion, failing with ParseException on an unknown
 * pair.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Ping
 *
 * Carries the Bluetooth serial protocol version.
 *
 */

public class PingRequest extends AbstractMessage {

    private BluetoothSerialVersion version;

    /**
     * Locally started ping of type pingRequest.
     */
    public PingRequest() {
        super(MessageType.pingRequest, true);
    }

    public PingRequest(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] encode() throws IOException {
        return version.toBytes();
    }

    @Override
    protected void decode(byte[] bytes) throws IOException, ParseException {
        version = BluetoothSerialVersion.fromBytes(bytes);
    }

    public BluetoothSerialVersion getVersion() {
        return version;
    }
}
