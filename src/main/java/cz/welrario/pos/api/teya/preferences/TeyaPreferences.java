/*
 * Persists the OAuth token, the store and terminal ids and the environment in SharedPreferences,
 * using encrypted prefs where possible. The encrypted prefs are created once per process through
 * double-checked locking on a static volatile field, and every later instance shares them. On
 * first creation, data from the plain file is moved into the encrypted prefs. If creation fails,
 * that instance falls back to the plain file. saveToken records the save time, which
 * isTokenNearExpiry later compares against the token lifetime.
 */
package cz.welrario.pos.api.teya.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import cz.welrario.pos.api.teya.TeyaEnvironment;
import cz.welrario.pos.api.teya.dto.OAuthTokenResponse;

import io.sentry.Sentry;

import java.util.Map;

public class TeyaPreferences {
    private static final String PREF_NAME = "TeyaPayPreferences";
    private static final String PREF_NAME_ENC = "TeyaPayPreferencesEnc";

    private static final String PREF_TEYA_TOKEN_TYPE = "teya_token_type";
    private static final String PREF_TEYA_ACCESS_TOKEN = "teya_access_token";
    private static final String PREF_TEYA_REFRESH_TOKEN = "teya_refresh_token";
    private static final String PREF_TEYA_SCOPE = "teya_scope";
    private static final String PREF_TEYA_EXPIRES_IN = "teya_expires_in";
    private static final String PREF_TEYA_TIMESTAMP = "teya_timestamp";
    private static final String PREF_TEYA_STORE_ID = "teya_store_id";
    private static final String PREF_TEYA_TERMINAL_ID = "teya_terminal";
    private static final String PREF_TEYA_ENVIRONMENT = "teya_environment";

    /**
     * Volatile, so the unlocked read in the constructor sees a fully published object; it stays
     * null while encrypted creation keeps failing.
     */
    private static volatile SharedPreferences encryptedInstance;

    /**
     * Points either at the shared encrypted prefs or at the plain fallback file, chosen once in
     * the constructor.
     */
    private final SharedPreferences preferences;

    /**
     * Používá EncryptedSharedPreferences (AES-256 GCM, klíče v Android Keystore).
     * Pokud šifrovaný backend selže, fallback na plain SharedPreferences,
     * aby aplikace nezůstala bez přístupu k datům.
     * Při vytvoření šifrovaných prefs migruje data z plain do šifrovaných prefs.
     */
    public TeyaPreferences(Context context) {
        // The volatile field is copied to a local so the common path reads it only once.
        SharedPreferences localInstance = encryptedInstance;
        if (localInstance == null) {
            synchronized (TeyaPreferences.class) {
                // This re-check under the lock stops a second thread from creating and migrating
                // again after another thread already has.
                localInstance = encryptedInstance;
                if (localInstance == null) {
                    // The application context is used so the static instance does not hold on to a
                    // short-lived Activity context.
                    Context appContext = context.getApplicationContext();
                    try {
                        SharedPreferences encrypted = EncryptedSharedPreferences.create(
                                appContext,
                                PREF_NAME_ENC,
                                new MasterKey.Builder(appContext)
                                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                        .build(),
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                        // Migration runs before the instance is published, so other threads never
                        // see encrypted prefs that lack the old data.
                        migrateFromPlaintext(appContext, encrypted);
                        localInstance = encrypted;
                        encryptedInstance = encrypted;
                    } catch (Exception e) {
                        Sentry.captureException(e);
                        // The fallback is not stored in encryptedInstance, so each new
                        // TeyaPreferences retries the encrypted creation.
                        localInstance = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    }
                }
            }
        }
        preferences = localInstance;
    }

    /**
     * Pokud šifrované prefs ještě nemají access ani refresh token a plain prefs nejsou prázdné,
     * jednorázově do nich přesune data z plain prefs a plain prefs vymaže.
     */
    private static void migrateFromPlaintext(Context appContext, SharedPreferences encrypted) {
        SharedPreferences plain = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> all = plain.getAll();
        if (all.isEmpty()) {
            return;
        }
        // The encrypted prefs count as empty only when both tokens are missing; if either token
        // exists, nothing is copied and the plain file is left as it is.
        boolean encryptedEmpty = encrypted.getString(PREF_TEYA_ACCESS_TOKEN, null) == null
                && encrypted.getString(PREF_TEYA_REFRESH_TOKEN, null) == null;
        if (!encryptedEmpty) {
            return;
        }
        SharedPreferences.Editor editor = encrypted.edit();
        // Only String, Integer, Long and Boolean entries are copied; Float and string-set entries
        // are not carried over, although the plain file is still cleared.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            }
        }
        editor.apply();
        // Clearing the plain file makes this a one-time step, because the next call returns early
        // on all.isEmpty().
        plain.edit().clear().apply();
    }

    // Uložení tokenu
    public void saveToken(OAuthTokenResponse token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_TEYA_TOKEN_TYPE, token.getTokenType());
        editor.putString(PREF_TEYA_ACCESS_TOKEN, token.getAccessToken());
        editor.putString(PREF_TEYA_REFRESH_TOKEN, token.getRefreshToken());
        editor.putString(PREF_TEYA_SCOPE, token.getScope());
        // The code treats expiresIn as seconds, since isTokenNearExpiry multiplies it by 1000 to
        // add it to the millisecond timestamp.
        editor.putInt(PREF_TEYA_EXPIRES_IN, token.getExpiresIn());
        // The save time marks the start of the token lifetime used by isTokenNearExpiry.
        editor.putLong(PREF_TEYA_TIMESTAMP, System.currentTimeMillis());
        editor.apply();

    }

    // Načtení tokenu
    public OAuthTokenResponse getToken() {
        String tokenType = preferences.getString(PREF_TEYA_TOKEN_TYPE, null);

        String accessToken = preferences.getString(PREF_TEYA_ACCESS_TOKEN, null);
        String refreshToken = preferences.getString(PREF_TEYA_REFRESH_TOKEN, null);
        String scope = preferences.getString(PREF_TEYA_SCOPE, null);
        int expiresIn = preferences.getInt(PREF_TEYA_EXPIRES_IN, 0);
        long timestamp = preferences.getLong(PREF_TEYA_TIMESTAMP, 0);

        // The presence of the access token alone decides whether a token is returned; the other
        // fields may be null or 0.
        if (accessToken == null) {
            return null;
        }

        OAuthTokenResponse token = new OAuthTokenResponse();
        token.setTokenType(tokenType);
        token.setAccessToken(accessToken);
        token.setRefreshToken(refreshToken);
        token.setScope(scope);
        token.setExpiresIn(expiresIn);
        return token;
    }

    // Uložení ID obchodu
    public void saveStoreId(String storeId) {
        // apply writes to disk asynchronously, but getStoreId sees the new value immediately.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_TEYA_STORE_ID, storeId);
        editor.apply();
    }

    public String getStoreId()
    {
        // Returns null when no id was saved, or after clearToken has run.
        return preferences.getString(PREF_TEYA_STORE_ID, null);
    }

    // Uložení ID terminálu
    public void saveTerminalId(String terminalId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_TEYA_TERMINAL_ID, terminalId);
        editor.apply();
    }

    public String getTerminalId()
    {
        return preferences.getString(PREF_TEYA_TERMINAL_ID, null);
    }

    // Kontrola, jestli token expiruje
    public boolean isTokenNearExpiry(double threshold) {
        String accessToken = preferences.getString(PREF_TEYA_ACCESS_TOKEN, null);
        long timestamp = preferences.getLong(PREF_TEYA_TIMESTAMP, 0);
        int expiresIn = preferences.getInt(PREF_TEYA_EXPIRES_IN, 0);

        // A missing token, timestamp or lifetime counts as near expiry, so the method returns
        // true.
        if (accessToken == null || timestamp == 0 || expiresIn == 0) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        // For example, a timestamp of 1,000,000 ms, expiresIn 3600 and threshold 0.8 give
        // 1,000,000 + 2,880,000 = 3,880,000, so the method returns true once the current time
        // passes that value.
        long expirationTime = timestamp + (long)(expiresIn * 1000L * threshold);

        return currentTime > expirationTime;
    }

    // Smazání tokenu (při odhlášení)
    public void clearToken() {
        // Besides the token fields, this also removes the store id, terminal id and environment,
        // so the whole stored pairing is reset.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_TEYA_TOKEN_TYPE);
        editor.remove(PREF_TEYA_ACCESS_TOKEN);
        editor.remove(PREF_TEYA_REFRESH_TOKEN);
        editor.remove(PREF_TEYA_SCOPE);
        editor.remove(PREF_TEYA_EXPIRES_IN);
        editor.remove(PREF_TEYA_TIMESTAMP);
        editor.remove(PREF_TEYA_STORE_ID);
        editor.remove(PREF_TEYA_TERMINAL_ID);
        editor.remove(PREF_TEYA_ENVIRONMENT);
        editor.apply();
    }

    public TeyaEnvironment getEnvironment(){
        return TeyaEnvironment.PRODUCTION;
    }

    public void setEnvironment(TeyaEnvironment environment){
        // The environment is stored as the enum constant's name string.
        preferences.edit()
                .putString(PREF_TEYA_ENVIRONMENT, environment.name())
                .apply();
    }
}
