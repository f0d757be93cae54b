/*
 * Single-byte control codes written to a customer display. The arrays are public and mutable, so
 * callers must not change their elements, because every sender shares them.
 */
package cz.welrario.pos.customerDisplay;

/**
 * ESC/POS customer display commands.
 */
public class ESCPOS {
    /** Clears the whole display (CLR). */
    public static final byte[] VISOR_CLEAR = {0x0C};
    /** Moves the cursor to the top left position (HOM). */
    public static final byte[] VISOR_HOME = {0x0B};
    /** Clears the line the cursor is on (CAN). */
    public static final byte[] VISOR_CAN = {0x18};
    /**
     * One byte, the ASCII '%' character.
     */
    public static final byte[] PERCENT = {'%'};
}
