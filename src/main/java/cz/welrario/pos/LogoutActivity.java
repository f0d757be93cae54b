/*
 * onCreate clears the app's notifications, shows the welcome layout with the skip button hidden,
 * and immediately starts the restartDb background task. That task drops a fixed list of tables,
 * recreates tables from ActiveAndroid model metadata and writes one Version row; when it
 * completes, it opens LoginActivity and finishes this activity. The activity also registers itself
 * with a Base instance and implements its callbacks: FinishTransaction, UpdateOrder and the
 * methods that delegate to them act on Orders objects, and most other callbacks are empty.
 * onWindowFocusChanged reapplies immersive mode, the orientation lock and keep-screen-on whenever
 * focus changes.
 */
package cz.welrario.pos;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.Cache;
import com.activeandroid.util.ReflectionUtils;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.JsonObject;

import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyCardOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Discounts;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.FloorSections;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.PosEvent;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.models.Version;

import io.sentry.Sentry;

import java.util.ArrayList;

/**
 * LogoutActivity drops and recreates the local database tables, then returns to the login
 * screen to change the sales channel.
 */
public class LogoutActivity extends AppCompatActivity implements CustomerDisplayBus.CustomerDisplayBusInterface, Base.BaseInterface {
	private static final String TAG = "MainActivity";
	/**
	 * Manifest meta-data key that doInBackground reads to get the database version stored in the
	 * Version row.
	 */
	private static final String WELRARIO_DB_VERSION = "WELRARIO_DB_VERSION";
	protected CustomerDisplayBus customerDisplayBus;
	/**
	 * Created in onCreate with this activity as its listener; UpdateOrder passes it to
	 * syncWithBackoffice.
	 */
	Base base;
	JSONParser jParser = new JSONParser();
	/**
	 * Assigned in doInBackground so that the app's versionCode can be read.
	 */
	PackageInfo pInfo = null;

	/**
	 * Status label; endUpdate writes its progress text and its error text here.
	 */
	TextView textview;

	/**
	 * Hidden right after its click handler is set in onCreate, so endUpdate only runs if something
	 * makes the button visible again.
	 */
	TextView skipbutton;

	int runnable = 0;

	/**
	 * Window decor view, captured in onCreate before any focus callback uses it.
	 */
	View decorView;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The immersive flags are applied only when focus is gained; the orientation lock and
		// keep-screen-on flag below run on both gain and loss.
		if (hasFocus) {
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		// Also lock orientation
		if (getResources().getBoolean(R.bool.is_phone)) {
			// R.bool.is_phone picks the lock: true gives portrait, false gives landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Also add window flag to keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Lists of order ids; FinishTransaction removes ids from eetOrders and cloudOrders by value.
	 */
	ArrayList<Long> eetOrders = new ArrayList<>();
	ArrayList<Long> cloudOrders = new ArrayList<>();
	ArrayList<Long> cloudItems = new ArrayList<>();

	private boolean finish;

	private long timeInMilliseconds = 0;
	private long timeInMillisecondsDV = 0;
	private long timeSwapBuffDV = 0;
	private long updatedTimeDV = 0;
	private long timeSwapBuff = 0;
	private long updatedTime = 0;
	private long startTime = 0;


	/**
	 * Shows a status message and starts the same reset that onCreate starts; on failure the
	 * exception goes to Sentry and the label shows a support message instead.
	 */
	private void endUpdate() {
		try {
		textview.setText("Mažeme systém");
		restartDb();
		} catch (PackageManager.NameNotFoundException e) {
			Sentry.captureException(e);
			textview.setText("Kontaktujte prosím podporu +420 600000000");
		}
	}


	private void restartDb() throws PackageManager.NameNotFoundException {
		// Creates a new AsyncTask on each call, because an AsyncTask instance can be executed only
		// once.
		new restartDb().execute(new JsonObject[0]);

	}

	/**
	 * Background reset: doInBackground runs all SQL off the main thread, then onPostExecute moves
	 * to the login screen on the main thread.
	 */
	class restartDb extends AsyncTask<JsonObject, String, Boolean> {

		public restartDb() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(JsonObject... params) {


			try {

				// Tables are dropped by literal name, generally dependent tables such as loyalty
				// orders and the item and payment rows of orders before the tables they belong to;
				// IF EXISTS lets each drop succeed when the table is already gone.
				SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCardItemOrder");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCardOrder");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyCards");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyProgramItems");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS LoyaltyPrograms");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS ModifierItemOrder");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS EmployeeAuthorization");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS ItemDependent");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS PaymentsInOrders");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Items_In_Order");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Variants_In_Order");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Coupons");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS CustomerDisplay");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Orders");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Buttons");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Tabs");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Items");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS DepositElement");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Deposit");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Element");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS ElementCategory");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Shifts");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Tables");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Taxes");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS TableCategories");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS PaymentOptions");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS TransportOptions");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Employees");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Customers");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Discounts");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS ExchangeRates");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Modifier");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS ModifierGroup");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Printers");
				SQLiteUtils.execSql("DROP TABLE IF EXISTS Version");

				// Each table is rebuilt from the CREATE statement that ActiveAndroid generates
				// from the model class's registered table info, so the schema follows the current
				// model fields. Creation runs roughly in the reverse of the drop order, with
				// referenced tables first.
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(ModifierGroup.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Modifier.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(ExchangeRates.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Customers.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Discounts.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Employees.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(PaymentOptions.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(TransportOptions.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Printers.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(TableCategories.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Taxes.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Tables.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(FloorPlans.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(FloorSections.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Shifts.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Items.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Element.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(ElementCategory.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Deposit.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(DepositElement.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Tabs.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Buttons.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Orders.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Coupons.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(CustomerDisplay.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(ItemsInOrder.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(PaymentsInOrders.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(ItemDependent.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(EmployeeAuthorization.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(PosEvent.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(ModifierItemOrder.class)));


				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(LoyaltyProgram.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(LoyaltyProgramCard.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(LoyaltyProgramItem.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(LoyaltyCardOrder.class)));
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(LoyaltyCardItemOrder.class)));

				// Version is created last, so the row saved below goes into a fresh, empty table.
				SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(com.activeandroid.Cache.getTableInfo(Version.class)));

				// A missing meta-data entry gives null, and an explicit 0 is replaced as well, so
				// either case stores 1. The null check must come first, because comparing a null
				// Integer with 0 would unbox it and throw.
				Integer DB_VERSION = (Integer) ReflectionUtils.getMetaData(getApplicationContext(), WELRARIO_DB_VERSION);
				if (DB_VERSION == null || DB_VERSION == 0) {
					DB_VERSION = 1;
				}


				// Can throw NameNotFoundException, which is rethrown unchecked below.
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				int versionCode = pInfo.versionCode;

				// A new row with the current values is written into the recreated table.
				Version saveVercion = new Version();
				saveVercion.setVersion(versionCode);
				saveVercion.setVersionDb(DB_VERSION);
				saveVercion.save();


			} catch (PackageManager.NameNotFoundException e) {
				// Wraps the checked exception, so a failure throws on the background thread
				// instead of reaching onPostExecute.
				throw new RuntimeException(e);
			}

			// Only reached when every statement and the save have succeeded; the task never
			// returns false.
			return true;
		}


		@Override
		protected void onPostExecute(Boolean success) {

			// success is not checked; the login screen is opened with changeSalesChannel set to
			// "yes" for LoginActivity to read, and finish() removes this activity so Back does not
			// return to the reset screen.
			Intent i = new Intent(LogoutActivity.this, LoginActivity.class);
			i.putExtra("changeSalesChannel" , "yes");
			startActivity(i);
			finish();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// cancelAll removes every notification this app has posted, before the reset starts.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();

		// Must be set before the first focus change, since onWindowFocusChanged uses it without a
		// null check.
		decorView = getWindow().getDecorView();
		setContentView(R.layout.fragment_welcome);

		// Registers this activity as base's listener, so results from base arrive through the
		// BaseInterface methods below.
		base = new Base(this, "");
		base.setOnExecuteListner(this);
		textview = findViewById(R.id.textView17);


		skipbutton = findViewById(R.id.skip);
		skipbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					endUpdate();
			}
		});
		skipbutton.setVisibility(View.GONE);



		try {
			// The reset starts as soon as the activity is created, with no user action needed.
			restartDb();
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void FinishTransaction(Object obj) {
		// Exact class match, so a subclass of Orders would not enter this branch.
		if (Orders.class.equals(obj.getClass())) {
			Orders order = (Orders) obj;


			// getId() is boxed (intValue() is called on it below), so remove(Object) drops the
			// matching id value rather than an index.
			if (!order.getNeed_send_to_bo()) {
				cloudOrders.remove(order.getId());
			}
			// Example: need_send_to_eet true, fik "ABC" and status 3 pass, so the id leaves
			// eetOrders; status 2 keeps it. A null fik also passes, because "".equals(null) is
			// false.
			if (order.getNeed_send_to_eet() && !"".equals(order.getFik()) && (order.getStatus() == 1 || order.getStatus() == 3)) {
				eetOrders.remove(order.getId());
			}


			// An order that no longer needs sending to the back office is deleted here; the unlock
			// and save below still run on the same object.
			if (!order.getNeed_send_to_bo()) {
				order.delete();
			}
			order.setLocked(false);
			order.save();
			// cancelStatus needs the application to be MyApplication and the id to be non-null;
			// either failure is reported to Sentry and does not stop the rest of the method.
			try {
				((MyApplication) getApplicationContext()).cancelStatus(order.getId().intValue());
			}catch (ClassCastException  | NullPointerException e ) {
				Sentry.captureException(e);
			}

			// Status 99 orders are deleted after the save, whatever their other flags.
			if (order.getStatus() == 99) {
				order.delete();
			}

		} else if (Deposit.class.equals(obj.getClass())) {

		}

	}

	@Override
	public void FinishOrder(Object obj) {
		// FinishOrder and FinishEET share FinishTransaction's handling.
		FinishTransaction(obj);
	}


	@Override
	public void FinishEET(Orders order) {
		FinishTransaction(order);
	}

	@Override
	public void UpdateOrder(Orders order) {
		// Same guarded cancelStatus call as in FinishTransaction.
		try {
			((MyApplication) getApplicationContext()).cancelStatus(order.getId().intValue());
		}catch (ClassCastException | NullPointerException e ) {
			Sentry.captureException(e);
		}

		// Same test as in FinishTransaction: only orders that need EET, have a non-empty fik and
		// have status 1 or 3 are synced.
		if (order.getNeed_send_to_eet() && !"".equals(order.getFik()) && (order.getStatus() == 1 || order.getStatus() == 3)) {
			try {
				order.syncWithBackoffice(getApplication(), base);
			} catch (OrderException e) {
				Sentry.captureException(e);
				order.delete();
			} catch (BackofficeException e) {
				Sentry.captureException(e);
				order.setNeed_send_to_bo(true);
				order.save();
			}

		}


	}

	@Override
	public void OrderPrinted(Orders order, int printerid, String printername) {

	}

	@Override
	public void UpdateCustomer(Customers customer) {

	}

	@Override
	public void CancalInvoice(boolean invoice) {

	}

	@Override
	public void SendMessage(String errorMsg) {

	}

	@Override
	public void TransactionNotSend(Object obj, String transaction_type) {

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so an empty menu is shown.
		return true;
	}

	@Override
	public void customerDisplayMessage(String message) {

	}

	@Override
	public void customerDisplayRequest() {

	}

	@Override
	public void ReorderItem() {

	}

	@Override
	public void BarcodeCheck(String code) {

	}

}
