/*
 * Downloads items page by page and writes them into the local Items table. On a full sync, start
 * first deactivates all items. Each page's processData reports progress between 30 and 40 percent,
 * cuts the items array into batches of 100, loads a batch's existing rows with one query and saves
 * the batch in one transaction. finished then deletes rows left with synced 0, but only on a full
 * sync where no page raised an error. pageFailed carries that outcome from processData to finished
 * and is reset in start.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.synchronize.converter.ItemsConverter;
import cz.welrario.pos.synchronize.repository.ItemsRepository;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

/**
 * Synchronizes products/items from cloud in batches
 */
public class SyncItems extends SyncData {

    private static final String TAG = "SyncItems";
    private static final int BATCH_SIZE = 100;
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger processedItems = new AtomicInteger(0);
    /**
     * Set by any exception in processData and reset in start. Once true for a run it stays true,
     * so finished keeps every unsynced row.
     */
    private volatile boolean pageFailed = false;

    private final ItemsRepository itemsRepository = new ItemsRepository();
    private final ItemsConverter itemsConverter = new ItemsConverter();

    public SyncItems(Context context) {
        super(context);
    }

    @Override
    public void init() {
        // Request with partial_update parameter
        Call<JsonObject> call = taskService.syncItems(authToken, deviceId, page, partialUpdate ? 1 : 0);
        try {
            syncBase.callApi(call);
        } catch (NetworkOnMainThreadException e) {
            onEventListner.internetException(e);
        } catch (Exception e) {
            onEventListner.syncException(e);
        }
    }

    @Override
    public void start() {
        // Cleared before each run so a failure in an earlier run does not block this run's final
        // cleanup.
        pageFailed = false;
        // Pokud není partial update, deaktivuj všechny položky
        if (!partialUpdate) {
            // A partial update keeps existing rows as they are and only overwrites the ones the
            // server sends.
            itemsRepository.deactivateAllItems();
        }

        super.start();
    }

    /**
     * Process single item JSON element and save to database
     */
    public Items processRow(JsonElement itemData) {
        JsonObject jsonItem = itemData.getAsJsonObject();
        // The id must exist and be numeric; otherwise the exception escapes before the try, unlike
        // converter errors, which are logged and return null.
        int cloudId = jsonItem.get("id").getAsInt();

        Items item = itemsRepository.findOrCreateItem(cloudId);

        try {
            itemsConverter.populateItem(item, jsonItem);
            item.setSynced(true);
            item.save();
            return item;
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Error processing item: " + jsonItem.get("id"), e);
            return null;
        }
    }

    @Override
    public void processData(JsonElement data) {
        try {
            JsonObject jsonData = data.getAsJsonObject();
            JsonObject paginator = jsonData.get("paginator").getAsJsonObject();

            // Zero or negative paginator values become 1, which also keeps calculateProgress from
            // dividing by zero.
            int totalPages = paginator.get("total_page").getAsInt() > 0 ?
                    paginator.get("total_page").getAsInt() : 1;
            int currentPage = paginator.get("page").getAsInt() > 0 ?
                    paginator.get("page").getAsInt() : 1;

            // Goes through updateProgress, so the listener is called on the main thread rather
            // than on the thread processing the page.
            updateProgress(context.getResources().getString(R.string.LoadingItems),
                    calculateProgress(currentPage, totalPages));

            if (jsonData.has("items")) {
                JsonArray itemsArray = jsonData.get("items").getAsJsonArray();
                processItemsInBatches(itemsArray);
            }

        } catch (Exception e) {
            // Any error in the page, including one thrown by a batch, marks the run failed and
            // sets the status to 30 percent directly. Rows already saved by earlier batches of the
            // page stay.
            SentryLogcatAdapter.e(TAG, "Error processing data", e);
            pageFailed = true;
            onEventListner.updateStatus(context.getResources().getString(R.string.LoadingItems), "30%");
        }
        // clearCache runs after every page, on both the success and the failure path.
        ActiveAndroid.clearCache();
    }

    private void processItemsInBatches(JsonArray itemsArray) {
        List<JsonArray> batches = splitIntoBatches(itemsArray, BATCH_SIZE);

        for (int i = 0; i < batches.size(); i++) {
            processBatch(batches.get(i));
        }
    }

    private List<JsonArray> splitIntoBatches(JsonArray itemsArray, int batchSize) {
        List<JsonArray> batches = new ArrayList<>();
        JsonArray currentBatch = new JsonArray();

        // Example: 250 elements give batches of 100, 100 and 50. The last partial batch is closed
        // by the i == size - 1 check, and an empty array gives no batches.
        for (int i = 0; i < itemsArray.size(); i++) {
            currentBatch.add(itemsArray.get(i));
            if (currentBatch.size() == batchSize || i == itemsArray.size() - 1) {
                batches.add(currentBatch);
                currentBatch = new JsonArray();
            }
        }
        return batches;
    }

    private void processBatch(JsonArray batch) {
        // Extract cloud IDs from batch
        List<Long> cloudIds = new ArrayList<>();
        for (JsonElement element : batch) {
            // Ids are read once here for the bulk lookup and read again per element inside the
            // transaction.
            cloudIds.add(element.getAsJsonObject().get("id").getAsLong());
        }

        // Load existing items for the whole batch at once
        Map<Long, Items> existingItems = itemsRepository.getItemsByCloudIds(cloudIds);

        // Process batch in transaction
        ActiveAndroid.runInTransaction("SYNC_ITEMS", () -> {
            for (JsonElement itemElement : batch) {
                JsonObject jsonItem = itemElement.getAsJsonObject();
                Long cloudId = jsonItem.get("id").getAsLong();

                // Get existing or create new
                Items item = existingItems.containsKey(cloudId) ?
                        existingItems.get(cloudId) : new Items();

                // Populate and save
                itemsConverter.populateItem(item, jsonItem);
                item.setSynced(true);
                item.save();
            }
        });
    }

    // Post progress update to the main thread
    private void updateProgress(String message, int progress) {
        // Posting to the main looper lets processData call this from any thread while the listener
        // runs on the UI thread.
        mainHandler.post(() ->
                onEventListner.updateStatus(message, progress + "%")
        );
    }

    /**
     * On a full sync where every page was processed, this removes every item that this run did not
     * save as synced.
     */
    @Override
    public void finished() {
        // Delete all non-synced items in single operation
        // Skip this step if doing partial update or if any page failed to process
        if (!partialUpdate && !pageFailed) {
            ActiveAndroid.beginTransaction();
            try {
                // A row is removed only if its synced flag is 0; every row saved in processBatch
                // had the flag set true.
                new Delete().from(Items.class).where("synced = ?", 0).execute();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        // Shutdown executor
        if (executorService != null && !executorService.isShutdown()) {
            // Shutdown happens at every finish, including partial or failed runs where the cleanup
            // was skipped.
            executorService.shutdown();
        }
    }

    private int calculateProgress(int currentPage, int totalPages) {
        // Maps the page to a value from 30 to 40. Page 3 of 4 gives 30 + (int)7.5 = 37, and the
        // last page gives 40.
        return 30 + (int)((currentPage * 10.0) / totalPages);
    }
}
