/*
 * Acknowledgement for a response start. An ack built locally holds a copy of the given status
 * bytes. decode accepts exactly one byte that must match a Status code, and it records both the
 * byte and the matching Status.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

public class PostResponseStartAck extends AbstractMessage {
    private byte[] payload;
    private Status status;

    public PostResponseStartAck(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    public PostResponseStartAck(MessageType mt, Byte connectionId, byte[] serverStatusCode) {
        super(mt, true);
        setConnectionId(connectionId);

        payload = serverStatusCode.clone();
    }

    @Override
    protected byte[] encode() throws IOException {
        return payload;
    }

    @Override
    protected void decode(byte[] bytes) throws IOException, ParseException {
        // Any other length, zero included, is rejected before the lookup; a byte of 0x02 maps to
        // Closed, while 0x04 falls through to the unmapped-status error.
        if (bytes.length != 1) throw new ParseException("Expected only 1 byte, not " + bytes.length, 0);

        for (Status status: Status.values()) {
            if (status.code == bytes[0]) {
                this.status = status;
                this.payload = bytes;
                return;
            }
        }

        throw new ParseException("Unmapped status received " + bytes[0], 0);
    }

    public static enum Status {
        Ok((byte)0x01), Closed((byte)0x02), Final((byte)0x03);

        Status(byte code) {
            this.code = code;
        }

        byte code;
    }

}
