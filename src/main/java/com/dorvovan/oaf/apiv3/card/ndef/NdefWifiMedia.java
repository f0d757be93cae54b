package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * Authentication and encryption are plain int flag values. Nothing here validates or combines
 * them, and the ssid is stored as given.
 */
public class NdefWifiMedia {
    private int authentication;//< Authentication flags of the media.
    private int encryption;//< Encryption flags of the media.
    private String ssid;//< WiFi SSID (network name).

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
