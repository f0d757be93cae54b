/*
 * Posts JSON either to a payment device or to a back-office URL and returns the reply. Device
 * posts build the URL from the connection type and method name. exchangeJsonWithDevice then adds
 * basic-auth and token headers and sends the body over the BtConnection handler for connection
 * type 2, with retries, or over plain HttpURLConnection otherwise. Back-office posts go through
 * postToUrl, which uses buildAuthHeaders, forces TLSv1.2 on HTTPS and parses the reply as a
 * JSONObject. readStream and basicAuthValue are shared helpers for decoding replies and building
 * the Authorization header.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class RunJsonRequest {

    private static final String LOG_TAG = "adyen-lib-" + RunJsonRequest.class.getSimpleName();

    /**
     * Passes 0 retries, so the call makes exactly one attempt.
     */
    public static Object postToDevice(String method, JSONObject jsonObject, DeviceInfo deviceInfo, Context ctx, boolean synchronous) throws Exception {
        return postToDeviceWithRetries(method, jsonObject, deviceInfo, ctx, synchronous, 0);
    }

    /**
     * Runs the post request to the terminal.
     * @param method Name of the method that will be called in the terminal
     * @param jsonObject JSON payload that will be send to the terminal
     * @param deviceInfo Information about the payment device
     * @param context Application context
     * @param synchronous If the operation is synchronous
     * @param retries The number of extra attempts if a Bluetooth post fails
     * @return String output of the JSON request
     * @throws Exception if the device is missing or the last attempt fails
     */
    public static Object postToDeviceWithRetries(String method, JSONObject jsonObject, DeviceInfo deviceInfo, Context context
            , boolean synchronous, int retries) throws Exception {

        // Without a device there is no URL to build, so this fails before any preference or
        // network access.
        if (deviceInfo == null) {
            throw new NoDefaultDeviceException();
        }

        DevicePreferences devicePreferences = new DevicePreferences(context);
        String username = null;
        String urlStr;

        // check if auth is needed.
        if (deviceInfo.requiresAuthentication()) {
            Preferences pref = new Preferences(context);
            username = pref.getUsername();
        }

        if (deviceInfo.getConnectionType() == 2) {
            devicePreferences.setDeviceAddress(deviceInfo.getAddress());
            urlStr = String.format("http://bluetooth-remote/json/%s/posreg/", "1");
        } else {
            urlStr = deviceInfo.getJsonUrl("1");
        }

        urlStr += method;
        Log.i(LOG_TAG, "exchanging " + method + " with device " + deviceInfo.toString());

        // No password is ever passed for device posts, so basic auth carries the username with an
        // empty password.
        return exchangeJsonWithDevice(urlStr, jsonObject, username, null, context, deviceInfo, synchronous, retries);
    }


    public static JSONObject postToBackOffice(String method, JSONObject jsonObject, Context context) throws Exception {

        return postToUrl(Constants.getBackOfficeUrl(), method, jsonObject, context);
    }

    /**
     * The URL is base + "/" + method, so a base without a trailing slash and the method "sync"
     * give "base/sync". Headers are built with synchronous false, so the token header is sent only
     * when both a username and a stored token exist.
     */
    public static JSONObject postToUrl(String baseUrl, String method, JSONObject jsonObject, Context ctx) throws Exception {
        OutputStream outputStream = null;
        InputStream inputStream = null;

        Preferences pref = new Preferences(ctx);
        String username = pref.getUsername();
        Map<String, String> authHeaders = buildAuthHeaders(username, null, ctx, false);

        String url = baseUrl + "/" + method;

        URL core = new URL(url);
        HttpURLConnection hcon = (HttpURLConnection) core.openConnection();

        // use TLS 1.2 for https connections
        if (hcon instanceof HttpsURLConnection) {
            HttpsURLConnection trustedHTTPSConnection = (HttpsURLConnection) hcon;
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
            trustedHTTPSConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
            Log.i(LOG_TAG, "HTTPS connection setup");
        }

        for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
            hcon.setRequestProperty(entry.getKey(), entry.getValue());
        }
        hcon.setRequestProperty("content-type", "application/json");
        hcon.setRequestMethod("POST");
        hcon.setDoInput(true);
        hcon.setDoOutput(true);
        hcon.setConnectTimeout(60000);
        hcon.setReadTimeout(60000);
        JSONObject jsonResult = null;
        try {
            outputStream = hcon.getOutputStream();
            byte[] mess = jsonObject.toString().getBytes();
            outputStream.write(mess);
            outputStream.flush();

            // Status 200 is parsed as JSON and 401 becomes NotAuthorizedException. Any other
            // status reads the error stream and parses that text as JSON too, so a non-JSON error
            // body throws a JSONException to the caller.
            if (hcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = hcon.getInputStream();
                String jsonData = readStream(inputStream);
                Log.i(LOG_TAG, String.format("JSON response from back office: %s", jsonData));
                jsonResult = new JSONObject(jsonData);
            } else if (hcon.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new NotAuthorizedException();
            } else {
                // read the error
                Log.i(LOG_TAG, "response code: " + hcon.getResponseCode());
                BufferedReader in = new BufferedReader(new InputStreamReader(hcon.getErrorStream()));
                String inputLine;
                String response = new String();

                while ((inputLine = in.readLine()) != null) {
                    Log.i(LOG_TAG, "response: " + inputLine);
                    response = response.concat(inputLine);
                }
                in.close();
                jsonResult = new JSONObject(response);
            }
        } finally {

            // Each close and the disconnect have their own try, so a failure closing one stream
            // does not skip the others, and such failures are only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                LogDiagnose.logException(LOG_TAG, "error closing output stream", e, false);
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                LogDiagnose.logException(LOG_TAG, "error closing input  stream", e, false);
            }

            try {
                hcon.disconnect();
            } catch (Exception e) {
                LogDiagnose.logException(LOG_TAG, "error disconnect connection", e, false);
            }

        }

        return jsonResult;
    }

    /**
     * Returns the raw reply text. On the connection type 2 path an exception is thrown only after
     * every attempt fails; on the HTTP path any failure, including an error status, is thrown at
     * once.
     */
    private static String exchangeJsonWithDevice(String url, JSONObject jsonObject, String username, String password, Context ctx, DeviceInfo deviceInfo
            , boolean synchronous, int retries) throws Exception {

        String responseString = null;
        Log.i(LOG_TAG, String.format("exchange started, using lib:%s", "1.18.3"));

        byte[] response = null;

        Map<String, String> additionalHeaders = new HashMap<String, String>();
        Preferences pref = new Preferences(ctx);
        String jaasToken = pref.getJaasToken();

        // The same header rules as buildAuthHeaders: a username with no token sends user:password,
        // and a username with a token sends user with an empty password plus the token header.
        if (!Text.isEmpty(username)) {
            Log.i(LOG_TAG, "we have a username");

            if (Text.isEmpty(jaasToken)) {
                Log.i(LOG_TAG, "we don't have a token");
                additionalHeaders.put("authorization", basicAuthValue(username, (password == null) ? "" : password));
            } else {
                Log.i(LOG_TAG, "we have a token for user '" + username + "'");
                additionalHeaders.put("authorization", basicAuthValue(username, ""));  // with a token no password is sent
                additionalHeaders.put("jaastoken", jaasToken);
            }
        } else {
            Log.i(LOG_TAG, "no username - no basic auth");
        }

        // When synchronous, the token header is set whether or not there is a username, replacing
        // any value set just above.
        if (synchronous) {
            additionalHeaders.put("jaastoken", jaasToken);
        }

        Log.i(LOG_TAG, String.format("url:[%s]", url));

        if (deviceInfo != null && deviceInfo.getConnectionType() == 2) {
            // Runs retries + 1 attempts: retries 2 gives attempts 1, 2 and 3. A success breaks out
            // at once, and only the last failure is rethrown.
            for (int runs = 0; runs <= retries; runs++) {
                Log.d(LOG_TAG, "Bluetooth connection post attempt: " + (runs + 1));
                try {
                    if (jsonObject != null) {
                        additionalHeaders.put("Content-Type", "application/json");
                        response = new UrlPostClient().post(BtConnection.getHandler(), url, additionalHeaders, jsonObject.toString().getBytes(), 60000);
                    } else {
                        // A null JSON payload is sent as an empty body without a Content-Type
                        // header.
                        response = new UrlPostClient().post(BtConnection.getHandler(), url, additionalHeaders, new byte[0], 60000);
                    }
                    responseString = new String(response, "UTF8");
                    Log.i(LOG_TAG, "MIURA JSON RESPONSE: " + responseString);

                    // If connection successful, don't retry
                    break;
                } catch (Exception e) {
                    if (runs == retries) {
                        LogDiagnose.logException(LOG_TAG, "FAILED - Maximum number of attempts has been reached. ", e, true);
                        throw e;
                    }
                    LogDiagnose.logException(LOG_TAG, "FAILED; attempt: " + (runs + 1), e, true);
                }
            }

        } else {
            // This path sends only the collected auth headers plus Content-Type, and uses the same
            // 60-second timeouts as the other path.
            HttpURLConnection hcon = (HttpURLConnection) new URL(url).openConnection();
            try {
                for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                    hcon.setRequestProperty(entry.getKey(), entry.getValue());
                }
                if (jsonObject != null) {
                    hcon.setRequestProperty("Content-Type", "application/json");
                }
                hcon.setRequestMethod("POST");
                hcon.setDoInput(true);
                hcon.setDoOutput(true);
                hcon.setConnectTimeout(60000);
                hcon.setReadTimeout(60000);
                OutputStream outputStream = hcon.getOutputStream();
                try {
                    outputStream.write((jsonObject != null) ? jsonObject.toString().getBytes() : new byte[0]);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                // The response code is not checked. For an error status
                // HttpURLConnection.getInputStream throws, so the failure reaches the caller with
                // no retry.
                responseString = readStream(hcon.getInputStream());
                Log.i(LOG_TAG, "JSON RESPONSE: " + responseString);
            } finally {
                hcon.disconnect();
            }
        }
        return responseString;
    }

    /**
     * With synchronous true the token header is always added, even without a username. postToUrl
     * passes false, so it gets the token only together with a username.
     */
    private static Map<String, String> buildAuthHeaders(String username, String password, Context ctx, boolean synchronous) {
        Map<String, String> additionalHeaders = new HashMap<String, String>();
        Preferences pref = new Preferences(ctx);
        String jaasToken = pref.getJaasToken();

        if (!Text.isEmpty(username)) {
            Log.i(LOG_TAG, "we have a username");

            if (Text.isEmpty(jaasToken)) {
                Log.i(LOG_TAG, "we dont have a token");
                additionalHeaders.put("authorization", basicAuthValue(username, (password == null) ? "" : password));
            } else {
                Log.i(LOG_TAG, "we have a token for user '" + username + "'");
                additionalHeaders.put("authorization", basicAuthValue(username, ""));  // with a token no password is sent
                additionalHeaders.put("jaastoken", jaasToken);
            }
        } else {
            Log.i(LOG_TAG, "no username - no basic auth");
        }

        if (synchronous) {
            additionalHeaders.put("jaastoken", jaasToken);
        }

        return additionalHeaders;
    }

    /**
     * NO_WRAP keeps the Base64 text on one line so it fits in a single header value. A null user
     * or pass becomes the text "null" through string concatenation.
     */
    protected static String basicAuthValue(String user, String pass) {
        return "Basic " + new String(Base64.encode((user + ":" + pass).getBytes(), Base64.NO_WRAP));
    }

    /**
     * Returns an empty string for a null stream. Otherwise it decodes the stream as UTF-8 in
     * 8192-char chunks until read returns -1, and closes the stream even if reading fails.
     */
    public static String readStream(InputStream stream) throws IOException {

        String result = "";

        if (stream != null) {
            final char[] buffer = new char[8192];
            final StringWriter out = new StringWriter();
            try {
                Reader in = new BufferedReader(
                        new InputStreamReader(stream, "UTF-8"));
                for (; ; ) {
                    int rsz = in.read(buffer);
                    if (rsz < 0)
                        break;
                    out.write(buffer, 0, rsz);
                }
            } finally {
                stream.close();
            }
            result = out.toString();

        }

        return result;
    }

}
