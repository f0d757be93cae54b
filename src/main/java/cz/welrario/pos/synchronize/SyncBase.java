/*
 * Runs one Retrofit call synchronously on the caller's thread and turns its outcome into callbacks
 * on the registered listener. A non-2xx status leads to the unauthorized or unexpected-code
 * callback. A body whose "err" is not 0 has its "msg" passed on. Otherwise "data" is handed to
 * processData, followed by either hasNextPage or finished, depending on the "paginator" inside the
 * data. setOnEventListner must be called before callApi, because every path dereferences the
 * listener.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Volá synchronizační API a předává výsledky posluchači
 */
public class SyncBase {

	protected Context context = null;

	protected SyncInterface onEventListner;

	public interface SyncInterface {

		void restApiMessage(String message);

		void finished();

		void hasNextPage();

		void restApiUnauthorized();

		void internetException(NetworkOnMainThreadException e);

		void restApiUnexpected(int code);

		void restartDb();

		void syncException(Exception e);

		void processData(JsonElement jsonElement);

	}

	public SyncBase(Context ctx) {
		context = ctx;
	}

	public void setOnEventListner(SyncInterface listener) {
		onEventListner = listener;
	}

	/**
	 * Blocks until the HTTP exchange completes. Called on the main thread, Android throws
	 * NetworkOnMainThreadException, which is routed to internetException below.
	 */
	public void callApi(Call<JsonObject> jsonObjectCall) {

		Response<JsonObject> response;
		try {
			response = jsonObjectCall.execute();
			if (!response.isSuccessful()) {
				// 401 gets its own callback so the listener can stop on bad credentials; every
				// other failing status is passed on with its code.
				if(response.code() == 401) {
					onEventListner.restApiUnauthorized();
				} else {
					onEventListner.restApiUnexpected(response.code());
				}
				return;
			}
			
			JsonObject jsonObject = response.body();
			if (jsonObject == null) {
				onEventListner.restApiMessage("Response body is null");
				return;
			}
			// A missing "err" or "msg" field makes get return null, and the resulting exception
			// lands in the generic catch as syncException.
			if (jsonObject.get("err").getAsInt() != 0) {
				onEventListner.restApiMessage(jsonObject.get("msg").getAsString());
			} else {
				JsonElement jsonElement = jsonObject.get("data");
				// Data is stored before the paging decision, so each page is processed before the
				// next request is made. If processData throws, the catch below runs and neither
				// hasNextPage nor finished is called.
				onEventListner.processData(jsonElement);

				if (jsonElement != null && jsonElement.getAsJsonObject().has("paginator")) {
					JsonObject paginator = jsonElement.getAsJsonObject().get("paginator").getAsJsonObject();
					int totalPage = paginator.get("total_page").getAsInt();
					int page = paginator.get("page").getAsInt();
					// Example: page 2 of total_page 5 signals hasNextPage and returns early; page
					// 5 of 5 falls through to finished.
					if (totalPage > page) {
						onEventListner.hasNextPage();
						return;
					}
				}
				onEventListner.finished();
			}
		} catch (IOException e) {
			// I/O failures become a message, which SyncData treats as retriable.
			onEventListner.restApiMessage(e.getMessage());
		} catch (NetworkOnMainThreadException e) {
			onEventListner.internetException(e);
		} catch (Exception e) {
			// Catches anything else, including parsing errors from a malformed envelope and
			// exceptions thrown by processData.
			onEventListner.syncException(e);
		}
	}
}
