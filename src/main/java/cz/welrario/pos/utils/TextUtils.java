/*
 * Declares the TextUtils class, which has no fields or methods.
 */
package cz.welrario.pos.utils;

public class TextUtils {

}
