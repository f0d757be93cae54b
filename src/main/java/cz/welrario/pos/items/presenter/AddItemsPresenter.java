/*
 * Declares an interface with no methods, so any class can implement it.
 */
package cz.welrario.pos.items.presenter;

public interface AddItemsPresenter {
}
