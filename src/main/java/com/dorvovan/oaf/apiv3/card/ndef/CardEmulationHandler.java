/*
 * Declares NFC card emulation: builders that turn text, a protocol-coded URI, a user message or
 * amount fields into NDEF bytes for a tag type, and calls to set the UID, open emulation with a
 * listener, and close it.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public interface CardEmulationHandler {
    byte[] getNfcDataWithText(NfcTagTypeEnum typeEnum, String str, String languageCode);

    byte[] getNfcDataWithUri(NfcTagTypeEnum typeEnum, int protocol, String uri);

    byte[] getNfcDataWithUserMessage(NfcTagTypeEnum typeEnum, NdefUserMessageRecord userMessage);

    byte[] getNfcDataWithAmt(NfcTagTypeEnum typeEnum, String amt, String currencyCode, String TransType, String Terminal, String Order);

    int setUid(NfcTagTypeEnum typeEnum, byte [] uid);

    int openNfc(NfcTagTypeEnum typeEnum, byte[] metaData,int timeOut,final OnCardEmulationListener listener);

    int openNfcExchangeCmd(int direction, final OnCardEmulationCmdListener listener);

    void closeNfc();
}
