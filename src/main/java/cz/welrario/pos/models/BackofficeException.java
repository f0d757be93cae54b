/*
 * A checked exception that adds nothing to Exception.
 */
package cz.welrario.pos.models;

public class BackofficeException extends Exception {

}
