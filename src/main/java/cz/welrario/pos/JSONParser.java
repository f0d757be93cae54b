/*
 * Performs a blocking HTTP call with OkHttp and turns the response body into an org.json object.
 * Callers give a URL, a method name and name/value pairs, and get back either the parsed object or
 * null. One static client serves every instance, so its connection pool and threads are reused
 * across calls.
 */
package cz.welrario.pos;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends parameters to a URL and reads the JSON object it answers. It blocks, so it is called from
 * a background thread.
 */
public class JSONParser {

    /**
     * Shared by all instances so connections are pooled instead of opened anew for each parser.
     */
    protected static final OkHttpClient client = new OkHttpClient();

    /**
     * "POST" sends the parameters as a form body, any other method sends a GET with them in the
     * query. Returns null when the request fails or the answer is no JSON object.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        Request.Builder request = new Request.Builder();
        try {
            // The match is exact and case-sensitive, so "post" in lower case takes the GET branch.
            if ("POST".equals(method)) {
                FormBody.Builder body = new FormBody.Builder();
                for (NameValuePair param : params) {
                    body.add(param.getName(), param.getValue());
                }
                request.url(url).post(body.build());
            } else {
                // The parameters are added to any query the URL already has, and the builder
                // percent-encodes them.
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                for (NameValuePair param : params) {
                    query.addQueryParameter(param.getName(), param.getValue());
                }
                request.url(query.build());
            }

            Response response = client.newCall(request.build()).execute();
            try {
                // The whole body is read into a string before parsing; a JSON array or an HTML
                // answer ends in JSONException and so in null. The HTTP status is not looked at,
                // so an error answer whose body is a JSON object comes back like any other.
                return new JSONObject(response.body().string());
            } finally {
                // Closing in finally releases the connection even when parsing throws.
                response.close();
            }
        } catch (IOException | JSONException e) {
            Log.e("JSONParser", url + " " + e.toString());
            return null;
        }
    }
}
