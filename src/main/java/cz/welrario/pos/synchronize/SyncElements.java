/*
 * Fetches element pages and records in preferences whether the server sent an "elements" array. It
 * then upserts all of a page's elements in one transaction, after a single lookup of existing rows
 * by cloud id. Unlike the button and customer steps, it overrides neither start nor finished, so
 * no synced flag is reset and no absent rows are deleted. Progress is reported in the 10–30%
 * range. Exceptions raised after the progress step are not caught here; they reach
 * SyncBase.callApi, which reports syncException and sends no paging or finish signal for that
 * page.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.synchronize.converter.ElementsConverter;
import cz.welrario.pos.synchronize.repository.ElementsRepository;

import java.util.Map;

import retrofit2.Call;

public class SyncElements extends SyncData {

    private final ElementsRepository elementsRepository;
    private final ElementsConverter elementsConverter;

    public SyncElements(Context ctx) {
        super(ctx);
        this.elementsRepository = new ElementsRepository();
        this.elementsConverter = new ElementsConverter();
    }

    @Override
    public void init() {
        // Requests the current page; re-entered by paging and retries.
        Call<JsonObject> call = taskService.syncElements(authToken, deviceId, page, partialUpdate ? 1 : 0);
        syncBase.callApi(call);
    }

    @Override
    public void processData(JsonElement jsonElement) {
        try {
            JsonObject paginatorObj = jsonElement.getAsJsonObject().get("paginator").getAsJsonObject();
            // Values below 1 are clamped to 1 so the progress division never divides by zero.
            int totalPage = paginatorObj.get("total_page").getAsInt() > 0 ?
                    paginatorObj.get("total_page").getAsInt() : 1;
            int page = paginatorObj.get("page").getAsInt() > 0 ?
                    paginatorObj.get("page").getAsInt() : 1;

            // Integer arithmetic: page 1 of 2 gives 10 + 20/2 = 20%; page 2 of 2 gives 30%.
            onEventListner.updateStatus(context.getResources().getString(R.string.LoadingElements), (10 + (20 * page / totalPage)) + "%");
        } catch (RuntimeException e) {
            // A missing paginator throws a runtime exception and falls back to 10%; the rest of
            // the page is still processed.
            onEventListner.updateStatus(context.getResources().getString(R.string.LoadingElements), "10%");
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Rewritten on every page, so a later page without "elements" sets it back to false.
        editor.putBoolean("pref_use_elements", jsonElement.getAsJsonObject().has("elements"));
        editor.apply();

        if (jsonElement.getAsJsonObject().has("elements")) {
            JsonArray elementsJsonArray = jsonElement.getAsJsonObject().get("elements").getAsJsonArray();

            processElementsInBatch(elementsJsonArray);
        }

        // Empties ActiveAndroid's cache once per page.
        com.activeandroid.ActiveAndroid.clearCache();
    }

    /**
     * Zpracování všech elements v jedné dávce
     */
    private void processElementsInBatch(JsonArray elementsJsonArray) {
        // Vytažení všech cloud_ids pro efektivní dotaz
        java.util.List<Long> cloudIds = new java.util.ArrayList<>();
        for (JsonElement elementJson : elementsJsonArray) {
            JsonObject elementObj = elementJson.getAsJsonObject();
            // Stored as Long so the map lookup below matches by Long equality.
            cloudIds.add(elementObj.get("id").getAsLong());
        }

        // Vytažení všech existujících elements najednou
        Map<Long, Element> existingElements = elementsRepository.getElementsByCloudIds(cloudIds);

        // Provedení všech aktualizací a vložení v jedné transakci
        com.activeandroid.ActiveAndroid.runInTransaction("SYNC_ELEMENTS", () -> {
            // The whole page is written in one transaction named SYNC_ELEMENTS.
            for (JsonElement elementJson : elementsJsonArray) {
                JsonObject elementObj = elementJson.getAsJsonObject();
                Long cloudId = elementObj.get("id").getAsLong();

                Element element;
                // Known cloud ids update the existing row; unknown ones create a new Element.
                if (existingElements.containsKey(cloudId)) {
                    element = existingElements.get(cloudId);
                } else {
                    element = new Element();
                }

                elementsConverter.populateElement(element, elementObj);
                element.save();
            }
        });
    }
}
