/*
 * Mutable holder for one NDEF record's TNF, type, id and payload.
 */
package com.synerio.nfcusermessage;

public class CustomNdefRecord {
    public int tnf;
    public byte[] type;
    public byte[] id;
    public byte[] payLoad;
}
