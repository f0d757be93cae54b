/*
 * Describes a script engine by its names, versions, extensions and MIME types, builds method-call,
 * output and program snippets in its language, and supplies the ScriptEngine.
 */
package cz.welrario.pos.script;

import java.util.List;

public interface ScriptEngineFactory {

    String getEngineName();

    String getEngineVersion();

    List getExtensions();

    String getLanguageName();

    String getLanguageVersion();

    String getMethodCallSyntax(String obj, String m, String[] args);

    List getMimeTypes();

    List getNames();

    String getOutputStatement(String toDisplay);

    Object getParameter(String key);

    String getProgram(String[] statements);

    ScriptEngine getScriptEngine();
}
