/*
 * Persists one integer, the cache location, in the private app_prefs SharedPreferences file; reads
 * return 0 until a value has been stored.
 */
package cz.welrario.pos.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String PREFS_FILE = "app_prefs";
    private static final String KEY_CACHE_LOCATION = "key_cache_location";

    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public void setCacheLocation(int location){
        // commit writes synchronously, so the value is on disk when this returns.
        prefs.edit().putInt(KEY_CACHE_LOCATION, location).commit();
    }

    public int getCacheLocation(){
        return prefs.getInt(KEY_CACHE_LOCATION, 0);
    }

}
