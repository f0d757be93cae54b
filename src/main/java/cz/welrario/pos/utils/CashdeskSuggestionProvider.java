/*
 * Stores recent search queries for suggestions. AUTHORITY must match the provider's manifest
 * authority, and MODE records only the queries.
 */
package cz.welrario.pos.utils;

import android.content.SearchRecentSuggestionsProvider;

public class CashdeskSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "cz.welrario.pos.utils.CashdeskSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public CashdeskSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
