/*
 * Turns the parameters of an incoming API call into a Bundle keyed by canonical ApiParameter
 * names, and checks the callback targets. getParametersFromIntent takes the raw parameters either
 * from the intent extras or from the query string of the data URI, depending on the response type.
 * getNormalisedParameters then matches each key to a parameter through nameMatches and stores the
 * converted value through putParameter, according to the parameter's declared type. The validity
 * checks ask the package manager whether any activity resolves the callback, and reportApiVersion
 * records which URI form launched the call.
 */
package com.fenvevo.merchant.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;

public class ApiUtils {

	static void putParameter(Bundle result, ApiParameter parameter, Object value) {
		final Class<?> type = parameter.getType();
		if (type == String.class) {
			final String string = Utils.getString(value);
			// A value that does not convert to a string is left out instead of being stored as
			// null.
			if (string != null) {
				result.putString(parameter.canonicalName(), string);
			}
		} else if (type == Double.class) {
			final double number = Utils.getDouble(value);
			// A NaN result is left out of the bundle, so a missing amount stays absent instead of
			// becoming a number.
			if (!Double.isNaN(number)) {
				result.putDouble(parameter.canonicalName(), number);
			}
		} else if (type == Serializable.class) {
			// A value that is not Serializable throws ClassCastException here.
			result.putSerializable(parameter.canonicalName(), (Serializable) value);
		} else if (type == Boolean.class) {
			result.putBoolean(parameter.canonicalName(), Utils.getBoolean(value));
		}
	}

	static Bundle getNormalisedParameters(Bundle parameters) {
		final Bundle result = new Bundle();
		if (parameters == null) {
			throw new IllegalArgumentException("No parameters passed");
		}

		// For each parameter, the first key with a non-null value that matches wins, and unmatched
		// keys are dropped. For example, "receipt_email" normalises to "receiptemail", matches
		// "receiptEmail" and is stored as "receipt-email". If both "amount" and "productTotal" are
		// present, the one the key set yields first is used.
		for (ApiParameter parameter : ApiParameter.values()) {
			for (String key : parameters.keySet()) {
				final Object value = parameters.get(key);
				if (value == null) {
					continue;
				}
				if (parameter.nameMatches(key)) {
					putParameter(result, parameter, value);
					break;
				}
			}
		}
		return result;
	}

	static Bundle getParametersFromIntent(Intent intent, String responseType) {
		Bundle parameters = null;
		// An unknown response type returns null, which getNormalisedParameters rejects; a null
		// responseType throws NullPointerException in the switch.
		switch (responseType) {
			case "activity_for_result":
			case "callback_activity":
				parameters = intent.getExtras();
				break;
			case "callback_url":
				parameters = new Bundle();
				for (String name : Utils.getUriQueryParameterNames(intent.getData())) {
					parameters.putString(name, intent.getData().getQueryParameter(name));
				}
				break;
		}
		return parameters;
	}

	static boolean isCallbackActivityValid(Context context, String activityAction) {
		boolean result = false;
		if (activityAction != null) {
			final Intent intent = new Intent(activityAction);
			// resolveActivity returns null when no installed activity handles the intent.
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				result = true;
			}
		}
		return result;
	}

	static boolean isCallbackURLValid(Context context, String callbackURI) {
		boolean result = false;
		if (!TextUtils.isEmpty(callbackURI)) {
			final Intent resolvedActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackURI));
			if (resolvedActivity.resolveActivity(context.getPackageManager()) != null) {
				result = true;
			}
		}
		return result;
	}

	static void reportApiVersion(EventTracker eventTracker, Uri uri, String packageName) {
		// Record the version of the API we will be using.
		if (uri.toString().startsWith("sumupmerchant://pay/1.0")) {
			sendApiVersionEvent(eventTracker, packageName + "-1.0");
		} else if (uri.toString().startsWith("sumup://") || uri.toString().startsWith("https://")) {
			sendApiVersionEvent(eventTracker, packageName + "-old");
		} else {
			Log.e("Unknown API version in " + uri);
		}
	}

	private static void sendApiVersionEvent(EventTracker eventTracker, String id) {
		eventTracker.event("affiliate", "api_version", id);
	}

}
