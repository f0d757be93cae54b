package cz.welrario.pos.script;

/**
 * The script engine that a ScriptEngineFactory creates; the type is all its callers name.
 */
public interface ScriptEngine {
}
