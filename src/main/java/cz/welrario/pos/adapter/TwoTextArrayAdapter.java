/*
 * Declares an empty class with no fields or methods.
 */
package cz.welrario.pos.adapter;

public class TwoTextArrayAdapter  {
}
