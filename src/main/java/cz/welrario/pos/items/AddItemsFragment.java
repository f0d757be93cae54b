/*
 * Declares an empty class; it has no fields or methods.
 */
package cz.welrario.pos.items;

public class AddItemsFragment {
}
