/*
 * Calls script code by function name, either at top level or on a given receiver object, and
 * obtains interface implementations from a script.
 */
package cz.welrario.pos.script;

public interface Invocable {

    Object invokeFunction(String name, Object[] args) throws ScriptException, NoSuchMethodException;

    Object invokeMethod(Object realThis, String name, Object[] args) throws ScriptException, NoSuchMethodException;

    Object getInterface(Class clasz);

    Object getInterface(Object realThis, Class clasz);
}
