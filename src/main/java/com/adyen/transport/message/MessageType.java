/*
 * Gives each transport message kind a one-byte code and the AbstractMessage subclass that carries
 * it. fromCode turns a received code back into a kind, and getMessageClass then names the class to
 * build. Several kinds share a class, such as the four data kinds that all use UrlPostData, so
 * only the kind tells them apart.
 */
package com.adyen.transport.message;

public enum MessageType {
    pingRequest(0x01, PingRequest.class),
    pingResponse(0x02, PingResponse.class),
    urlPostSetup(0x03, UrlPostSetup.class),
    urlPostSetupAck(0x04, UrlPostSetupAck.class),
    urlPostRequestData(0x05, UrlPostData.class),
    urlPostRequestDataAck(0x06, UrlPostDataAck.class),
    urlPostRequestFinData(0x07, UrlPostData.class),
    urlPostRequestFinDataAck(0x08, UrlPostDataAck.class),
    urlPostResponseData(0x09, UrlPostData.class),
    urlPostResponseDataAck(0x0A, UrlPostDataAck.class),
    urlPostResponseFinData(0x0B, UrlPostData.class),
    urlPostResponseFinDataAck(0x0C, UrlPostDataAck.class),
    urlPostClientFailed(0x0D, UrlPostFailed.class),
    urlPostClientFailedAck(0x0E, UrlPostFailedAck.class),
    urlPostServerFailed(0x0F, UrlPostFailed.class),
    urlPostServerFailedAck(0x10, UrlPostFailedAck.class),
    postResponseStart(0x21, PostResponseStart.class),
    postResponseStartAck(0x22, PostResponseStartAck.class);



    private int code;
    private Class<? extends AbstractMessage> messageClass;

    private MessageType(int code, Class<? extends AbstractMessage> messageClass) {
        this.code = code;
        this.messageClass = messageClass;
    }

    /**
     * All codes lie between 0x01 and 0x22, so the cast to byte never changes the value.
     */
    public byte getCode() {
        return (byte) code;
    }

    /**
     * Scans every constant in turn; a code with no match, such as 0x11 or 0x20, returns null, so
     * callers must check for it.
     */
    public static MessageType fromCode(int code) {
        for (MessageType messageType : MessageType.values()) {
            if (code == messageType.code) {
                return messageType;
            }
        }
        return null;
    }

    public Class<? extends AbstractMessage> getMessageClass() {
        return messageClass;
    }
}
