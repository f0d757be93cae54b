/*
 * Pairs an int protocol code with a URI string. Setters store values unchecked, so a code outside
 * the NdefUriProtocol range 0x00 to 0x24 is accepted.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefUriRtd {
    private int uiProtocol;//< URI protocol type, see NdefUriProtocol.
    private String uri;//< URI string

    public int getUiProtocol() {
        return uiProtocol;
    }

    public void setUiProtocol(int uiProtocol) {
        this.uiProtocol = uiProtocol;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
