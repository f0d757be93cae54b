package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefUriProtocol {
    /**
     * The values run 0x00 to 0x24 with no gaps or repeats, so any valid code is an int in that
     * range.
     */
    public static final int NDEF_URI_NONE   = 0x00; //!< no protocol, uri is included in packed record.
    public static final int NDEF_URI_HTTP_WWW   = 0x01; //!< http://www.
    public static final int NDEF_URI_HTTPS_WWW  = 0x02; //!< https://www.
    public static final int NDEF_URI_HTTP   = 0x03; //!< http://
    public static final int NDEF_URI_HTTPS  = 0x04; //!< https://
    public static final int NDEF_URI_TEL    = 0x05; //!< tel:
    public static final int NDEF_URI_MAILTO = 0x06; //!< mailto:
    public static final int NDEF_URI_FTP_ANONYMOUS  = 0x07; //!< ftp://anonymous:anonymous@
    public static final int NDEF_URI_FTP_FTP    = 0x08; //!< ftp://ftp.
    public static final int NDEF_URI_FTPS   = 0x09; //!< ftps://
    public static final int NDEF_URI_SFTP   = 0x0A; //!< sftp://
    public static final int NDEF_URI_SMB    = 0x0B; //!< smb://
    public static final int NDEF_URI_NFS    = 0x0C; //!< nfs://
    public static final int NDEF_URI_FTP    = 0x0D; //!< ftp://
    public static final int NDEF_URI_DAV    = 0x0E; //!< dav://
    public static final int NDEF_URI_NEWS   = 0x0F; //!< news:
    public static final int NDEF_URI_TELNET = 0x10; //!< telnet://
    public static final int NDEF_URI_IMAP   = 0x11; //!< imap:
    public static final int NDEF_URI_RTSP   = 0x12; //!< rtsp://
    public static final int NDEF_URI_URN    = 0x13; //!< urn:
    public static final int NDEF_URI_POP    = 0x14; //!< pop:
    public static final int NDEF_URI_SIP    = 0x15; //!< sip:
    public static final int NDEF_URI_SIPS   = 0x16; //!< sips:
    public static final int NDEF_URI_TFTP   = 0x17; //!< tftp:
    public static final int NDEF_URI_BTSPP  = 0x18; //!< btspp://
    public static final int NDEF_URI_BTL2CAP    = 0x19; //!< btl2cap://
    public static final int NDEF_URI_BTGOEP = 0x1A; //!< btgoep://
    public static final int NDEF_URI_TCPOBEX    = 0x1B; //!< tcpobex://
    public static final int NDEF_URI_IRDAOBEX   = 0x1C; //!< irdaobex://
    public static final int NDEF_URI_FILE   = 0x1D; //!< file://
    public static final int NDEF_URI_URN_EPC_ID = 0x1E; //!< urn:epc:id:
    public static final int NDEF_URI_URN_EPC_TAG    = 0x1F; //!< urn:epc:tag:
    public static final int NDEF_URI_URN_EPC_PAT    = 0x20; //!< urn:epc:pat:
    public static final int NDEF_URI_URN_EPC_RAW    = 0x21; //!< urn:epc:raw:
    public static final int  NDEF_URI_URN_EPC   = 0x22; //!< urn:epc:
    public static final int NDEF_URI_URN_NFC    = 0x23; //!< urn:nfc:
    /**
     * This is the only value past the prefix table. Per its comment it asks the builder to detect
     * the prefix from the URI text instead of naming one.
     */
    public static final int NDEF_URI_AUTODETECT = 0x24; //!< automatically detect protocol.
}
