package cz.welrario.pos.script;

/**
 * Thrown by Compilable and Invocable when a script fails to compile or run.
 */
public class ScriptException extends Exception {
}
