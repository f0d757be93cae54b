package cz.welrario.pos.api.teya;

import android.content.Context;
import android.util.Base64;

import cz.welrario.pos.api.teya.dto.OAuthTokenResponse;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;

import io.sentry.Sentry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Authenticator;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * OkHttp Authenticator pro Teya: při HTTP 401 obnoví access token pomocí uloženého refresh tokenu
 * a zopakuje požadavek s novým tokenem.
 * <p>
 * Obnova je serializována zámkem, takže při více souběžných 401 proběhne refresh jen jednou.
 * <p>
 * Rozlišení selhání: trvalé (server refresh odmítl → nutné znovu napárovat) vs.
 * přechodné (síť, parsování — párování se NEMAŽE). {@link OnAuthFailure} se volá jen při trvalém.
 */
public class TeyaAuthenticator implements Authenticator {

    /** Volá se, když se access token nepodaří obnovit a je nutné znovu napárovat. */
    public interface OnAuthFailure {
        /**
         * Not called for network or parsing errors; those keep the pairing.
         */
        void onRefreshFailed();
    }

    /** Serializuje obnovu tokenu mezi souběžnými požadavky i proaktivním refreshem. */
    private static final Object REFRESH_LOCK = new Object();

    private final Context context;
    /**
     * May be null; fail() then does nothing.
     */
    private final OnAuthFailure onAuthFailure;

    public TeyaAuthenticator(Context context, OnAuthFailure onAuthFailure) {
        // Keeps the application context, so a long-lived HTTP client holding this authenticator
        // does not pin an Activity.
        this.context = context.getApplicationContext();
        this.onAuthFailure = onAuthFailure;
    }

    /**
     * Výsledek pokusu o refresh: nový access token, nebo selhání trvalé / přechodné.
     */
    private static final class RefreshResult {
        /** Nový access token, nebo null při neúspěchu. */
        final String accessToken;
        /** true = server refresh odmítl → nutné znovu napárovat. */
        final boolean permanent;

        private RefreshResult(String accessToken, boolean permanent) {
            this.accessToken = accessToken;
            this.permanent = permanent;
        }

        static RefreshResult success(String token) {
            return new RefreshResult(token, false);
        }

        /** Server odmítl — nutné znovu napárovat. */
        static RefreshResult permanentFailure() {
            return new RefreshResult(null, true);
        }

        /** Přechodná chyba — párování zůstává. */
        static RefreshResult transientFailure() {
            return new RefreshResult(null, false);
        }
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Obnovený token už jednou selhal — neopakovat donekonečna.
        if (responseCount(response) >= 2) {
            // Treated as a permanent failure, so the pairing is dropped through the callback.
            fail();
            return null;
        }

        // The token the failed request carried. It is compared below with the stored token to
        // detect a refresh made by another thread.
        String failedToken = bearerToken(response.request());

        synchronized (REFRESH_LOCK) {
            // Preferences are read inside the lock, so a token saved by the previous lock holder
            // is seen.
            TeyaPreferences prefs = new TeyaPreferences(context);
            OAuthTokenResponse current = prefs.getToken();
            // Without a stored refresh token nothing can be refreshed, so this counts as
            // permanent.
            if (current == null || current.getRefreshToken() == null) {
                fail();
                return null;
            }

            // 1) Jiné vlákno token mezitím obnovilo — použijeme ho bez dalšího refreshe.
            String accessToken = current.getAccessToken();
            // If the failed request had no bearer token, failedToken is null and a refresh is
            // always attempted.
            if (accessToken != null && failedToken != null && !accessToken.equals(failedToken)) {
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + accessToken)
                        .build();
            }

            // 2) Obnova přes refresh token; běží synchronně pod zámkem.
            RefreshResult refreshResult = refreshSync(prefs, current.getRefreshToken(), accessToken);
            if (refreshResult.accessToken == null) {
                // Odpojit jen při explicitním odmítnutí serverem; přechodná chyba párování zachová.
                if (refreshResult.permanent) {
                    fail();
                }
                // Returning null makes OkHttp hand the 401 back to the caller.
                return null;
            }
            // The retry keeps the method, URL and body; only Authorization is replaced.
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + refreshResult.accessToken)
                    .build();
        }
    }

    /**
     * Synchronní refresh. Když server refresh odmítne, použije se token, který mezitím uložilo
     * jiné vlákno (liší-li se od předchozího); jinak jde o trvalé selhání. Síťová chyba nebo
     * chyba parsování vrací {@link RefreshResult#transientFailure()}.
     */
    private RefreshResult refreshSync(TeyaPreferences prefs, String refreshToken, String previousAccessToken) {
        try {
            OAuthTokenResponse fresh = postRefreshGrant(prefs, refreshToken);
            if (fresh != null) {
                // Saved before returning, so threads waiting on the lock pick it up through the
                // step-1 check.
                prefs.saveToken(fresh);
                return RefreshResult.success(fresh.getAccessToken());
            }
            // Server odmítl — token mohlo mezitím obnovit jiné vlákno.
            OAuthTokenResponse latest = prefs.getToken();
            String latestAccess = latest != null ? latest.getAccessToken() : null;
            // Only a token that differs from the one held on entry counts; the same token would
            // fail again.
            if (latestAccess != null && !latestAccess.equals(previousAccessToken)) {
                return RefreshResult.success(latestAccess);
            }
            // Server explicitně odmítl a nový token není → nutné znovu napárovat.
            return RefreshResult.permanentFailure();
        } catch (IOException | RuntimeException e) {
            // Síť / chyba parsování — párování se nemaže.
            Sentry.captureException(e);
            // Transient: no callback, and the 401 goes back to the caller while the stored pairing
            // stays.
            return RefreshResult.transientFailure();
        }
    }

    /**
     * Refresh access tokenu na pozadí pod stejným zámkem jako reaktivní cesta v {@link #authenticate}.
     * Při odmítnutí serverem se párování nemaže, jen se zaznamená do Sentry.
     */
    public void refreshProactively() {
        // Runs on its own thread because postRefreshGrant executes the request synchronously and
        // blocks.
        new Thread(() -> {
            try {
                // Uses the same lock as authenticate, so a proactive refresh and a reactive one
                // never post the same refresh token at once.
                synchronized (REFRESH_LOCK) {
                    TeyaPreferences prefs = new TeyaPreferences(context);
                    OAuthTokenResponse current = prefs.getToken();
                    if (current == null || current.getRefreshToken() == null) return;
                    OAuthTokenResponse fresh = postRefreshGrant(prefs, current.getRefreshToken());
                    if (fresh != null) {
                        prefs.saveToken(fresh);
                    } else {
                        // Unlike authenticate, a rejection here never calls onAuthFailure.
                        Sentry.captureMessage("Teya proaktivni refresh: server odmitl refresh (non-success), parovani se nemaze");
                    }
                }
            } catch (Throwable t) {
                // Catches Throwable so that no error escapes this thread; it is only reported to
                // Sentry.
                Sentry.captureException(t);
            }
        }, "TeyaProactiveRefresh").start();
    }

    /**
     * Pošle refresh_token grant; vrátí nový token, nebo null, když server odmítl.
     */
    private OAuthTokenResponse postRefreshGrant(TeyaPreferences prefs, String refreshToken) throws IOException {
        TeyaEnvironment env = prefs.getEnvironment();

        // Samostatný klient bez authenticatoru.
        OkHttpClient plainClient = new OkHttpClient.Builder().build();
        // Built for each call against verificationUrl, the OAuth host, not apiUrl.
        Retrofit r = new Retrofit.Builder()
                .baseUrl(env.verificationUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(plainClient)
                .build();

        // NO_WRAP keeps the Base64 on one line, because a line break would corrupt the header. For
        // example, id "a" and secret "b" give "a:b", which encodes to "YTpi".
        String basicAuth = "Basic " + Base64.encodeToString(
                (env.clientId + ":" + env.clientSecret).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP
        );
        RequestBody body = new FormBody.Builder()
                .add("refresh_token", refreshToken)
                .add("grant_type", "refresh_token")
                .build();

        retrofit2.Response<OAuthTokenResponse> resp = r.create(TeyaApi.class).refreshToken(basicAuth, body).execute();
        // A 2xx response without an access token is treated as a rejection, which authenticate
        // turns into a permanent failure.
        if (resp.isSuccessful() && resp.body() != null && resp.body().getAccessToken() != null) {
            return resp.body();
        }
        if (resp.code() >= 500 || resp.code() == 429) {
            throw new IOException("Teya refresh: HTTP " + resp.code());
        }
        return null;
    }

    private void fail() {
        if (onAuthFailure != null) onAuthFailure.onRefreshFailed();
    }

    private String bearerToken(Request request) {
        String auth = request.header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ", so "Bearer abc" yields "abc". The prefix check is
            // case-sensitive, so "bearer abc" yields null.
            return auth.substring(7);
        }
        return null;
    }

    private int responseCount(Response response) {
        // Starts at 1 for this response. A 401 on the first retry has one prior response, so the
        // count is 2.
        int count = 1;
        for (Response r = response.priorResponse(); r != null; r = r.priorResponse()) {
            count++;
        }
        return count;
    }
}
