/*
 * Downloads buttons page by page and upserts them into the Buttons table, keyed by cloud id. On a
 * full sync, start clears the synced flag on every row, each received button is saved as synced,
 * and finished deletes rows still unsynced, so buttons the server no longer sends disappear. A
 * partial update skips both the reset and the delete. Each page's buttons are written in one
 * ActiveAndroid transaction, and progress is reported in the 70–90% range.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.synchronize.converter.ButtonsConverter;
import cz.welrario.pos.synchronize.repository.ButtonsRepository;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;

/**
 * Synchronizace buttons se zpracováním v jedné transakci
 */
public class SyncButtons extends SyncData{

	private static final String TAG = "SyncButtons";
	private static final int BATCH_SIZE = 100;
	private final ExecutorService executorService;
	private final Handler mainHandler;

	/**
	 * Per-page counters, reset each time processButtonsData runs.
	 */
	private int processedItems = 0;
	private int totalItems = 0;

	// Repository a Converter
	private final ButtonsRepository buttonsRepository;
	private final ButtonsConverter buttonsConverter;

	public SyncButtons(Context ctx) {
		super(ctx);
		this.executorService = Executors.newFixedThreadPool(3);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.buttonsRepository = new ButtonsRepository();
		this.buttonsConverter = new ButtonsConverter();
	}

	@Override
	public void init() {
		// Requests the current page, sending the partial flag as 1 or 0. hasNextPage calls this
		// again after incrementing page, and tryAgain calls it to retry the same page.
		Call<JsonObject> call = taskService.syncButtons(authToken, deviceId, page, partialUpdate ? 1 : 0);
		syncBase.callApi(call);
	}

	@Override
	public void start() {
		// Marks every stored button unsynced before the first request, so finished can remove
		// whatever the server does not resend.
		if (!partialUpdate) {
			new Update(Buttons.class).set("synced = ?", 0).execute();
		}
		super.start();
	}

	/**
	 * Zpracování přijatých dat z API
	 */
	@Override
	public void processData(JsonElement jsonElement) {
		if (jsonElement.getAsJsonObject().isJsonNull()) {
			return;
		}

		// Failures are logged and reported to Sentry rather than rethrown, so SyncBase still goes
		// on to its paging check and the sync continues.
		try {
			updateProgress(jsonElement);

			processButtonsData(jsonElement);

		} catch (Exception e) {
			SentryLogcatAdapter.e(TAG, "Error processing data", e);
			Sentry.captureException(e);
		}
	}

	/**
	 * Aktualizace progress baru
	 */
	private void updateProgress(JsonElement jsonElement) {
		try {
			JsonObject paginatorObj = jsonElement.getAsJsonObject().get("paginator").getAsJsonObject();
			// Page values below 1 are clamped to 1, which keeps the division in calculateProgress
			// away from zero.
			int totalPage = paginatorObj.get("total_page").getAsInt() > 0 ? 
						   paginatorObj.get("total_page").getAsInt() : 1;
			int page = paginatorObj.get("page").getAsInt() > 0 ? 
					  paginatorObj.get("page").getAsInt() : 1;

			onEventListner.updateStatus(
				context.getString(R.string.LoadingButtons), 
				calculateProgress(page, totalPage) + "%"
			);
		} catch (Exception e) {
			// A missing or malformed paginator falls back to a fixed 70%.
			onEventListner.updateStatus(context.getString(R.string.LoadingButtons), "70%");
		}
	}

	/**
	 * Výpočet pokroku
	 */
	private int calculateProgress(int currentPage, int totalPages) {
		// Integer arithmetic, multiplied before dividing. Page 1 of 3 gives 70 + 20/3 = 76; page 3
		// of 3 gives 90.
		return 70 + (20 * currentPage / totalPages);
	}

	/**
	 * Zpracování buttons dat
	 */
	private void processButtonsData(JsonElement jsonElement) {
		// If the "buttons" array is missing, the exception leaves before setTransactionSuccessful,
		// so endTransaction rolls the page back and processData logs it.
		com.activeandroid.ActiveAndroid.beginTransaction();
		try{
			JsonArray buttonsArray = jsonElement.getAsJsonObject().get("buttons").getAsJsonArray();
			totalItems = buttonsArray.size();

			processedItems = 0;
			for (JsonElement buttonElement : buttonsArray) {
				JsonObject buttonObj = buttonElement.getAsJsonObject();
				// processButton catches its own exceptions, so one bad button is skipped while the
				// rest of the page still commits.
				processButton(buttonObj);
				processedItems++;
			}
			com.activeandroid.ActiveAndroid.setTransactionSuccessful();
		}finally{
			com.activeandroid.ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Zpracování jednotlivého button
	 */
	private void processButton(JsonObject buttonObj){
		try {
			// A button already stored under this cloud id is updated in place; on a full sync the
			// rows not sent stay unsynced and are removed in finished().
			Buttons button = buttonsRepository.findByCloudId(buttonObj.get("id").getAsInt());
			if (button == null) button = new Buttons();
			button.setCloud_id(buttonObj.get("id").getAsInt());

			// Populace dat
			buttonsConverter.populateButton(button, buttonObj);
			// Setting synced protects this row from the delete in finished.
			button.setSynced(true);
			button.save();

		} catch (Exception e) {
			SentryLogcatAdapter.e(TAG, "Error processing button: " + buttonObj.get("id"), e);
			Sentry.captureException(e);
		}
	}

	@Override
	public void finished() {
		// Smazání neaktualizovaných záznamů
		if (!partialUpdate) {
			// This runs whenever the step ends, including after a skip, a cancel or a 5xx
			// response. Rows belonging to pages that were never fetched are still unsynced at that
			// point and are deleted too.
			new Delete()
				.from(Buttons.class)
				.where("synced = ?", 0)
				.execute();
		}

		// Shuts the pool down; this instance cannot submit work to it afterwards.
		executorService.shutdown();
	}
}
