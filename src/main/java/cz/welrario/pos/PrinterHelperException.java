/*
 * Checked exception that carries only a message string.
 */
package cz.welrario.pos;

public class PrinterHelperException extends Exception {

    public PrinterHelperException(String data){
        super(data);
    }

}
