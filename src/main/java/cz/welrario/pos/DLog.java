/*
 * Thin wrappers over android.util.Log that prefix each message with its level letter and log only
 * when LOG is true; with LOG set to false, every call does nothing.
 */
package cz.welrario.pos;

/**
 * Logs log or does nothing (if value is false)
 */
public class DLog {

    /**
     * Nastavuje logovani.
     */
    static final boolean LOG = false;

    public static void v(String tag, String msg) {
        // LOG is a compile-time constant, so these bodies are dropped, but any string building in
        // the callers' arguments still runs.
        if (LOG) {
            android.util.Log.v(tag, "v " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG) {
            android.util.Log.i(tag, "i " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG) {
            android.util.Log.d(tag, "d " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG) {
            android.util.Log.w(tag, "w " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG) {
            android.util.Log.e(tag, "e " + msg);
        }
    }

}
