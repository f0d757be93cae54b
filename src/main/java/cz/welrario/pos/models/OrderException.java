/*
 * A checked exception that only passes its message on to Exception.
 */
package cz.welrario.pos.models;

public class OrderException extends Exception {
    public OrderException(String message) {
        super(message);
    }
}
