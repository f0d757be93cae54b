/*
 * Fetches a URL over HTTP with OkHttp and hands back the response only when its status is
 * successful; otherwise it throws an IOException. The URL overload builds a GET request and passes
 * it to the Request overload, which builds a new client on each call. DownloadTask runs that
 * blocking download on a background thread through AsyncTask and reads the body as a string. It
 * then reports to its Callback: onSuccess with the body, onError when the result is null, or
 * onCancelled.
 */
package com.fenvevo.merchant.Network;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {

	private NetworkUtils() {
		//not called
	}

	public static Response downloadFile(final String url)
			throws IOException {
		return downloadFile(new Request.Builder().get().url(url).build());
	}

	public static Response downloadFile(final Request request)
			throws IOException {

		String.format("Downloading data from %s", request.url().uri());

		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
		if (CoreState.isProxyMode()) {
			String proxyHostname = "";
			int proxyPort = Utils.asInt(
					StringUtils.getAltString(proxyHostname, "8888"));
			Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxyHostname, proxyPort));
			okHttpClientBuilder.proxy(proxy);
		}

		OkHttpClient client = okHttpClientBuilder.build();
		// execute() blocks the calling thread until the response headers arrive, so this must not
		// run on the main thread; DownloadTask is the path that moves it off.
		Response response = client.newCall(request).execute();

		// OkHttp counts only codes 200 to 299 as successful, so an HTTP error reaches callers
		// through the same IOException path as a network failure.
		if (!response.isSuccessful()) {
			throw new IOException("Unexpected code " + response);
		}

		return response;
	}

	public static class DownloadTask extends AsyncTask<String, Void, String> {
		Callback mCallback;

		public interface Callback {
			void onSuccess(String response);

			void onError();

			void onCancelled();
		}

		public DownloadTask(Callback callback) {
			mCallback = callback;
		}

		protected String doInBackground(String... params) {
			String responseBody = null;
			try {
				// Only the first URL is used; calling execute() with no arguments throws
				// ArrayIndexOutOfBoundsException here.
				final Response response = downloadFile(params[0]);
				if (response != null) {
					responseBody = response.body().string();
				}
			} catch (IOException e) {
				Log.e("Error during download: ", e);
			}

			// A null return, whether from an IOException or a missing response, is the signal that
			// onPostExecute turns into onError.
			return responseBody;
		}

		protected void onCancelled() {
			mCallback.onCancelled();
		}

		protected void onPostExecute(final String response) {
			if (response == null) {
				mCallback.onError();
			} else {
				mCallback.onSuccess(response);
			}
		}
	}
}
