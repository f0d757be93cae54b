package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ukládá malý in-flight stav (aktuálně rozjetou platbu) přes SharedPreferences.
 */
public final class PaymentInflightStore {
    private static final String PREFS_NAME = "payment_inflight_state";
    private static final String KEY_PREFIX = "inflight_";
    private static final String PAYMENT_ID_SUFFIX = "_payment_id";
    private static final String LAUNCH_TIME_SUFFIX = "_launch_at_ms";

    private PaymentInflightStore() {
    }

    /** Uloží identifikaci „rozjeté“ platby pro daný inflightId a čas spuštění. */
    public static void save(Context context, String inflightId, long paymentId) {
        // Both keys go in one edit so they are written together; apply() persists in the
        // background. The launch time is the wall clock at save.
        prefs(context).edit()
                .putLong(key(inflightId, PAYMENT_ID_SUFFIX), paymentId)
                .putLong(key(inflightId, LAUNCH_TIME_SUFFIX), System.currentTimeMillis())
                .apply();
    }

    /** Načte uložený payment id pro daný inflightId nebo 0L pokud nic neexistuje. */
    public static long load(Context context, String inflightId) {
        // 0L stands for no record, so a stored payment id of 0 reads the same as none.
        return prefs(context).getLong(key(inflightId, PAYMENT_ID_SUFFIX), 0L);
    }

    /** Vrátí čas spuštění in-flight platby (ms) nebo 0L pokud záznam neexistuje. */
    public static long loadLaunchTime(Context context, String inflightId) {
        return prefs(context).getLong(key(inflightId, LAUNCH_TIME_SUFFIX), 0L);
    }

    /** Odstraní uložený in-flight stav pro daný inflightId. */
    public static void clear(Context context, String inflightId) {
        prefs(context).edit()
                .remove(key(inflightId, PAYMENT_ID_SUFFIX))
                .remove(key(inflightId, LAUNCH_TIME_SUFFIX))
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String inflightId, String suffix) {
        // Example: inflightId "A7" gives inflight_A7_payment_id and inflight_A7_launch_at_ms; a
        // null id is concatenated as "null".
        return KEY_PREFIX + inflightId + suffix;
    }
}
