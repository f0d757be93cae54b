/*
 * Checked exception for player errors, thrown by setSource and play; its three constructors take a
 * message, a message with a cause, or only a cause.
 */
package cz.welrario.pos.customerDisplay.player;

public class MPlayerException extends Exception {
    public MPlayerException(String message) {
        super(message);
    }

    public MPlayerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MPlayerException(Throwable throwable) {
        super(throwable);
    }
}
