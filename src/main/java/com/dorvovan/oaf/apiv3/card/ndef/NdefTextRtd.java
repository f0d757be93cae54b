/*
 * Mutable holder for a text record: an integer encoding selector, a language code and the text.
 * Values are stored and returned as given, with no check of the encoding value or the code's
 * length.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefTextRtd {

    private int encode;//< encoding type of the text
    private String languageCode;//< language String (e.g. 2bytes: "en")
    private String text;

    public int getEncode() {
        return encode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getText() {
        return text;
    }

    public void setEncode(int encode) {
        this.encode = encode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setText(String text) {
        this.text = text;
    }
}
