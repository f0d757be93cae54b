/*
 * Sends JSON-RPC calls as HTTP POSTs with OkHttp and returns the parsed JSON response object. The
 * constructor derives one base client, optionally behind an HTTP proxy. Each doJSONRequest call
 * derives a per-call client whose read timeout depends on the backend and the target, adds fixed
 * and per-order headers, times the call for the injected tracker, and checks the payload with
 * resultIsValidJSON. Every failure leaves as a JsonRpcException, with certificate, I/O and
 * maintenance cases marked differently.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP specific implementation of doJsonRequest.
 */

public class JsonRpcHttpClient extends JsonRpcClient {
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10000;

    /**
     * Declaring UTF-8 here makes RequestBody.create encode the request string as UTF-8.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse(CONTENT_TYPE_JSON + "; charset=utf-8");

    /**
     * Computed once when the class loads: a prefix chosen by CoreState.isSDK(), then a fixed
     * client version, then the device's Android release.
     */
    private static final String USER_AGENT_NAME =
            (CoreState.isSDK() ? "sumupsdk" : "sumup") + "/2.4.1 android/" + Build.VERSION.RELEASE;

    /**
     * Set by the member injector after construction, so it must not be used inside the
     * constructor.
     */
    @Inject
    EventTracker mTracker;

    private final OkHttpClient mHttpClient;

    @Inject
    public JsonRpcHttpClient(OkHttpClient httpClient) {
        // Working on a builder copy leaves the injected client itself unchanged.
        final OkHttpClient.Builder builder = httpClient.newBuilder();

        // set proxy
        if (CoreState.isProxyMode()) {

            // In proxy mode the proxy port is whatever Utils.asInt makes of the string that
            // StringUtils.getAltString returns.
            final String proxyhost = StringUtils.getAltString("", "8888");
            final int proxyport = Utils.asInt(proxyhost);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", proxyport));
            builder.proxy(proxy);

        }

        mHttpClient = builder.build();
    }

    /**
     * Posts jsonRequestData to apiUrl + target and returns the parsed response object, or throws
     * JsonRpcException for maintenance, certificate, I/O, unparsable or invalid results.
     */
    @Override
    protected JSONObject doJSONRequest(final JSONObject jsonRequestData,
                                       final String target,
                                       final String method,
                                       final String apiUrl) throws JsonRpcException {

        // A per-call builder keeps the timeout chosen below from leaking into mHttpClient; OkHttp
        // clients derived with newBuilder share the connection pool.
        final OkHttpClient.Builder builder = mHttpClient
                .newBuilder();

        // The URL is a plain concatenation with no separator added between apiUrl and target.
        Request.Builder requestBuilder = new Request.Builder()
                .url(apiUrl + target).addHeader("Content-Type", CONTENT_TYPE_JSON)
                .addHeader("Accept", CONTENT_TYPE_JSON).addHeader("User-Agent", USER_AGENT_NAME)
                .addHeader("Accept-Language", Locale.getDefault().toString());

        // add the transaction id header if one is set
        String clientUniqueTransactionId = OrderModel.Instance().getClientUniqueTransactionId();

        // TextUtils.isEmpty also covers null, so the header is sent only when the order holds a
        // non-empty id.
        if (!TextUtils.isEmpty(clientUniqueTransactionId)) {
            requestBuilder = requestBuilder.addHeader("X-Transaction-Id", clientUniqueTransactionId);
        }

        // read timeout depends on the backend and the endpoint
        if (apiUrl.contains(CoreState.getApiTransactionGatewayUrl())) {
            // The gateway check comes first, so a gateway URL gets 300 s even for auth; otherwise
            // payment or checkout get 160 s, auth 20 s, and everything else the 10000 ms default.
            builder.readTimeout(300L, TimeUnit.SECONDS);
        } else if (target.equals("payment") || method.equals("checkout")) {
            builder.readTimeout(160L, TimeUnit.SECONDS);
        } else if (target.equals("auth")) {
            builder.readTimeout(20L, TimeUnit.SECONDS);
        } else {
            builder.readTimeout(TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT, TimeUnit.MILLISECONDS);
        }

        final OkHttpClient client = builder.build();

        final String jsonString = jsonRequestData.toString();
        requestBuilder = requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, jsonString));

        final Request req = requestBuilder.build();
        try {
            URI uri = req.url().uri();
            // elapsedRealtime is monotonic, so the measured duration is unaffected by wall-clock
            // changes.
            long start = SystemClock.elapsedRealtime();

            String.format("Sending request of size %d bytes to URL: %s with method: %s",
                    req.body().contentLength(),
                    uri,
                    method);

            // execute blocks the calling thread until the response headers arrive or the call
            // fails.
            Response response = client.newCall(req).execute();

            long diff = SystemClock.elapsedRealtime() - start;
            String.format("Received result of size %d bytes in %d ms", response.body().contentLength(), diff);

            // Timing is reported only when the host yields a backend label.
            final String path = getBackendFromUri(uri);
            if (path != null) {
                mTracker.networkTiming(diff, "rpc", path, method);
            }

            // Status 515 is turned into a coded exception before the body is read; any other
            // status code goes on to JSON parsing.
            if (response.code() == 515) {
                JsonRpcException jsonRpcException = new JsonRpcException("Server Maintenance");
                jsonRpcException.setErrorCode(515);

                throw jsonRpcException;
            }

            String dataString = response.body().string();

            // A body that is not a JSON object throws JSONException, which the generic catch below
            // wraps as an unexpected response.
            final JSONObject result = new JSONObject(dataString);

            // check whether the response result is complete and valid
            if (result.has("result") && !resultIsValidJSON(result)) {
                // Only responses that carry a result key are validated, so an error-only response
                // is returned as it is.
                new StringBuilder().append("Result is broken: ").append(result);
                throw new JsonRpcException(Utils.getString(R.string.error_unexpected_response));
            }

            return result;

        } catch (IOException e) {
            //check if the IO Exception is related with the SSL certificate then the app is outdated.
            if (e.getCause() instanceof CertificateException) {
                // A certificate failure gets error code 8 and the outdated-app message instead of
                // the generic I/O error.
                Log.e("Certificate exception!", e);
                JsonRpcException jsonRpcException = new JsonRpcException(Utils.getString(R.string.app_outdated), e);
                jsonRpcException.setErrorCode(8);
                throw jsonRpcException;
            }
            final JsonRpcException jsonRpcException = new JsonRpcException(Utils.getString(R.string.error_io), e);
            // The flag lets callers tell transport failures apart from server or parsing errors.
            jsonRpcException.setIOException(true);
            throw jsonRpcException;
        } catch (Exception e) {
            // JsonRpcExceptions thrown inside the try (maintenance, broken result) land here and
            // are rethrown unchanged; anything else, such as JSONException, is wrapped.
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException) e;
            }

            throw new JsonRpcException(Utils.getString(R.string.error_unexpected_response), e);
        }
    }

    /**
     * Checks if the "result" entry is a JSON object, a JSON array, the string "ok" or a boolean
     * @param result the JSON response holding the "result" entry
     * @return Return true if the result is valid
     */
    static protected boolean resultIsValidJSON(JSONObject result) {
        // The string form of result is tried as a JSON object, then as an array, then compared
        // with "ok" ignoring case, and only then looked up as a boolean, where a
        // ClassCastException counts as not boolean; for example "OK" is accepted at the third
        // step.
        String resultStr = jsonUtil.getString(result, "result");

        try {
            new JSONObject(resultStr);
        } catch (JSONException e1) {
            try {
                new JSONArray(resultStr);
            } catch (JSONException e2) {
                if (!resultStr.equalsIgnoreCase("ok")) {
                    // case of boolean result
                    try {
                        if (jsonUtil.getBool(result, "result", null) != null) {
                            return true;
                        }
                    } catch (ClassCastException e) {
                        // do nothing
                    }
                    return false;
                }
            }


        }

        // Reached when either parse succeeds or the string equals "ok".
        return true;
    }

    /**
     * parse and return the backend part of the url (the first label of the host)
     *
     * @param uri the Uri with the url
     * @return the backend part of the url. If not possible returns null
     */
    static private String getBackendFromUri(URI uri) {
        if (uri != null) {
            String host = uri.getHost();
            String[] split = host.split("\\.");

            if (split.length >= 2) {
                if (!TextUtils.isDigitsOnly(split[0])) {
                    return split[0].toLowerCase(Locale.ENGLISH);
                }
            }

        }

        return null;
    }

}
