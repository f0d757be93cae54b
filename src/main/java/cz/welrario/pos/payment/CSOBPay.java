/*
 * Holds only the end-of-message marker, shared by reference with GPEPayThread so both frame
 * messages alike.
 */
package cz.welrario.pos.payment;

/**
 * Framing of the card terminal's TCP messages as TCPCommunicator reads them: each message ends
 * with ETX, the same end byte as GPEPayThread.
 */
public class CSOBPay {
    public static final String EXT = GPEPayThread.EXT;
}
