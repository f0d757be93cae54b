package com.fenvevo.merchant.util;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.Locale;

public class LocaleUtils {
    private LocaleUtils() {}

    /**
     * Append the url with a locale and a language parameter, e.g.
     * https://host.example?locale=en_GB&amp;lang=en
     *
     * @param url the url to be appended
     * @return a uri with the language and locale parameters appended
     */
    public static Uri appendUrlWithLanguageAndLocaleParameters(@NonNull String url) {
        // Existing query parameters are kept. The new ones follow them in this order and are
        // encoded by the builder.
        Uri uri = appendUriWithLocaleParameter(url);
        uri = uri.buildUpon()
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build();
        return uri;
    }

    /**
     * Append the url with a locale parameter e.g. locale=en_GB
     *
     * @param url the url to be appended
     * @return a uri with the locale parameter appended
     */
    public static Uri appendUriWithLocaleParameter(@NonNull String url) {
        // Uses the full Locale.toString(), so a variant, if any, is included as well.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("locale", Locale.getDefault().toString())
                .build();
    }

    /**
     * Append the url with a locale and country parameters,
     * the locale will be transformed to dash format, e.g. locale=en-GB
     * and the country is the business country code of the user.
     *
     * @param url the url to be appended
     * @return a uri with the locale and country parameters appended
     */
    public static Uri appendUriWithDashedLocaleAndCountryParameters(@NonNull String url) {
        Uri uri = appendUriWithDashedLocaleParameter(url);
        uri = uri.buildUpon()
                .appendQueryParameter(
                        "country",
                        CoreState.Instance().get(UserModel.class).getBusinessCountryCode()
                ).build();
        return uri;
    }

    /**
     * The default toString() for locales provided by Android
     * does not fit inside a url. So we replace the underscore with a dash, ex. <pre>pt_BR</pre> is
     * changed to <pre>pt-BR</pre>.
     *
     * @param url the url to be appended
     * @return the uri with the dashed locale parameter appended
     */
    private static Uri appendUriWithDashedLocaleParameter(@NonNull String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("locale", getDashedLocale())
                .build();
    }

    /**
     * The default toString() for locales provided by Android
     * does not fit inside a url. So we replace the underscore with a dash, ex. <pre>pt_BR</pre> is
     * changed to <pre>pt-BR</pre>.
     *
     * @return the locale in a dashed format
     */
    public static String getDashedLocale() {
        // Only the first underscore is replaced, so a locale with a variant such as "en_US_POSIX"
        // becomes "en-US_POSIX".
        return Locale.getDefault().toString().replaceFirst("_", "-");
    }

    /**
     * Use this method when you want the dashed locale and you don't care about the exact case,
     * unlike getDashedLocale(), this method will convert the locale to lowercase.
     *
     * @return the locale converted to lowercase
     */
    public static String getLowerCaseLocale() {
        // For example, "pt_BR" becomes "pt-br". Lowercasing uses the default locale's case rules.
        return getDashedLocale().toLowerCase();
    }
}
