package com.fenvevo.merchant.api;

import java.io.Serializable;
import java.util.Locale;

/**
 * There are two important parameters here:
 * <ul>
 * <li>The type of parameter (String, Double, Serializable, Boolean)
 * You should know the proper type to pass for each parameter.</li>
 * <li>The names associated with this parameter. The first one
 * is the canonical name (the one we will actually put into the bundle).
 * Additional names are accepted as alternatives.</li>
 * </ul>
 */
enum ApiParameter {
	AFFILIATE_KEY(String.class, "affiliate-key", "affiliateKey"),
	ACCESS_TOKEN(String.class, "access-token", "accessToken"),
	APP_ID(String.class, "app-id", "appId"),
	AMOUNT(Double.class, "amount", "productAmount", "productTotal"),
	CURRENCY(String.class, "currency"),
	TITLE(String.class, "title", "productTitle"),
	RECEIPT_EMAIL(String.class, "receipt-email", "receiptEmail", "receiptEmailAddress"),
	RECEIPT_PHONE(String.class, "receipt-mobilephone", "receiptSms", "receiptPhoneNumber"),
	ADDITIONAL_INFO(Serializable.class, "addition-info", "additionalInfo", "additionInfo"),
	CALLBACK_ACTIVITY(String.class, "callback-activity", "responseActivity"),
	CALLBACK_URI_SUCCESS(String.class, "callbacksuccess", "callbackSuccess"),
	CALLBACK_URI_FAILURE(String.class, "callbackfail", "callbackFail"),
	CALLBACK_URI(String.class, "callback"),
	FOREIGN_TRANSACTION_ID(String.class, "foreign-tx-id", "ForeignTransactionId"),
	SKIP_SUCCESS_SCREEN(Boolean.class, "skip-screen-success"),
	TIP_AMOUNT(Double.class, "tip-amount"),
	;
	private final Class<?> mType;
	private final String[] mNames;

	ApiParameter(Class<?> valueType, String... parameterNames) {
		mType = valueType;
		mNames = parameterNames;
	}

	final Class<?> getType() {
		return mType;
	}

	/**
	 * This name becomes the bundle key. Every constant needs at least one name, or this index
	 * throws.
	 */
	final String canonicalName() {
		return mNames[0]; // Canonical name is the first one in the list.
	}

	/**
	 * Case, hyphens, underscores and surrounding whitespace are ignored, so "Affiliate_Key",
	 * "affiliate-key" and "affiliateKey" all match AFFILIATE_KEY.
	 */
	final boolean nameMatches(String name) {
		boolean result = false;
		String normalize = normalise(name);
		for (String item : mNames) {
			if (normalise(item).equals(normalize)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static String normalise(String string) {
		// A fixed locale keeps lower-casing stable on devices with a locale such as Turkish, where
		// "I" would not become "i".
		final Locale locale = Locale.ENGLISH;
		return string.toLowerCase(locale).replaceAll("[-_]", "").trim();
	}
}
