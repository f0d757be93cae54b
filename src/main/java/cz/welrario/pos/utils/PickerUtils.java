/*
 * Maps the stored cache location index to a fixed value: 0 gives 200, 1 gives 100, 2 gives 300,
 * and any other index falls back to 200.
 */
package cz.welrario.pos.utils;

import android.content.Context;

import cz.welrario.pos.prefs.AppPreferences;

public class PickerUtils {

    public static int getSavedCacheLocation(Context context) {
        int cacheLocation = new AppPreferences(context).getCacheLocation();
        switch (cacheLocation) {
            case 0:
                cacheLocation = 200;
                break;
            case 1:
                cacheLocation = 100;
                break;
            case 2:
                cacheLocation = 300;
                break;
            default:
                cacheLocation = 200;
                break;
        }
        return cacheLocation;
    }
}
