/*
 * A Map of names to values whose put takes a String key.
 */
package cz.welrario.pos.script;

import java.util.Map;

public interface Bindings extends Map {

    boolean containsKey(Object key);

    Object get(Object key);

    Object put(String name, Object value);

    void putAll(Map toMerge);

    Object remove(Object key);
}
