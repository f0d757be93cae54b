package cz.welrario.pos.script;

/**
 * A script that a Compilable engine compiled; the type is all its callers name.
 */
public abstract class CompiledScript {
}
