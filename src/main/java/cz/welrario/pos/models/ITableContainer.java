/*
 * Common view of anything that holds tables: name, ids, ordering and activation.
 */
package cz.welrario.pos.models;

public interface ITableContainer {

    String getName();

    long getCloud_id();

    Long getId();

    int getOrdinalNumber();

    boolean isActivated();

}
