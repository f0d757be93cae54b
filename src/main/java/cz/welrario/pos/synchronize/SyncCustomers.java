/*
 * Downloads customer pages and upserts them, splitting each page into batches of 100. Each batch
 * fetches its existing rows with one repository lookup and is saved in its own transaction. On a
 * full sync, start resets the synced flag through the repository and finished deletes rows whose
 * synced is 0; nothing in this class sets the flag back itself. Progress in the 50–70% range is
 * posted to the main thread, and the ActiveAndroid cache is cleared after every page.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.synchronize.converter.CustomersConverter;
import cz.welrario.pos.synchronize.repository.CustomersRepository;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

/**
 * Synchronizace zákazníků se zpracováním po dávkách
 */
public class SyncCustomers extends SyncData {

	private static final String TAG = "SyncCustomers";
	private static final int BATCH_SIZE = 100;
	private final ExecutorService executorService;
	private final Handler mainHandler;
	private final AtomicInteger processedCustomers = new AtomicInteger(0);
	private int totalCustomers = 0;

	// Repository a Converter
	private final CustomersRepository customersRepository;
	private final CustomersConverter customersConverter;

	public SyncCustomers(Context ctx) {
		super(ctx);
		this.executorService = Executors.newFixedThreadPool(3);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.customersRepository = new CustomersRepository();
		this.customersConverter = new CustomersConverter();
	}

	@Override
	public void init() {
		// Fetches the current page; paging and retries re-enter here through SyncData.
		Call<JsonObject> call = taskService.syncCustomers(authToken, deviceId, page, partialUpdate ? 1 : 0);
		syncBase.callApi(call);
	}

	@Override
	public void start() {
		// A full sync clears the flag first so the delete in finished can find customers the
		// server did not resend.
		if (!partialUpdate) {
			customersRepository.resetSyncedFlag();
		}
		super.start();
	}

	/**
	 * Single-row upsert by cloud id. The lookup happens outside the try, so its errors reach the
	 * caller. Failures while populating or saving are logged, and the method returns null instead
	 * of the entity.
	 */
	public Customers processRow(JsonElement jsonElement){
		JsonObject customer = jsonElement.getAsJsonObject();
		Customers entity = customersRepository.findOrCreateCustomer(customer.get("id").getAsInt());

		try {
			customersConverter.populateCustomer(entity, customer);
			entity.save();
			return entity;
		} catch (Exception e) {
			SentryLogcatAdapter.e(TAG, "Error processing customer: " + customer.get("id"), e);
		}
		return null;
	}

	/**
	 * Zpracování přijatých dat z API
	 */
	@Override
	public void processData(JsonElement jsonElement) {
		try {
			// The paginator is read first. A page without one jumps straight to the catch, and
			// none of that page's customers are saved.
			JsonObject paginatorObj = jsonElement.getAsJsonObject().get("paginator").getAsJsonObject();
			int totalPage = paginatorObj.get("total_page").getAsInt() > 0 ? 
						   paginatorObj.get("total_page").getAsInt() : 1;
			int page = paginatorObj.get("page").getAsInt() > 0 ? 
					  paginatorObj.get("page").getAsInt() : 1;

			updateProgress(context.getResources().getString(R.string.LoadingCustomers), calculateProgress(page, totalPage));

			// A page with no "customers" array only updates progress.
			if (jsonElement.getAsJsonObject().has("customers")) {
				JsonArray customersArray = jsonElement.getAsJsonObject().get("customers").getAsJsonArray();
				processCustomersInBatches(customersArray);
			}

		} catch (Exception e) {
			SentryLogcatAdapter.e(TAG, "Error processing data", e);
			// This fallback calls the listener directly on the current thread, unlike
			// updateProgress, which posts to the main thread.
			onEventListner.updateStatus(context.getResources().getString(R.string.LoadingCustomers), "50%");
		}
		// Runs after both success and failure, so the entity cache is emptied once per page.
		com.activeandroid.ActiveAndroid.clearCache();
	}

	/**
	 * Postupné zpracování zákazníků po dávkách
	 */
	private void processCustomersInBatches(JsonArray customersArray) {
		// Example: 250 customers become batches of 100, 100 and 50; an empty array yields no
		// batches.
		java.util.List<JsonArray> batches = splitIntoBatches(customersArray, BATCH_SIZE);
		totalCustomers = customersArray.size();

		for (int i = 0; i < batches.size(); i++) {
			processBatch(batches.get(i));
		}
	}

	/**
	 * Rozdělení JsonArray na batches
	 */
	private java.util.List<JsonArray> splitIntoBatches(JsonArray array, int batchSize) {
		java.util.List<JsonArray> batches = new java.util.ArrayList<>();
		JsonArray currentBatch = new JsonArray();

		for (int i = 0; i < array.size(); i++) {
			currentBatch.add(array.get(i));

			// The last-index check flushes the final partial batch, which would otherwise be
			// dropped when the size is not a multiple of batchSize.
			if (currentBatch.size() == batchSize || i == array.size() - 1) {
				batches.add(currentBatch);
				currentBatch = new JsonArray();
			}
		}

		return batches;
	}

	/**
	 * Zpracování jednoho batch zákazníků
	 */
	private void processBatch(JsonArray batch) {
			// Batch loading existing entities
			java.util.List<Long> customerIds = new java.util.ArrayList<>();
			// Ids are collected first so each batch needs one lookup of existing rows rather than
			// one per customer.
			for (JsonElement element : batch) {
				JsonObject customer = element.getAsJsonObject();
				customerIds.add(customer.get("id").getAsLong());
			}
			
			// The map is keyed by Long ids taken from the JSON "id", so the containsKey check
			// below only matches Long keys.
			Map<Long, Customers> existingCustomers = customersRepository.getCustomersByIds(customerIds);
			// Each batch commits in its own transaction, so a page of 250 customers uses three
			// transactions.
			ActiveAndroid.runInTransaction("SYNC_CUSTOMERS", () -> {
				for (JsonElement element : batch) {
					JsonObject customer = element.getAsJsonObject();
					Long customerId = customer.get("id").getAsLong();

					Customers entity;
					// Ids missing from the map get a fresh entity, which populateCustomer fills
					// before saving.
					if (existingCustomers.containsKey(customerId)) {
						entity = existingCustomers.get(customerId);
					} else {
						entity = new Customers();
					}

					customersConverter.populateCustomer(entity, customer);
					entity.save();
				}
			});
	}

	/**
	 * Aktualizace progress baru v UI threadu
	 */
	private void updateProgress(String stage, int percentage) {
		// Posted to the main looper so updateStatus runs on the UI thread. It runs later, not
		// before this method returns.
		mainHandler.post(() -> {
			onEventListner.updateStatus(stage, percentage + "%");
		});
	}

	/**
	 * Výpočet pokroku
	 */
	private int calculateProgress(int currentPage, int totalPages) {
		// Floating-point division, then truncation. Page 1 of 3 gives 50 + 6.67, which becomes 56;
		// page 3 of 3 gives 70.
		return 50 + (int) (20 * (double) currentPage / totalPages);
	}

	@Override
	public void finished() {
		// Smazání neaktualizovaných záznamů
		if (!partialUpdate) {
			// Removes customers the full sync did not mark synced, including those on pages never
			// reached if the run ended early.
			new Delete()
				.from(Customers.class)
				.where("synced = ?", 0)
				.execute();
		}

		// Ukončení ExecutorService
		if (executorService != null && !executorService.isShutdown()) {
			// Guarded so a repeated finished call does not shut the pool down again.
			executorService.shutdown();
		}
	}
}
