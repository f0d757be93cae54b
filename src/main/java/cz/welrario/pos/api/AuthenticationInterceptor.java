/*
 * Puts a fixed Authorization header on every outgoing OkHttp request and gives interceptors value
 * equality on that header value. intercept rebuilds the request and passes it on down the chain,
 * while equals and hashCode both look only at the stored value.
 */
package cz.welrario.pos.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the given value as the Authorization header of every request. Two interceptors with the
 * same value are equal, so ServicePaymentGenerator adds each one only once.
 */
public class AuthenticationInterceptor implements Interceptor {

    /**
     * Must be non-null, because equals and hashCode dereference it without a check.
     */
    private final String authToken;

    public AuthenticationInterceptor(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces rather than appends, so a request that already carries an
        // Authorization value leaves with exactly one, this one.
        Request request = chain.request().newBuilder()
                .header("Authorization", authToken)
                .build();
        return chain.proceed(request);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuthenticationInterceptor && authToken.equals(((AuthenticationInterceptor) o).authToken);
    }

    @Override
    public int hashCode() {
        return authToken.hashCode();
    }
}
