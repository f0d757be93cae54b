/*
 * Builds or carries the message that starts a response over the transport. The sending constructor
 * packs a fixed binary layout into payload once, and encode returns it unchanged. decode only
 * stores the received bytes and does not interpret them.
 */
package com.adyen.transport.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostResponseStart extends AbstractMessage {
    private byte[] payload;

    public PostResponseStart(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    public PostResponseStart(Byte connectionId, int serverStatusCode, int contentLength, Map<String, List<String>> headers) {
        // Payload: 2-byte status code, 4-byte content length, then the encoded headers
        super(MessageType.postResponseStart, true);
        setConnectionId(connectionId);
        // ByteBuffer writes big-endian, so a status of 200 becomes the bytes 0x00 0xC8.
        byte[] codeBytes = ByteBuffer.allocate(2).putShort((short) serverStatusCode).array();
        // Content length as a big-endian four-byte int; for example, 1024 becomes 0x00 0x00 0x04
        // 0x00.
        byte[] subSubPayload = ByteBuffer.allocate(4).putInt(contentLength).array();

        // Only the first value of each header list is kept, so every list must hold at least one
        // entry, or get(0) throws.
        Map<String, String> newHeaders = new HashMap<String, String>();
        for (String key : headers.keySet()) {
            newHeaders.put(key, headers.get(key).get(0));
        }
        byte[] headersBytes = UrlPostSetup.encodeHeaders(newHeaders);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            output.write(codeBytes);
            output.write(subSubPayload);
            output.write(headersBytes);
            bytes = output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        payload = bytes;
    }

    @Override
    protected byte[] encode() throws IOException {
        return payload;
    }

    @Override
    protected void decode(byte[] bytes) throws IOException, ParseException {
        payload = bytes;
    }
}
