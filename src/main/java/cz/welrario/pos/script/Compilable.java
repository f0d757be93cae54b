/*
 * Compiles script source, given as a String or a Reader, into a CompiledScript.
 */
package cz.welrario.pos.script;

import java.io.Reader;

public interface Compilable {

    CompiledScript compile(String script) throws ScriptException;

    CompiledScript compile(Reader script) throws ScriptException;
}
