/*
 * Base for every sync step. It owns a SyncBase, registers itself as that object's listener, and
 * turns its callbacks into paging, retry and end-of-step decisions, forwarding messages and errors
 * to an outer listener. Subclasses override init to issue the request for the current page,
 * processData to store the data and finished to clean up; start simply calls init. Paging works by
 * hasNextPage incrementing page and calling init again on the same thread. tryAgain re-requests a
 * page up to three times with growing delays, and the skip button and cancel only set flags that
 * are checked before the next page or retry.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

import io.sentry.Sentry;

/**
 * Base class for all synchronization tasks
 */
public class SyncData implements SyncBase.SyncInterface {

	public static final String SYNC_DATA_TYPE_SETTINGS = "settings";
	public static final String SYNC_DATA_TYPE_MODIFIERS = "modifiers";
	public static final String SYNC_DATA_TYPE_BUTTONS = "buttons";
	public static final String SYNC_DATA_TYPE_ITEMS = "items";
	public static final String SYNC_DATA_TYPE_CUSTOMERS = "customers";
	public static final String SYNC_DATA_TYPE_ORDERS = "orders";
	public static final String SYNC_DATA_TYPE_ITEM_DEPENDENTS = "item_dependents";
	public static final String SYNC_DATA_TYPE_FINISH = "finish";
	public static final String SYNC_DATA_TYPE_ELEMENTS = "elements";

	/**
	 * The delay grows linearly with the attempt: 2000, 4000, then 6000 ms.
	 */
	protected static final int MAX_RETRIES = 3;
	protected static final long RETRY_DELAY_MS = 2000;

	protected SyncBase syncBase;

	/**
	 * One API service is created per instance, when the instance is constructed.
	 */
	protected WelrarioAPI taskService = ServiceGenerator.createService(WelrarioAPI.class);
	protected String authToken = "";
	protected String deviceId = "";

	protected String versionManifest = "";
	protected String versionCode = "";
	protected int page = 1;
	protected boolean skipped = false;
	protected boolean partialUpdate = false;
	protected Context context = null;
	protected Button skipButton = null;
	protected int retryCount = 0;
	/**
	 * Volatile because cancel is called from the UI while the sync runs on a worker thread.
	 */
	protected volatile boolean cancelled = false;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public View.OnClickListener handlerSkipButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only sets the flag. The page being processed still completes, and the flag is acted
			// on at the next hasNextPage or tryAgain.
			skipped = true;
			// Přidáme zpětnou vazbu na hlavní vlákno
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// skipButton is non-null here, because this listener is only attached inside
					// setSkipButton.
					skipButton.setEnabled(false);
					skipButton.setText("Přeskakování, prosím počkejte...");
					android.widget.Toast.makeText(context, "Aktuální část bude přeskočena po dokončení zpracování dat. Prosím počkejte...", android.widget.Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	protected SyncInterface onEventListner;
	protected JsonObject additionalData;

	public interface SyncInterface {
		void message(String message);

		void restApiMessage(String message);

		void internetException(NetworkOnMainThreadException e);

		void syncException(Exception e);

		void restartDb();

		void updateStatus(String... status);
	}

	public SyncData(Context ctx) {
		context = ctx;
		// Registering this object means SyncBase's callbacks reach the overrides here and in
		// subclasses.
		syncBase = new SyncBase(ctx);
		syncBase.setOnEventListner(this);

		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Falls back to null, not an empty string, when no token is stored.
		authToken = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString("pref_auth_token", null);

		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionManifest = pInfo.versionName;
			versionCode = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure both version fields keep their empty-string defaults.
			e.printStackTrace();
		}
	}

	public void setOnEventListner(SyncInterface listener) {
		onEventListner = listener;
	}

	@Override
	public void hasNextPage() {
		// Cancel or skip stops paging and ends the step with whatever has been stored so far.
		if(cancelled || skipped) {
			finished();
		} else {
			// Resetting retries per page gives each page its own three attempts.
			retryCount = 0;
			page++;
			// Each new page nests another init call on the stack of the same thread.
			init();
		}
	}

	@Override
	public void restApiMessage(String message) {
		// Server error messages and I/O failures both lead to a retry.
		onEventListner.message(message);
		tryAgain();
	}

	@Override
	public void restApiUnauthorized() {
		// A 401 is never retried; it is reported as a sync failure.
		onEventListner.message("restApiUnauthorized 401");
		onEventListner.syncException(new Exception("Synchronizace selhala – neplatná autorizace (401)"));
	}

	@Override
	public void restApiUnexpected(int code) {
		onEventListner.message("restApiUnexpected " + code);
		// 5xx chyby serveru ukončí synchronizaci bez opakování
		if(code >= 500) {
			finished();
		} else {
			// Other failing codes, such as 404, are retried with the usual delay.
			tryAgain();
		}
	}

	@Override
	public void restartDb() {
		onEventListner.restartDb();
	}

	@Override
	public void internetException(NetworkOnMainThreadException e) {
		onEventListner.internetException(e);
	}

	@Override
	public void syncException(Exception e) {
		onEventListner.syncException(e);
	}

	/**
	 * Subclasses override start to reset state before calling this.
	 */
	public void start() {
		init();
	}

	public void addAdditionalData(JsonObject jsonObject) {
		additionalData = jsonObject;
	}

	@Override
	public void finished() {
	}

	@Override
	public void processData(JsonElement data) {
	}

	protected void tryAgain() {
		// Sleeping here would block the UI thread, so the retry is dropped and only reported to
		// Sentry.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Sentry.captureMessage("SyncData.tryAgain() na hlavnim vlakne, opakovani preskoceno");
			return;
		}
		if(cancelled || skipped) return;
		// After three retries the step fails with a sync exception instead of trying again.
		if(retryCount >= MAX_RETRIES) {
			onEventListner.syncException(new Exception("Synchronizace selhala – žádné spojení se serverem"));
			return;
		}
		retryCount++;
		// Před opakováním krátké zpoždění
		try {
			// Example: retryCount 1 waits 2000 ms, 2 waits 4000 ms, 3 waits 6000 ms.
			Thread.sleep(RETRY_DELAY_MS * retryCount);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and gives up this retry.
			Thread.currentThread().interrupt();
			return;
		}
		// Cancel is checked again because it may have been set during the sleep.
		if(cancelled) return;
		init();
	}

	/**
	 * Signalizuje probíhající synchronizaci k ukončení z uživatelského rozhraní.
	 */
	public void cancel() {
		cancelled = true;
	}

	public void init() {
		// The subclasses shown override init without calling this, so for them a skip is acted on
		// only in hasNextPage and tryAgain.
		if (skipped) {
			finished();
		}
	}

	public boolean isPartialUpdate() {
		return partialUpdate;
	}

	public void setPartialUpdate(boolean isPartialUpdate) {
		partialUpdate = isPartialUpdate;
	}

	public Button getSkipButton() {
		return skipButton;
	}

	public void setSkipButton(final Button skipButton) {
		// Each new step starts unskipped. The button's UI changes are posted to the main thread,
		// where views must be touched.
		this.skipButton = skipButton;
		skipped = false;

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				skipButton.setEnabled(true);
				skipButton.setText(R.string.sync_pos_skip_loading);
				skipButton.setOnClickListener(handlerSkipButton);
			}
		});
	}

}
