/*
 * Brings the register's local database and settings in line with the back office, then hands over
 * to the back office screen. onCreate picks one of three paths. Without an auth token it opens the
 * login screen. With the "partial" extra it runs the SyncData parts one by one on a worker thread
 * through syncParts, and their callbacks record any failure in syncError. Otherwise it posts one
 * sync request and gives the JSON reply to the syncData task, which upserts catalogue rows and
 * writes preferences in the background, then stores receipt and customer display images and opens
 * the back office screen.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.rdm.RDMCommandHandler;
import cz.welrario.pos.synchronize.SyncButtons;
import cz.welrario.pos.synchronize.SyncCustomers;
import cz.welrario.pos.synchronize.SyncData;
import cz.welrario.pos.synchronize.SyncElements;
import cz.welrario.pos.synchronize.SyncFinish;
import cz.welrario.pos.synchronize.SyncItemDependents;
import cz.welrario.pos.synchronize.SyncItems;
import cz.welrario.pos.synchronize.SyncModifiers;
import cz.welrario.pos.synchronize.SyncOptions;
import cz.welrario.pos.synchronize.SyncOrders;
import cz.welrario.pos.utils.JsonUtils;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;
import io.sentry.core.protocol.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides driving the sync, the activity is the listener for Base, for the customer display bus
 * and for each SyncData part, so their interface callbacks all arrive here. Callbacks this screen
 * has no use for are left empty. The sync callbacks feed the log, the status text, the progress
 * bar and syncError.
 */
public class SyncActivity extends AppCompatActivity implements CustomerDisplayBus.CustomerDisplayBusInterface, Base.BaseInterface, SyncData.SyncInterface {

    JSONParser jParser = new JSONParser();
    /**
     * Created in onCreate with this activity as its execute listener. It supplies the auth token,
     * device id and invoice numbering values sent with the request. During the full sync it also
     * receives the default currency and saves the orders from the reply.
     */
    Base base;
    /**
     * The default shared preferences, captured in onCreate. The sync task opens its own editor on
     * the same default store and writes every synced setting through it.
     */
    private SharedPreferences preferences;
    /**
     * Built in onCreate from the single stored CustomerDisplay row and disconnected in onDestroy
     * if it is still connected. The full sync deletes and rebuilds that row, so a changed
     * configuration only reaches the bus the next time this activity is created.
     */
    protected CustomerDisplayBus customerDisplayBus;
    /**
     * Prefix joined with a file name from the reply to build the image addresses of tabs, buttons
     * and customer avatars. Receipt and customer display images build their addresses with their
     * own prefixes and size folders instead.
     */
    String pref_url_cdn = "https://cdn.pos-cloud.example/images/content-size/";
    /**
     * Assigned in onCreate, before any window focus callback can arrive, because
     * onWindowFocusChanged applies the immersive flags to it.
     */
    View decorView;
    private static final String TAG = "SyncActivity";
    private boolean firstRunAfterUpdate;

    /**
     * Fetches an image over HTTP and decodes it. It returns null on any IOException and on API
     * level 8 and below, so callers must handle null. It is called from the worker thread that
     * onPostExecute starts, because the connect and the read block until the image has arrived.
     */
    public static Bitmap getBitmapFromURL(String src) {
        if (android.os.Build.VERSION.SDK_INT > 8) {
            // permitAll replaces the calling thread's StrictMode policy for the rest of that
            // thread's life, not just for this call, and it lifts the network-on-main-thread check
            // along with every other check.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // BitmapFactory.decodeStream returns null when the bytes cannot be decoded as an
                // image. Callers therefore get null both for network failures and for unreadable
                // content, and cannot tell the two apart.
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Inflates the tablet action menu. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_action_tablet, menu);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On API 19 and later the sticky immersive flags are set again every time the window gains
        // focus, so the bars are hidden once more after a dialog or another window has had focus.
        // Orientation and keep-screen-on are also applied on every focus change.
        if (Build.VERSION.SDK_INT >= 19 && hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        }
        // The is_phone boolean resource picks the orientation: portrait on phones, landscape on
        // everything else.
        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.preferences = preferences;


        setContentView(R.layout.fragment_getupdates);

        // The listener is set right after construction so that Base callbacks such as message and
        // SendMessage reach this activity.
        base = new Base(this, "");
        base.setOnExecuteListner(this);

        // The environment label is fixed to "apk", the same value the full sync sends as its
        // platform argument.
        TextView environment = (TextView) findViewById(R.id.environment);
        environment.setText("apk");

        // executeSingle returns the one stored CustomerDisplay row, or null when none has been
        // saved yet, for example before the first full sync. The bus is built from whatever it
        // returns.
        customerDisplayBus = new CustomerDisplayBus(this, base, (CustomerDisplay) new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.findAndConnect();

        // A greeting is sent only when findAndConnect managed to connect. Otherwise the screen
        // works without a customer display.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.hello();
        }

        // Without an auth token there is nothing to sync with, so the login screen opens. finish()
        // removes this activity, so Back from the login screen does not come back here.
        if (base.auth_token == null) {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(i);
            finish();
        } else if (getIntent().getBooleanExtra("partial", false)) {
            // The parts are made here, on the main thread: SyncOrders makes a Base, which needs a Looper.
            syncParts(new SyncData[]{new SyncOptions(this), new SyncElements(this), new SyncItems(this),
                    new SyncModifiers(this), new SyncCustomers(this), new SyncButtons(this),
                    new SyncItemDependents(this), new SyncOrders(this), new SyncFinish(this)});
        } else {

            // Full sync path. It builds one request carrying this register's unsynced local
            // printers and, when local numbering is on, the last invoice id. The reply goes to the
            // syncData task, and error replies lead to the login or back office screen.
            WelrarioAPI apiService = ServiceGenerator.createService(WelrarioAPI.class);

            String versionCode = "";
            String versionName = "";
            // If the package lookup fails, the stack trace is printed, both version values keep
            // their initial values and the request still goes out.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = String.valueOf(pInfo.versionCode);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            List<Printers> printers;

            // Only printers with cloud_id 0 whose type is not 99 are uploaded. The full sync gives
            // type 99 to printers that belong to other registers, so those are never sent back
            // from here.
            printers = new Select().from(Printers.class).where("cloud_id=?", 0L).where("printer_type<>?", 99).execute();
            JSONObject jsonRequest = new JSONObject();
            JSONArray printersArray = new JSONArray();
            // A printer whose fields cannot be put into the JSON object is logged and left out.
            // The remaining printers are still sent.
            for (Printers printer : printers) {
                try {
                    JSONObject oj = new JSONObject();

                    oj.put("cloud_id", printer.getCloud_id());
                    oj.put("device_name", printer.getDevice_name());
                    oj.put("devtype", printer.getDevtype());
                    oj.put("printer_name", printer.getPrinter_name());
                    oj.put("mac_adress", printer.getMac_adress());
                    oj.put("printer_model", printer.getPrinter_model());
                    oj.put("codepage", printer.getCodepage());
                    oj.put("clip_to", printer.getClip_to());
                    oj.put("width_of_paper", printer.getWidth_of_paper());
                    oj.put("amount_chars_on_line", printer.getAmount_chars_on_line());
                    oj.put("printer_type", printer.getPrinter_type());
                    // The active flag is sent as 1 or 0, matching how the reply encodes activated.
                    oj.put("activated", printer.isActive() ? 1 : 0);

                    printersArray.put(oj);
                } catch (JSONException e) {
                    Log.i(TAG, e.toString());
                }
            }

            // The request body is a Gson object, while the printer list is built with org.json.
            // The list is embedded as its serialized text, so the server receives printers as a
            // single string field holding a JSON array, e.g. [{"cloud_id":0,...}], not as a nested
            // array.
            JsonObject mJsonRequest = new JsonObject();
            // With no local printers to upload, the printers field is left out of the request
            // entirely.
            if (printersArray.length() > 0)
                mJsonRequest.addProperty("printers", String.valueOf(printersArray));

            // last_invoice_id is sent only when Base reports local invoice numbering on and a last
            // id above zero. A last id of 0 is never sent, even with local numbering on.
            if (base.pref_is_local_invoice_id && base.pref_last_invoice_id > 0)
                mJsonRequest.addProperty("last_invoice_id", base.pref_last_invoice_id);

            ((MyApplication) getApplication()).setBackoffice_online(true);
            // enqueue runs the request off the main thread. Retrofit on Android delivers
            // onResponse and onFailure on the main thread, so both callbacks can start activities
            // and finish this one directly.
            apiService.syncData(base.auth_token, base.device_id, versionName, versionCode, "apk",  mJsonRequest).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.i(TAG, "onResponse");
                    // A successful HTTP reply is parsed by the syncData AsyncTask. It stores
                    // everything off the main thread and reports each stage to this screen through
                    // onProgressUpdate.
                    if (response.isSuccessful()) {
                        Log.i(TAG, "onResponse isSuccessful");
                        new syncData(response.body()).execute();
                    } else {
                        // A 401 status means the stored token is no longer accepted, so the user
                        // has to log in again. Any other error status is handled by errorResponse,
                        // which goes to the back office in offline mode.
                        if (response.code() == 401) {
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Log.i(TAG, "onResponse not isSuccessful");
                            errorResponse();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // onFailure covers transport problems such as no connection or a timeout. The
                    // throwable goes to Sentry, the register is marked offline and work continues
                    // on the back office screen with the data stored locally.
                    Sentry.captureException(t);
                    Log.e(TAG, "onFailure" + t.getMessage());
                    ((MyApplication) getApplication()).setBackoffice_online(false);

                    Intent i = new Intent(getApplicationContext(), MainBackofficeActivity.class);
                    startActivity(i);
                    finish();
                    Log.d(TAG, t.getMessage());
                }
            });
        }
    }

    /**
     * The partial sync (synchronize.*, started with the extra "partial"): the parts run one after
     * another on a worker thread, each page by page, and a failed part stops the rest. A FORCE_SYNC
     * command waiting for a sync is acknowledged with the outcome; then the back office screen opens.
     */
    private void syncParts(final SyncData[] parts) {
        // A single plain thread runs every part in turn. Each part.start() returns before the next
        // part is set up, and all UI work is passed back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (SyncData part : parts) {
                    // syncError is checked before each part starts. Once any part has reported an
                    // exception through syncException, the remaining parts are skipped. With the
                    // list built in onCreate, a failure in SyncItems leaves SyncModifiers through
                    // SyncFinish unstarted.
                    if (syncError != null) break;
                    // The listener and the partial flag are set before start(), because a running
                    // part reports its status and errors back to this activity.
                    part.setOnEventListner(SyncActivity.this);
                    part.setPartialUpdate(true);
                    part.start();
                }
                // The acknowledgement is sent from the worker thread after the loop ends. The
                // success flag is true only when no part failed, and the error text is passed
                // along (null on success).
                RDMCommandHandler.acknowledgePendingSyncCommand(SyncActivity.this, syncError == null, syncError);
                // Back on the UI thread, the back office online flag mirrors the outcome, and the
                // back office screen opens whether or not a part failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MyApplication) getApplication()).setBackoffice_online(syncError == null);
                        startActivity(new Intent(getApplicationContext(), MainBackofficeActivity.class));
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Error text from the last exception a partial sync part reported; null means no failure so
     * far. It is volatile because the sync callbacks write it and both the worker loop and the UI
     * runnable read it, on different threads.
     */
    private volatile String syncError;

    /**
     * Messages from Base and from the sync parts are only written to the log under TAG. Nothing is
     * shown on screen.
     */
    @Override
    public void message(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void restApiMessage(String message) {
        message(message);
    }

    /**
     * A network-on-main-thread error from a part counts as a sync failure, just like any other
     * exception.
     */
    @Override
    public void internetException(NetworkOnMainThreadException e) {
        syncException(e);
    }

    /**
     * Reports the exception to Sentry and records its text. String.valueOf turns a null message
     * into the text "null", so even an exception without a message leaves syncError non-null and
     * stops the remaining parts.
     */
    @Override
    public void syncException(Exception e) {
        Sentry.captureException(e);
        syncError = String.valueOf(e.getMessage());
    }

    @Override
    public void restartDb() {
    }

    /**
     * A part's stage and its progress, e.g. "Loading items", "35%".
     */
    @Override
    public void updateStatus(final String... status) {
        // Sync parts call this from their worker thread, so the views are updated through
        // runOnUiThread. status[0] is the stage text and status[1] the percentage. The % sign is
        // removed before parsing, so "35%" sets the bar to 35. status[1] must hold digits, with or
        // without the % sign.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.textView17)).setText(status[0]);
                ((ProgressBar) findViewById(R.id.progressBar3)).setProgress(Integer.parseInt(status[1].replace("%", "")));
            }
        });
    }

    /**
     * Marks the register offline and continues on the back office screen with local data. Used for
     * any unsuccessful reply other than 401.
     */
    private void errorResponse() {
        ((MyApplication) getApplication()).setBackoffice_online(false);
        Intent i = new Intent(getApplicationContext(), MainBackofficeActivity.class);
        startActivity(i);
        finish();
        Log.i(TAG, "errorResponse");
    }

    /**
     * Back always leads to the back office screen and finishes this activity, instead of returning
     * to whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), MainBackofficeActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void SendMessage(String message) {

    }

    /**
     * The table's place on its floor plan; an unplaced table has null position_x and position_y.
     */
    private void setFloorPlace(Tables table, JsonObject o) {
        // Every key read here must be present in the table object. A missing key makes get()
        // return null, and the getAs call then throws. position_x and position_y may be JSON null,
        // and the table then keeps null coordinates.
        table.setFloor_plan_id(o.get("floor_plan_id").getAsLong());
        // map_mode arrives as an int. Only 1 turns it on, so 0 or 2 both give false.
        table.setMap_mode(o.get("map_mode").getAsInt() == 1);
        table.setPosition_x(o.get("position_x").isJsonNull() ? null : o.get("position_x").getAsFloat());
        table.setPosition_y(o.get("position_y").isJsonNull() ? null : o.get("position_y").getAsFloat());
        table.setWidth(o.get("width").getAsInt());
        table.setHeight(o.get("height").getAsInt());
        table.setRotation(o.get("rotation").getAsFloat());
        table.setShape(o.get("shape").getAsString());
    }

    /**
     * Returns replace when the element is JSON null, or when it is missing (a null element, caught
     * as NullPointerException). Otherwise it returns the text lowercased, e.g. "#AB12CD" gives
     * "#ab12cd". The replace value itself is returned unchanged, not lowercased.
     */
    private String ifNullString(JsonElement jsonElement, String replace) {
        try {
            if (jsonElement.isJsonNull()) {
                return replace;
            } else {
                return jsonElement.getAsString().toLowerCase();
            }
        } catch (NullPointerException e) {
            return replace;
        }
    }

    /**
     * Background task for the full sync reply. The reply arrives through the constructor, so
     * execute() is called without parameters. doInBackground writes the database and one
     * preferences editor, onProgressUpdate shows each stage, and onPostExecute stores the images
     * and leaves the screen.
     */
    class syncData extends AsyncTask<JsonObject, String, Integer> {

        JsonObject jsonObject;

        public syncData(JsonObject body) {
            this.jsonObject = body;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Works through the reply section by section in a fixed order, because later sections look
         * up rows saved by earlier ones: taxes before items, elements before items, items before
         * dependents and buttons, tabs before buttons, table categories and floor plans before
         * tables. Most sections update rows matched by cloud id and insert the rest. Printers,
         * dependents, tabs, buttons, customers and the customer display are cleared and rebuilt.
         */
        @Override
        protected Integer doInBackground(JsonObject... params) {


            JsonObject jsonRoot = this.jsonObject;
            Log.i(TAG, "syncData response received");

            // err must be present. Only 0 means the reply carries data to store. Any other value
            // skips every section and still returns 1.
            if (jsonRoot.get("err").getAsInt() == 0) {

                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(SyncActivity.this);
                // Every preference written during the sync goes into this one editor, which is
                // applied only near the end of the method. Readers of the default preferences see
                // none of the new settings until all sections have run. An exception that escapes
                // before apply() leaves the stored preferences untouched.
                SharedPreferences.Editor editorPreferences = preferences.edit();
                try {
                    // A missing register_id (get returns null) stores 0. The same register_id
                    // decides, for each printer further on, whether the printer belongs to this
                    // register.
                    editorPreferences.putInt("pref_register_cloud_id", jsonRoot.get("register_id").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_register_cloud_id", 0);
                }
                // Extra fields attached to the Sentry user. telephone and subscription are left
                // out when they are JSON null, because getAsString then throws
                // UnsupportedOperationException and that is caught.
                final Map<String, String> userMap = new HashMap<String, String>();
                try {
                    userMap.put("telephone", jsonRoot.get("user").getAsJsonObject().get("telephone").getAsString());
                } catch (UnsupportedOperationException e) {

                }
                try {
                    userMap.put("subscription", jsonRoot.get("user").getAsJsonObject().get("subscription").getAsString());
                } catch (UnsupportedOperationException e) {

                }
                userMap.put("auth_token", base.auth_token);
                userMap.put("device_id", base.device_id);
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    userMap.put("version", pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The Sentry scope user is built from the sales channel's id and name and the
                // user's e-mail. These are read without any guard, so the keys must be present and
                // non-null for the scope update to go through.
                Sentry.configureScope(scope -> {

                    User user = new User();
                    user.setId(jsonRoot.get("sales_channel").getAsJsonObject().get("id").getAsString());
                    user.setUsername(jsonRoot.get("sales_channel").getAsJsonObject().get("name").getAsString());
                    user.setEmail(jsonRoot.get("user").getAsJsonObject().get("e-mail").getAsString());
                    user.setOthers(userMap);

                    scope.setUser(user);
                });

                try {
                    // publishProgress passes a stage text and a percentage written without a %
                    // sign. onProgressUpdate parses the second value as an int.
                    publishProgress(getResources().getString(R.string.LoadingTaxes), "0");

                    JsonArray jsonArrayTaxes = jsonRoot.get("taxes").getAsJsonArray();

                    for (int i = 0; i < jsonArrayTaxes.size(); i++) {
                        JsonElement element = jsonArrayTaxes.get(i);
                        // Taxes are matched by cloudId. A tax already stored is updated in place,
                        // so it keeps its local row, and the items linked to that row stay linked.
                        Taxes remoteProduct = new Select().from(Taxes.class).where("cloudId = ?", element.getAsJsonObject().get("id").getAsLong()).executeSingle();
                        if (remoteProduct == null) {
                            // A JSON null in any tax field throws UnsupportedOperationException
                            // before save, and that tax is skipped. In the update branch, setters
                            // that ran before the failing field have changed the object in memory,
                            // but the row is not saved.
                            Taxes product = new Taxes();
                            try {
                                product.setCloudId(element.getAsJsonObject().get("id").getAsLong());
                                product.setName(element.getAsJsonObject().get("name").getAsString());
                                // activated and default_tax arrive as ints. Only 1 counts as true.
                                product.setUsed(element.getAsJsonObject().get("activated").getAsInt() == 1);
                                product.setTax(element.getAsJsonObject().get("identifier").getAsInt());
                                product.setCoeficient(element.getAsJsonObject().get("coeficient").getAsDouble());
                                product.setDefault_tax(element.getAsJsonObject().get("default_tax").getAsInt() == 1);
                                product.save();
                            } catch (UnsupportedOperationException e) {
                            }
                        } else {
                            try {
                                remoteProduct.setUsed(element.getAsJsonObject().get("activated").getAsInt() == 1);
                                remoteProduct.setName(element.getAsJsonObject().get("name").getAsString());
                                remoteProduct.setTax(element.getAsJsonObject().get("identifier").getAsInt());
                                remoteProduct.setCoeficient(element.getAsJsonObject().get("coeficient").getAsDouble());
                                remoteProduct.setDefault_tax(element.getAsJsonObject().get("default_tax").getAsInt() == 1);
                                remoteProduct.save();
                            } catch (UnsupportedOperationException e) {
                            }
                        }
                    }
                } catch (SQLiteException e) {

                    // A database error while storing taxes starts the login screen and finishes
                    // this activity. The same handling follows the rate and printer sections.
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    finish();

                }

                //deaktivace kurzů a nastavení nových
                try {
                    // Every stored rate is switched off first, and only rates present in the reply
                    // are switched back on. With A and B stored and B and C received, A stays
                    // stored but inactive, B is updated and C is inserted.
                    new Update(ExchangeRates.class).set("active =?", false).execute();

                    JsonArray jsonArraySuppliers = jsonRoot.get("exchange_rates").getAsJsonArray();

                    for (int i = 0; i < jsonArraySuppliers.size(); i++) {
                        JsonElement element = jsonArraySuppliers.get(i);
                        // Rates are matched on the reply's currency_id, which is stored as the
                        // rate's cloudId.
                        ExchangeRates exchangeRate = new Select().from(ExchangeRates.class).where("cloudId = ?", element.getAsJsonObject().get("currency_id").getAsLong()).executeSingle();
                        if (exchangeRate == null) {
                            try {
                                ExchangeRates supplierElement = new ExchangeRates();
                                supplierElement.setCloudId(element.getAsJsonObject().get("currency_id").getAsLong());
                                supplierElement.setName(element.getAsJsonObject().get("currency_name_code").getAsString());
                                supplierElement.setCurrency_code(element.getAsJsonObject().get("currency_numeric").getAsInt());
                                supplierElement.setCurrency_symbol(element.getAsJsonObject().get("currency_symbol").getAsString());
                                supplierElement.setRate(element.getAsJsonObject().get("currency_rate").getAsDouble());
                                supplierElement.setActive(true);

                                supplierElement.save();
                            } catch (UnsupportedOperationException e) {
                            }
                        } else {
                            try {
                                exchangeRate.setCloudId(element.getAsJsonObject().get("currency_id").getAsLong());
                                exchangeRate.setName(element.getAsJsonObject().get("currency_name_code").getAsString());
                                exchangeRate.setCurrency_code(element.getAsJsonObject().get("currency_numeric").getAsInt());
                                exchangeRate.setCurrency_symbol(element.getAsJsonObject().get("currency_symbol").getAsString());
                                exchangeRate.setRate(element.getAsJsonObject().get("currency_rate").getAsDouble());
                                exchangeRate.setActive(true);
                                exchangeRate.save();
                            } catch (UnsupportedOperationException e) {
                            }
                        }
                    }
                } catch (SQLiteException e) {

                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    finish();

                }
                //nastavení výchozího kurzu
                ExchangeRates exchangeRate = new Select().from(ExchangeRates.class).where("cloudId = ?", jsonRoot.get("sales_channel").getAsJsonObject().get("currency_id").getAsLong()).executeSingle();

                // The sales channel's own currency is always stored active with rate 1 and handed
                // to Base as the currency mode. Because this runs after the rate list, it
                // overrides any rate the list gave the same currency, e.g. a listed rate of 25.1
                // for that currency becomes 1.
                if (exchangeRate == null) {
                    try {

                        ExchangeRates newExchangeRate = new ExchangeRates();
                        newExchangeRate.setCloudId(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_id").getAsLong());
                        newExchangeRate.setName(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_name_code").getAsString());
                        newExchangeRate.setCurrency_code(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_numeric").getAsInt());
                        newExchangeRate.setCurrency_symbol(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_symbol").getAsString());
                        newExchangeRate.setRate(1);
                        newExchangeRate.setActive(true);
                        newExchangeRate.save();
                        // setCurrencyMode runs only when every currency field above could be read.
                        // A JSON null among them skips both the save and the mode change, through
                        // the catch below.
                        base.setCurrencyMode(newExchangeRate);
                    } catch (UnsupportedOperationException e) {
                    }
                } else {
                    try {

                        exchangeRate.setCloudId(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_id").getAsLong());
                        exchangeRate.setName(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_name_code").getAsString());
                        exchangeRate.setCurrency_code(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_numeric").getAsInt());
                        exchangeRate.setCurrency_symbol(jsonRoot.get("sales_channel").getAsJsonObject().get("currency_symbol").getAsString());
                        exchangeRate.setRate(1);
                        exchangeRate.setActive(true);
                        exchangeRate.save();
                        base.setCurrencyMode(exchangeRate);
                    } catch (UnsupportedOperationException e) {
                    }
                }

                //Printers
                try {

                    // All stored printers are deleted and the printer list is rebuilt from the
                    // reply. Local printers the server did not return are gone after a full sync,
                    // which is why onCreate uploads unsynced ones with the request first.
                    publishProgress(getResources().getString(R.string.LoadingPrinters), "0");
                    new Delete().from(Printers.class).execute();
                    JsonArray jsonArrayPrinters = jsonRoot.get("printers").getAsJsonArray();

                    for (int i = 0; i < jsonArrayPrinters.size(); i++) {
                        JsonElement element = jsonArrayPrinters.get(i);
                        Printers remoteSupplier = new Select().from(Printers.class).where("cloud_id = ?", element.getAsJsonObject().get("id").getAsLong()).executeSingle();

                        if (remoteSupplier == null) {
                            try {
                                Printers printerEntity = new Printers();
                                printerEntity.setCloud_id(element.getAsJsonObject().get("id").getAsLong());

                                // Printers of this register keep their device name and printer
                                // type. A printer of another register gets the device name "Cloud"
                                // and type 99, which keeps it out of the upload onCreate builds.
                                // For example, register 4 receiving a printer with register_id 7
                                // stores it as "Cloud" with type 99.
                                if (jsonRoot.get("register_id").getAsInt() == element.getAsJsonObject().get("register_id").getAsInt()) {
                                    printerEntity.setDevice_name(element.getAsJsonObject().get("device_name").getAsString());
                                } else {
                                    printerEntity.setDevice_name("Cloud");
                                }
                                printerEntity.setDevtype(element.getAsJsonObject().get("devtype").getAsInt());
                                // printer_name and mac_adress are optional. A missing key
                                // (NullPointerException) and a JSON null
                                // (UnsupportedOperationException) both store an empty name or
                                // address.
                                try {
                                    printerEntity.setPrinter_name(element.getAsJsonObject().get("printer_name").getAsString());
                                } catch (NullPointerException | UnsupportedOperationException e) {
                                    printerEntity.setPrinter_name("");
                                }
                                try {
                                    printerEntity.setMac_adress(element.getAsJsonObject().get("mac_adress").getAsString());
                                } catch (NullPointerException | UnsupportedOperationException e) {
                                    printerEntity.setMac_adress("");
                                }
                                printerEntity.setPrinter_model(element.getAsJsonObject().get("printer_model").getAsString());
                                printerEntity.setCodepage(element.getAsJsonObject().get("codepage").getAsString());
                                printerEntity.setClip_to(element.getAsJsonObject().get("clip_to").getAsInt());
                                printerEntity.setWidth_of_paper(element.getAsJsonObject().get("width_of_paper").getAsInt());
                                printerEntity.setAmount_chars_on_line(element.getAsJsonObject().get("amount_chars_on_line").getAsInt());
                                printerEntity.setActive(element.getAsJsonObject().get("activated").getAsInt() == 1);
                                if (jsonRoot.get("register_id").getAsInt() == element.getAsJsonObject().get("register_id").getAsInt()) {
                                    printerEntity.setPrinter_type(element.getAsJsonObject().get("printer_type").getAsInt());
                                } else {
                                    printerEntity.setPrinter_type(99);
                                }
                                printerEntity.save();
                            } catch (UnsupportedOperationException e) {
                            }
                        } else {
                            // The update branch applies the same register rules as the insert
                            // branch above: this register's printers keep their name and type, and
                            // other registers' printers become "Cloud" with type 99.
                            try {
                                if (jsonRoot.get("register_id").getAsInt() == element.getAsJsonObject().get("register_id").getAsInt()) {
                                    remoteSupplier.setDevice_name(element.getAsJsonObject().get("device_name").getAsString());
                                } else {
                                    remoteSupplier.setDevice_name("Cloud");
                                }
                                remoteSupplier.setDevtype(element.getAsJsonObject().get("devtype").getAsInt());
                                try {
                                    remoteSupplier.setPrinter_name(element.getAsJsonObject().get("printer_name").getAsString());
                                } catch (NullPointerException | UnsupportedOperationException e) {
                                    remoteSupplier.setPrinter_name("");
                                }
                                try {
                                    remoteSupplier.setMac_adress(element.getAsJsonObject().get("mac_adress").getAsString());
                                } catch (NullPointerException | UnsupportedOperationException e) {
                                    remoteSupplier.setMac_adress("");
                                }
                                remoteSupplier.setPrinter_model(element.getAsJsonObject().get("printer_model").getAsString());
                                remoteSupplier.setCodepage(element.getAsJsonObject().get("codepage").getAsString());
                                remoteSupplier.setClip_to(element.getAsJsonObject().get("clip_to").getAsInt());
                                remoteSupplier.setWidth_of_paper(element.getAsJsonObject().get("width_of_paper").getAsInt());
                                remoteSupplier.setAmount_chars_on_line(element.getAsJsonObject().get("amount_chars_on_line").getAsInt());
                                remoteSupplier.setActive(element.getAsJsonObject().get("activated").getAsInt() == 1);
                                if (jsonRoot.get("register_id").getAsInt() == element.getAsJsonObject().get("register_id").getAsInt()) {
                                    remoteSupplier.setPrinter_type(element.getAsJsonObject().get("printer_type").getAsInt());
                                } else {
                                    remoteSupplier.setPrinter_type(99);
                                }
                                remoteSupplier.save();
                            } catch (UnsupportedOperationException e) {
                            }
                        }
                    }
                } catch (SQLiteException e) {

                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    finish();

                }


                //Payments options
                publishProgress(getResources().getString(R.string.LoadingPayments), "8");
                // Payments follow the same pattern as rates, only with a used flag. All rows are
                // marked unused, then each option in the reply is inserted or updated and marked
                // used, so options the back office dropped stay stored but unused.
                JsonArray jsonArrayPayments = jsonRoot.get("payments").getAsJsonArray();
                new Update(PaymentOptions.class).set("used = 0").execute();
                for (int i = 0; i < jsonArrayPayments.size(); i++) {
                    JsonElement element = jsonArrayPayments.get(i);
                    PaymentOptions payment = new Select().from(PaymentOptions.class).where("cloudId = ?", element.getAsJsonObject().get("payment_id").getAsLong()).executeSingle();
                    if (payment == null) {
                        PaymentOptions paymentModel = new PaymentOptions();
                        paymentModel.setCloudId(element.getAsJsonObject().get("payment_id").getAsLong());
                        paymentModel.setName(element.getAsJsonObject().get("payment_name").getAsString());
                        paymentModel.setCash_tender(element.getAsJsonObject().get("cash_tenders").getAsInt() == 1);
                        paymentModel.setTips(element.getAsJsonObject().get("tips").getAsInt() == 1);
                        paymentModel.setInternal(element.getAsJsonObject().get("internal").getAsInt() == 1);
                        paymentModel.setRefundable(element.getAsJsonObject().get("refundable").getAsInt() == 1);
                        paymentModel.setIban(JsonUtils.ifNullString(element.getAsJsonObject().get("iban"), null));
                        paymentModel.setUsed(true);
                        paymentModel.save();
                    } else {

                        payment.setTips(element.getAsJsonObject().get("tips").getAsInt() == 1);
                        payment.setInternal(element.getAsJsonObject().get("internal").getAsInt() == 1);
                        payment.setCash_tender(element.getAsJsonObject().get("cash_tenders").getAsInt() == 1);
                        payment.setRefundable(element.getAsJsonObject().get("refundable").getAsInt() == 1);
                        payment.setIban(JsonUtils.ifNullString(element.getAsJsonObject().get("iban"), null));
                        payment.setUsed(true);
                        payment.save();
                    }
                }

                //Transport options
                JsonArray jsonArrayTransports = jsonRoot.get("transports").getAsJsonArray();
                // Transport options use the same pattern: every row is marked unused, and those
                // present in the reply are marked used again.
                new Update(TransportOptions.class).set("used = 0").execute();
                for (int i = 0; i < jsonArrayTransports.size(); i++) {
                    JsonElement element = jsonArrayTransports.get(i);
                    TransportOptions transport = new Select().from(TransportOptions.class).where("cloudId = ?", element.getAsJsonObject().get("id").getAsLong()).executeSingle();
                    if (transport == null) {
                        TransportOptions transportModel = new TransportOptions();
                        transportModel.setCloudId(element.getAsJsonObject().get("id").getAsLong());
                        transportModel.setName(element.getAsJsonObject().get("name").getAsString());
                        transportModel.setShipping(element.getAsJsonObject().get("shipping").getAsInt() == 1);
                        transportModel.setTransport_type_id(element.getAsJsonObject().get("transport_type_id").getAsInt());
                        transportModel.setUsed(true);
                        transportModel.save();
                    } else {
                        transport.setName(element.getAsJsonObject().get("name").getAsString());
                        transport.setShipping(element.getAsJsonObject().get("shipping").getAsInt() == 1);
                        transport.setTransport_type_id(element.getAsJsonObject().get("transport_type_id").getAsInt());
                        transport.setUsed(true);

                        transport.save();
                    }
                }

                // The register, register settings and receipt objects are read here without any
                // guard, and many sections below depend on them, so all three must be present in
                // the reply.
                JsonObject jsonRegister = jsonRoot.get("register").getAsJsonObject();
                JsonObject jsonSettings = jsonRoot.get("register_settings").getAsJsonObject();
                JsonObject jsonReceipt = jsonRoot.get("receipt").getAsJsonObject();

                try {
                    // pushy_enabled 1 turns the flag on. A missing key stores false.
                    editorPreferences.putBoolean("pref_pushy_enabled", jsonRegister.get("pushy_enabled").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_pushy_enabled", false);
                }

                publishProgress(getResources().getString(R.string.LoadingShifts), "16");
                // All shifts are unlocked before the reply's shifts are applied.
                new Update(Shifts.class).set("locked = ?", false).execute();
                // If shifts is missing or is not an array, the NullPointerException or
                // IllegalStateException is swallowed and every shift is skipped. The
                // pref_is_waiter value put just before still stays in the editor.
                try {
                    // pref_is_waiter holds the register's parent_id, or 0 when it is JSON null.
                    // The same null test decides below whether each shift is local.
                    editorPreferences.putInt("pref_is_waiter", jsonRegister.get("parent_id").isJsonNull() ? 0 : jsonRegister.get("parent_id").getAsInt());

                    JsonArray jsonArrayShifts = jsonRoot.get("shifts").getAsJsonArray();

                    for (int i = 0; i < jsonArrayShifts.size(); i++) {
                        JsonElement element = jsonArrayShifts.get(i);
                        // Shifts are matched by cloudId and updated in place; shifts not found
                        // locally are inserted.
                        Shifts remoteShift = new Select().from(Shifts.class).where("cloudId = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                        if (remoteShift == null) {
                            Shifts shift = new Shifts();
                            shift.setCloudId(element.getAsJsonObject().get("id").getAsLong());
                            shift.setRegister_id(element.getAsJsonObject().get("register_id").getAsLong());
                            shift.setAmountOnOpen(element.getAsJsonObject().get("start").getAsDouble());
                            // A shift whose end amount is JSON null is stored with 0 as its
                            // closing amount.
                            try {
                                shift.setAmountOnClose(element.getAsJsonObject().get("end").getAsDouble());
                            } catch (UnsupportedOperationException e) {
                                shift.setAmountOnClose(0d);
                            }
                            try {
                                // Employees are looked up by cloud id in the local table. The
                                // employee section runs later in this method, so an employee first
                                // added by this reply is not found yet and the link stays null. A
                                // JSON null id also gives null.
                                shift.setEmployee_open(new Select().from(Employees.class).where("cloudId = ?", element.getAsJsonObject().get("start_employee_id").getAsLong()).executeSingle());
                            } catch (UnsupportedOperationException e) {
                                shift.setEmployee_open(null);
                            }
                            try {

                                shift.setEmployee_close(new Select().from(Employees.class).where("cloudId = ?", element.getAsJsonObject().get("end_employee_id").getAsLong()).executeSingle());
                            } catch (UnsupportedOperationException e) {
                                shift.setEmployee_close(null);
                            }
                            // The reply gives times in seconds, and they are stored in
                            // milliseconds, e.g. 1500 becomes 1500000.
                            shift.setStartTime(element.getAsJsonObject().get("start_time").getAsLong() * 1000);
                            shift.setEndTime(element.getAsJsonObject().get("end_time").getAsLong() * 1000);
                            // A shift counts as local when the register's parent_id is JSON null.
                            shift.setLocal(jsonRegister.get("parent_id").isJsonNull());
                            shift.save();
                        } else {
                            remoteShift.setRegister_id(element.getAsJsonObject().get("register_id").getAsLong());
                            remoteShift.setAmountOnOpen(element.getAsJsonObject().get("start").getAsDouble());
                            try {
                                remoteShift.setAmountOnClose(element.getAsJsonObject().get("end").getAsDouble());
                            } catch (UnsupportedOperationException e) {
                                remoteShift.setAmountOnClose(0d);
                            }
                            try {
                                remoteShift.setEmployee_open(new Select().from(Employees.class).where("cloudId = ?", element.getAsJsonObject().get("start_employee_id").getAsLong()).executeSingle());
                            } catch (UnsupportedOperationException e) {
                                remoteShift.setEmployee_open(null);
                            }
                            try {

                                remoteShift.setEmployee_close(new Select().from(Employees.class).where("cloudId = ?", element.getAsJsonObject().get("end_employee_id").getAsLong()).executeSingle());
                            } catch (UnsupportedOperationException e) {
                                remoteShift.setEmployee_close(null);
                            }
                            remoteShift.setStartTime(element.getAsJsonObject().get("start_time").getAsLong() * 1000);
                            remoteShift.setEndTime(element.getAsJsonObject().get("end_time").getAsLong() * 1000);
                            remoteShift.setLocal(jsonRegister.get("parent_id").isJsonNull());
                            remoteShift.save();
                        }
                    }
                } catch (IllegalStateException e) {


                } catch (NullPointerException e) {
                }

                //Receipt
                publishProgress(getResources().getString(R.string.LoadingReceiptData), "24");
                //nastavení preferencí o tržnici
                //nastavení preferencí o účtence
                try {
                    // From here on, each setting falls back to its default only for the exception
                    // its own catch names: NullPointerException when the key is missing,
                    // UnsupportedOperationException when the value is JSON null.
                    editorPreferences.putBoolean("pref_store_mock_address", jsonRoot.get("sales_channel").getAsJsonObject().get("is_store_mock_address").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_store_mock_address", false);
                }
                try {
                    // The language code defaults to "cs" when the sales channel has no
                    // language_code key.
                    editorPreferences.putString("pref_language_code", jsonRoot.get("sales_channel").getAsJsonObject().get("language_code").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_language_code", "cs");
                }
                try {
                    editorPreferences.putBoolean("pref_vat_payer", jsonRoot.get("sales_channel").getAsJsonObject().get("is_vat_payer").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_vat_payer", true);
                }
                try {
                    // Longitude and latitude fall back to fixed default coordinates when the sales
                    // channel lacks these keys.
                    editorPreferences.putFloat("pref_store_longitude", jsonRoot.get("sales_channel").getAsJsonObject().get("store_longitude").getAsFloat());
                } catch (NullPointerException e) {
                    editorPreferences.putFloat("pref_store_longitude", 14.450998f);
                }
                try {
                    editorPreferences.putFloat("pref_store_latitude", jsonRoot.get("sales_channel").getAsJsonObject().get("store_latitude").getAsFloat());
                } catch (NullPointerException e) {
                    editorPreferences.putFloat("pref_store_latitude", 50.120500f);
                }
                try {
                    editorPreferences.putString("pref_ticket_name", jsonReceipt.get("store_name").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_ticket_name", "Váš obchod");
                }
                try {
                    // The operator line handles both a missing key and JSON null, and stores an
                    // empty line either way.
                    editorPreferences.putString("pref_ticket_operator", jsonReceipt.get("operator").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_operator", "");
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_ticket_operator", "");
                }
                try {
                    editorPreferences.putString("pref_ticket_street", jsonReceipt.get("street").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_ticket_street", "Vaše adresa");
                }
                try {
                    editorPreferences.putString("pref_ticket_city", jsonReceipt.get("city").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_ticket_city", "Město");
                }
                try {
                    editorPreferences.putString("pref_ticket_postcode", jsonReceipt.get("postcode").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_ticket_postcode", "PSČ");
                }
                try {
                    // The company id falls back to a fixed default only when the value is JSON
                    // null. A missing key is not caught here.
                    editorPreferences.putString("pref_ticket_ic", jsonReceipt.get("ico").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_ic", "12345678");
                }
                try {
                    editorPreferences.putString("pref_ticket_dic", jsonReceipt.get("dic").getAsString());
                } catch (UnsupportedOperationException e) {
                    // putString with a null value removes the key from the stored preferences. A
                    // JSON null dic therefore leaves no stored value, and readers get whatever
                    // default they pass. The same applies to the other null fallbacks below.
                    editorPreferences.putString("pref_ticket_dic", null);
                }
                try {
                    editorPreferences.putString("pref_ticket_under_store_info_text", jsonReceipt.get("text_under_store_info").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_under_store_info_text", null);
                }
                try {
                    editorPreferences.putString("pref_ticket_footer_text", jsonReceipt.get("text_thanks").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_footer_text", null);
                }
                try {
                    // The logo flag is true whenever img_header holds a value and false when it is
                    // JSON null. onPostExecute downloads the logo only when this flag is set, and
                    // it does the same for the footer with its own flag.
                    editorPreferences.putBoolean("pref_ticket_print_logo", jsonReceipt.get("img_header").getAsString() != null);
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putBoolean("pref_ticket_print_logo", false);
                }
                try {
                    editorPreferences.putBoolean("pref_ticket_print_footer", jsonReceipt.get("img_footer").getAsString() != null);
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putBoolean("pref_ticket_print_footer", false);
                }
                // Picks the image size from the active printer with clip_to 1, which the printer
                // section above has just rebuilt. A paper width above 60 gives "content-size" and
                // anything else "thumb", so 80 gives content-size and 58 gives thumb. With no such
                // printer, the NullPointerException keeps "thumb".
                Printers printer = new Select().from(Printers.class).where("active AND clip_to=?", 1).executeSingle();
                String imageSize = "thumb";
                try {
                    imageSize = printer.getWidth_of_paper() > 60 ? "content-size" : "thumb";
                } catch (NullPointerException e) {
                }

                try {
                    // The logo address combines the image prefix, the chosen size folder and the
                    // file name. The file name alone is stored below as well, because
                    // onPostExecute saves the downloaded logo under that name.
                    editorPreferences.putString("pref_ticket_logo_src", "https://cdn.pos-cloud.example/images/" + imageSize + "/" + jsonReceipt.get("image_header_src").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_logo_src", null);
                }
                try {
                    editorPreferences.putString("pref_ticket_footer_src", "https://cdn.pos-cloud.example/images/" + imageSize + "/" + jsonReceipt.get("image_footer_src").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_footer_src", null);
                }
                try {
                    editorPreferences.putString("pref_ticket_logo_src_name", jsonReceipt.get("image_header_src").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_logo_src_name", null);
                }
                try {
                    editorPreferences.putString("pref_ticket_footer_src_name", jsonReceipt.get("image_footer_src").getAsString());
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putString("pref_ticket_footer_src_name", null);
                }

                try {
                    // powered_by defaults to true when the value is JSON null.
                    editorPreferences.putBoolean("pref_ticket_powered_by", jsonReceipt.get("powered_by").getAsInt() == 1);
                } catch (UnsupportedOperationException e) {
                    editorPreferences.putBoolean("pref_ticket_powered_by", true);
                }


                //Settings
                publishProgress(getResources().getString(R.string.LoadingSettings), "32");
                try {
                    // need_sync_after_start defaults to true when the register settings lack the
                    // key.
                    editorPreferences.putBoolean("pref_need_sync_after_start", jsonSettings.get("need_sync_after_start").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_need_sync_after_start", true);
                }

                try {
                    editorPreferences.putBoolean("pref_is_check_short", jsonSettings.get("is_check_short").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_is_check_short", false);
                }

                try {
                    // mobile_sync is read from the top level of the reply, not from the register
                    // settings.
                    editorPreferences.putBoolean("pref_use_mobile_sync", jsonRoot.get("mobile_sync").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_mobile_sync", false);
                }

                try {
                    editorPreferences.putBoolean("pref_restrict_backoffice_on_sim", jsonSettings.get("pref_restrict_backoffice_on_sim").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_restrict_backoffice_on_sim", false);
                }
                try {
                    editorPreferences.putBoolean("pref_is_active_price_of_order_on_ticket", jsonSettings.get("active_price_of_order_on_ticket").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_is_active_price_of_order_on_ticket", false);
                }
                try {
                    editorPreferences.putBoolean("pref_use_customers", jsonSettings.get("customers").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_customers", false);
                }
                try {
                    editorPreferences.putBoolean("pref_use_online_order", jsonSettings.get("online_store").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_online_order", false);
                }
                try {
                    editorPreferences.putBoolean("pref_report_by_items", jsonSettings.get("report_by_items").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_report_by_items", false);
                }
                try {
                    editorPreferences.putBoolean("pref_report_shift_hidden", jsonSettings.get("report_shift_hidden").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_report_shift_hidden", false);
                }
                try {
                    editorPreferences.putBoolean("pref_restrict_backoofice_on_sim", jsonSettings.get("restrict_backoofice_on_sim").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_restrict_backoofice_on_sim", false);
                }
                try {
                    editorPreferences.putBoolean("pref_audio_reader", jsonSettings.get("pref_audio_reader").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_audio_reader", false);
                }
                try {
                    editorPreferences.putBoolean("pref_copy_bon", jsonSettings.get("copy_bon").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_copy_bon", false);
                }
                try {
                    editorPreferences.putBoolean("pref_allow_modul_warehouse", jsonSettings.get("pref_allow_modul_warehouse").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_allow_modul_warehouse", false);
                }
                // The cash desk name goes through the local ifNullString, so it is stored
                // lowercased: "Bar 1" becomes "bar 1", and a missing or null name stores an empty
                // one.
                editorPreferences.putString("pref_cashdesk_name", ifNullString(jsonSettings.get("name"), ""));

                try {
                    editorPreferences.putBoolean("pref_use_shifts", jsonSettings.get("shifts").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_shifts", false);
                }
                try {
                    editorPreferences.putBoolean("pref_use_manager", jsonSettings.get("manager").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_manager", false);
                }


                try {
                    editorPreferences.putBoolean("pref_customer_discount", jsonSettings.get("customer_discount").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_customer_discount", false);
                }

                try {
                    editorPreferences.putBoolean("pref_flatten_receipt", jsonSettings.get("flatten_receipt").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_flatten_receipt", false);
                }

                try {
                    editorPreferences.putBoolean("pref_use_checks", jsonSettings.get("checks").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_checks", false);
                }
                try {
                    editorPreferences.putBoolean("pref_use_checks_default", jsonSettings.get("checks_default").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_checks_default", false);
                }
                try {
                    editorPreferences.putBoolean("pref_logout_after_close_order", jsonSettings.get("logout_after_close_order").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_logout_after_close_order", false);
                }
                try {
                    // The device name falls back to the sales channel's name. If that is missing
                    // too, nothing is written and the previously stored name remains.
                    editorPreferences.putString("pref_name_of_device", jsonSettings.get("name_of_device").getAsString());
                } catch (NullPointerException e) {
                    try {
                        editorPreferences.putString("pref_name_of_device", jsonRoot.get("sales_channel").getAsJsonObject().get("name").getAsString());
                    } catch (NullPointerException e1) {

                    }
                }
                try {
                    editorPreferences.putBoolean("pref_print_with_minus", jsonSettings.get("print_with_minus").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_print_with_minus", false);
                }

                try {
                    editorPreferences.putBoolean("pref_beep_on", jsonSettings.get("sounds").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_beep_on", false);
                }

                try {
                    editorPreferences.putBoolean("pref_allow_fullscreen", jsonSettings.get("fullscreen").getAsInt() == 1);
                } catch (NullPointerException e) {
                    // Without a fullscreen setting, fullscreen is turned on only when the device's
                    // model string matches one specific model.
                    editorPreferences.putBoolean("pref_allow_fullscreen", android.os.Build.MODEL.equals("CITAQ H14"));
                }

                try {
                    editorPreferences.putBoolean("pref_keep_screen_on", jsonSettings.get("keep_screen_on").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_keep_screen_on", true);
                }

                try {
                    editorPreferences.putBoolean("pref_use_payinpayout", jsonSettings.get("payinpayout").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_payinpayout", false);
                }

                try {
                    editorPreferences.putBoolean("pref_use_tables", jsonSettings.get("tables").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_tables", false);
                }

                try {
                    editorPreferences.putBoolean("pref_rounded_price", jsonSettings.get("rounded_price").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_rounded_price", false);
                }
                try {
                    // Numeric settings are stored exactly as sent, and missing keys fall back to
                    // fixed defaults such as 30 here.
                    editorPreferences.putInt("pref_timeout_receipt_send", jsonSettings.get("timeout_receipt_send").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_timeout_receipt_send", 30);
                }
                try {
                    editorPreferences.putBoolean("pref_send_invoice_by_mail", jsonSettings.get("send_invoice_by_mail").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_send_invoice_by_mail", false);
                }
                try {
                    editorPreferences.putBoolean("pref_print_eet_button", jsonSettings.get("print_eet_button").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_print_eet_button", false);
                }
                try {
                    editorPreferences.putBoolean("pref_eet_toggle", jsonSettings.get("pref_eet_toggle").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_eet_toggle", true);
                }
                try {
                    editorPreferences.putBoolean("pref_eet_default", jsonSettings.get("eet_default").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_eet_default", true);
                }
                try {
                    editorPreferences.putBoolean("pref_print_button", jsonSettings.get("print_button").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_print_button", true);
                }
                try {
                    editorPreferences.putBoolean("pref_noprint_button", jsonSettings.get("noprint_button").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_noprint_button", false);
                }
                try {
                    editorPreferences.putBoolean("pref_default_calc", jsonSettings.get("default_calc").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_default_calc", true);
                }
                try {
                    editorPreferences.putInt("pref_reset_report_at", jsonSettings.get("reset_report_at").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_reset_report_at", 0);
                }
                try {
                    editorPreferences.putLong("pref_limit_on_receipt", jsonSettings.get("limit_on_receipt").getAsLong());
                } catch (NullPointerException e) {
                    editorPreferences.putLong("pref_limit_on_receipt", 10000000);
                }
                try {
                    editorPreferences.putInt("pref_image_screen_type_pos_layout", jsonSettings.get("image_screen_type_pos_layout").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_image_screen_type_pos_layout", 0);
                }

                try {
                    editorPreferences.putString("pref_default_calc_name", jsonSettings.get("default_name_of_fast_sell").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_default_calc_name", "Položka");
                }
                try {
                    editorPreferences.putString("pref_default_eet_sign", jsonSettings.get("eet_sign").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_default_eet_sign", "Zaslat do EET");
                }
                try {
                    editorPreferences.putString("pref_default_eet_sign", jsonSettings.get("eet_sign").getAsString());
                } catch (NullPointerException e) {
                    editorPreferences.putString("pref_default_eet_sign", "Zaslat do EET");
                }
                try {
                    editorPreferences.putInt("pref_default_screen", jsonSettings.get("default_screen").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_default_screen", 0);
                }
                try {
                    editorPreferences.putBoolean("pref_allow_change_sales_channel", jsonSettings.get("pref_allow_change_sales_channel").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_allow_change_sales_channel", true);
                }
                try {
                    editorPreferences.putBoolean("pref_allow_change_eet_cert", jsonSettings.get("pref_allow_change_eet_cert").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_allow_change_eet_cert", true);
                }
                try {
                    editorPreferences.putBoolean("pref_allow_show_changelog", jsonSettings.get("pref_allow_show_changelog").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_allow_show_changelog", false);
                }

                try {
                    editorPreferences.putBoolean("pref_report_by_categories", jsonSettings.get("report_by_categories").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_report_by_categories", false);
                }

                try {
                    editorPreferences.putBoolean("pref_report_by_suppliers", jsonSettings.get("report_by_suppliers").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_report_by_suppliers", false);
                }

                try {
                    editorPreferences.putBoolean("pref_report_by_deprecated", jsonSettings.get("report_by_deprecated").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_report_by_deprecated", false);
                }

                try {
                    editorPreferences.putBoolean("pref_allow_print_note_on_receipt", jsonSettings.get("allow_print_note_on_receipt").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_allow_print_note_on_receipt", false);
                }

                try {
                    editorPreferences.putBoolean("pref_ask_on_name_of_item_in_calc", jsonSettings.get("ask_on_name_of_item_in_calc").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_ask_on_name_of_item_in_calc", true);
                }

                try {
                    editorPreferences.putBoolean("pref_open_cash_drawer", jsonSettings.get("cash_drawer").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_open_cash_drawer", false);
                }

                try {
                    editorPreferences.putBoolean("pref_receipt_auto_copy", jsonSettings.get("receipt_auto_copy").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_receipt_auto_copy", false);
                }
                try {
                    editorPreferences.putBoolean("pref_timeclock_alert", jsonSettings.get("timeclock_alert").getAsInt() == 1);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_timeclock_alert", false);
                }

                try {
                    editorPreferences.putInt("pref_width_product", jsonSettings.get("size_of_item").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_width_product", 157);
                }
                try {
                    // For is_register_ordinal, only a NumberFormatException writes false. A
                    // missing key or JSON null writes nothing, so the value from an earlier sync
                    // stays in place.
                    editorPreferences.putBoolean("pref_is_local_invoice_id", jsonSettings.get("is_register_ordinal").getAsBoolean());
                } catch (NullPointerException e) {
                } catch (UnsupportedOperationException e) {
                } catch (NumberFormatException e) {
                    editorPreferences.putBoolean("pref_is_local_invoice_id", false);
                }
                try {
                    // invoice_id works the same way: only a NumberFormatException writes 0, and a
                    // missing or null value keeps the stored number.
                    editorPreferences.putLong("pref_invoice_id", jsonSettings.get("invoice_id").getAsLong());
                } catch (NullPointerException e) {
                } catch (UnsupportedOperationException e) {
                } catch (NumberFormatException e) {
                    editorPreferences.putLong("pref_invoice_id", 0);
                }
                try {
                    // The invoice prefix and suffix are written only when present and non-null;
                    // otherwise the earlier values are kept.
                    editorPreferences.putString("pref_prefix_invoice_id", jsonSettings.get("invoice_id_prefix").getAsString());
                } catch (NullPointerException e) {
                } catch (UnsupportedOperationException e) {
                }
                try {
                    editorPreferences.putString("pref_subfix_invoice_id", jsonSettings.get("invoice_id_subfix").getAsString());
                } catch (NullPointerException e) {
                } catch (UnsupportedOperationException e) {
                }

                try {
                    // The kitchen and bar order counters default to 0 when their keys are missing.
                    editorPreferences.putInt("pref_order_id_kitchen", jsonSettings.get("order_kitchen_id").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_order_id_kitchen", 0);
                }
                try {
                    editorPreferences.putInt("pref_order_id_bar", jsonSettings.get("order_bar_id").getAsInt());
                } catch (NullPointerException e) {
                    editorPreferences.putInt("pref_order_id_bar", 0);
                }

                //CustomerDisplay
                try {
                    // One RuntimeException catch wraps the whole customer display block. If
                    // customer_display is missing or is not an object, none of these keys is
                    // written and the earlier values remain. A failure partway through keeps the
                    // keys already put.
                    JsonObject customer_display = jsonRoot.get("customer_display").getAsJsonObject();

                    try {
                        // Customer display images use the retina size folder. A JSON null file
                        // name stores null, which removes the key.
                        editorPreferences.putString("pref_cudi_welcome_image_src", "https://cdn.pos-cloud.example/images/retina/" + customer_display.get("image_welcome_src").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_welcome_image_src", null);
                    }
                    try {
                        editorPreferences.putString("pref_cudi_onsale_image_src", "https://cdn.pos-cloud.example/images/retina/" + customer_display.get("image_onsale_src").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_onsale_image_src", null);
                    }
                    try {
                        editorPreferences.putString("pref_cudi_thanks_you_image_src", "https://cdn.pos-cloud.example/images/retina/" + customer_display.get("image_thanks_you_src").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_thanks_you_image_src", null);
                    }
                    try {
                        editorPreferences.putString("pref_cudi_payment_receive_image_src", "https://cdn.pos-cloud.example/images/retina/" + customer_display.get("image_payment_receive_src").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_payment_receive_image_src", null);
                    }
                    try {
                        editorPreferences.putString("pref_cudi_logo_image_src", "https://cdn.pos-cloud.example/images/retina/" + customer_display.get("image_logo_src").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_logo_image_src", null);
                    }

                    try {
                        // Customer display texts fall back to an empty text when their value is
                        // JSON null.
                        editorPreferences.putString("pref_cudi_text_thanks_first", customer_display.get("text_thanks_first").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_text_thanks_first", "");
                    }
                    try {
                        editorPreferences.putString("pref_cudi_text_thanks_second", customer_display.get("text_thanks_second").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_text_thanks_second", "");
                    }
                    try {
                        editorPreferences.putString("pref_cudi_text_payment_receive", customer_display.get("text_payment_receive").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_text_payment_receive", "");
                    }
                    try {
                        editorPreferences.putString("pref_cudi_text_choose_payment", customer_display.get("text_choose_payment").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_cudi_text_choose_payment", "");
                    }
                } catch (RuntimeException e) {

                }


                // custom_buttons is read without a guard, so it must be present and must not be
                // JSON null.
                editorPreferences.putString("pref_custom_buttons", jsonSettings.get("custom_buttons").getAsString());

                try {
                    // The single CustomerDisplay row is deleted and recreated, enabled and with
                    // diacritics, from data_circle. onCreate reads this row to set up the bus next
                    // time. If data_circle is not an object, the IllegalStateException is caught
                    // after the delete, so no row is stored.
                    new Delete().from(CustomerDisplay.class).execute();

                    CustomerDisplay customerDisplay = new CustomerDisplay();
                    customerDisplay.setEnable(true);
                    customerDisplay.setDiacritics(true);
                    customerDisplay.setColorBackground(jsonSettings.get("data_circle").getAsJsonObject().get("backgroundColorOnTFT").getAsString());
                    customerDisplay.setColorFont(jsonSettings.get("data_circle").getAsJsonObject().get("fontColorOnTFT").getAsString());
                    customerDisplay.setStoreName(jsonSettings.get("data_circle").getAsJsonObject().get("storeNameFirstLineOnTFT").getAsString());
                    customerDisplay.setStoreNameSecondLine(jsonSettings.get("data_circle").getAsJsonObject().get("storeNameSecondLineOnTFT").getAsString());
                    customerDisplay.setWelcomeFirstLine(jsonSettings.get("data_circle").getAsJsonObject().get("welcomeOnTFTFirstLine").getAsString());
                    customerDisplay.setWelcomeSecondLine(jsonSettings.get("data_circle").getAsJsonObject().get("welcomeOnTFTSecondLine").getAsString());
                    customerDisplay.setWelcomeThirdLine(jsonSettings.get("data_circle").getAsJsonObject().get("welcomeOnTFTThirdLine").getAsString());
                    customerDisplay.setWelcomeFourthLine(jsonSettings.get("data_circle").getAsJsonObject().get("welcomeOnTFTFourthLine").getAsString());
                    customerDisplay.setThanksFirstLine(jsonSettings.get("data_circle").getAsJsonObject().get("thanksOnTFTFirstLine").getAsString());
                    customerDisplay.setThanksSecondLine(jsonSettings.get("data_circle").getAsJsonObject().get("thanksOnTFTSecondLine").getAsString());
                    customerDisplay.setThanksThirdLine(jsonSettings.get("data_circle").getAsJsonObject().get("thanksOnTFTThirdLine").getAsString());
                    customerDisplay.setThanksFourthLine(jsonSettings.get("data_circle").getAsJsonObject().get("thanksOnTFTFourthLine").getAsString());

                    customerDisplay.save();
                } catch (IllegalStateException e) {

                }
                //categories
                publishProgress(getResources().getString(R.string.LoadingElements), "35");

                // Element categories are upserted by cloud_id before the elements, because
                // elements link to them.
                JsonArray jsonArrayCategories = jsonRoot.get("element_categories").getAsJsonArray();

                for (int i = 0; i < jsonArrayCategories.size(); i++) {
                    // Every 1000 rows the stage text is published again with the count and the
                    // total, e.g. row 2000 of 2500 shows the elements text followed by 2000
                    // (2500). The percentage stays at 35.
                    if (i % 1000 == 0 && i != 0) {
                        publishProgress(getResources().getString(R.string.LoadingElements) + " " + i + " (" + jsonArrayCategories.size() + ")", "35");
                    }
                    JsonElement element = jsonArrayCategories.get(i);
                    ElementCategory remoteElementCategory = new Select().from(ElementCategory.class).where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();

                    if (remoteElementCategory == null) {

                        ElementCategory elementCategory = new ElementCategory();
                        try {
                            // Any failure reading the name, whether the key is missing or the
                            // value is JSON null, stores an empty name.
                            elementCategory.setName(element.getAsJsonObject().get("name").getAsString());
                        } catch (Exception e) {
                            elementCategory.setName("");
                        }
                        elementCategory.setCloud_id(element.getAsJsonObject().get("id").getAsInt());
                        elementCategory.save();
                    } else {
                        try {
                            remoteElementCategory.setName(element.getAsJsonObject().get("name").getAsString());
                        } catch (Exception e) {
                            remoteElementCategory.setName("");
                        }
                        remoteElementCategory.save();
                    }
                }


                //preferences use elements true = pokud existují elementy
                JsonArray jsonArrayElements = jsonRoot.get("elements").getAsJsonArray();

                // pref_use_elements is only ever set to true here. An empty elements list leaves
                // the earlier value untouched.
                if (jsonArrayElements.size() > 0) {
                    editorPreferences.putBoolean("pref_use_elements", true);
                }

                for (int i = 0; i < jsonArrayElements.size(); i++) {
                    JsonElement element = jsonArrayElements.get(i);
                    Element remoteElement;
                    try {
                        // Elements are matched by cloud_id. A failed lookup, a failed
                        // sell_in_empty_warehouse read, a failed name read on update or a failed
                        // save is reported to Sentry and breaks the loop, so the elements after it
                        // are not processed. The other optional fields fall back to defaults.
                        remoteElement = new Select().from(Element.class).where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                    } catch (Exception e) {
                        Sentry.captureException(e);
                        break;
                    }

                    if (remoteElement == null) {

                        Element elementModel = new Element();
                        try {
                            elementModel.setCloudId(element.getAsJsonObject().get("id").getAsInt());

                            try {
                                // An element whose category is not found locally, or whose
                                // element_category_id is JSON null, is stored without a category.
                                elementModel.setElementCategory(new Select().from(ElementCategory.class).where("cloud_id = ?", element.getAsJsonObject().get("element_category_id").getAsInt()).executeSingle());
                            } catch (Exception e) {
                                elementModel.setElementCategory(null);
                            }
                            elementModel.setName(element.getAsJsonObject().get("name").getAsString());
                            // The ascii search key decomposes the name with NFD, drops every
                            // non-ASCII code point, which removes the accents, and lowercases the
                            // rest, e.g. "Káva Černá" becomes "kava cerna".
                            elementModel.setAscii(Normalizer.normalize(element.getAsJsonObject().get("name").getAsString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());


                            try {
                                elementModel.setBarcode(element.getAsJsonObject().get("ean").getAsString());
                            } catch (Exception e) {
                                elementModel.setBarcode("");
                            }
                            try {
                                elementModel.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
                            } catch (Exception e) {
                                elementModel.setQuantity(0.0);
                            }
                            try {
                                elementModel.setCost(element.getAsJsonObject().get("cost").getAsDouble());
                            } catch (Exception e) {
                                elementModel.setCost(0.0);
                            }
                            try {
                                elementModel.setSize(element.getAsJsonObject().get("size").getAsDouble());
                            } catch (Exception e) {
                                // Size defaults to 1.0, while quantity, cost and the alert level
                                // default to 0.0.
                                elementModel.setSize(1.0);
                            }
                            try {
                                elementModel.setSellInEmptyWarehouse((element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt()) == 1);
                            } catch (Exception e) {
                                Sentry.captureException(e);
                                break;
                            }
                            // Unit name, id and shortcut are set inside one block. A failure on
                            // the id or the shortcut keeps the fields already set and skips the
                            // rest of the block.
                            try {
                                elementModel.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                                elementModel.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                                elementModel.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
                            } catch (Exception e) {
                            }
                            try {
                                elementModel.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
                            } catch (Exception e) {
                            }
                            try {
                                elementModel.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
                            } catch (Exception e) {
                            }
                            try {
                                elementModel.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
                            } catch (Exception e) {
                                elementModel.setAlertUnder(0.0);
                            }
                            try {
                                elementModel.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
                            } catch (Exception e) {
                            }
                            // An exception the inner blocks do not catch, such as a missing name
                            // or a failed save, reaches the catch below and stops the element
                            // loop.
                            elementModel.save();
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            break;
                        }
                    } else {
                        // The update branch mirrors the insert branch without touching cloudId. A
                        // failed name read stops the loop in its own catch here.
                        try {
                            remoteElement.setElementCategory(new Select().from(ElementCategory.class).where("cloud_id = ?", element.getAsJsonObject().get("element_category_id").getAsInt()).executeSingle());
                        } catch (Exception e) {
                            remoteElement.setElementCategory(null);
                        }
                        try {
                            remoteElement.setName(element.getAsJsonObject().get("name").getAsString());
                            remoteElement.setAscii(Normalizer.normalize(element.getAsJsonObject().get("name").getAsString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            break;
                        }
                        try {
                            remoteElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
                        } catch (Exception e) {
                            remoteElement.setBarcode("");
                        }
                        try {
                            remoteElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
                        } catch (Exception e) {
                            remoteElement.setQuantity(0.0);
                        }
                        try {
                            remoteElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
                        } catch (Exception e) {
                            remoteElement.setCost(0.0);
                        }
                        try {
                            remoteElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
                        } catch (Exception e) {
                            remoteElement.setSize(1.0);
                        }
                        try {
                            remoteElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            break;
                        }
                        try {
                            remoteElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                            remoteElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                            remoteElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
                        } catch (Exception e) {
                        }
                        try {
                            remoteElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
                        } catch (Exception e) {
                        }
                        try {
                            remoteElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
                        } catch (Exception e) {
                        }
                        try {
                            remoteElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
                        } catch (Exception e) {
                            remoteElement.setAlertUnder(0.0);
                        }
                        try {
                            remoteElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
                        } catch (Exception e) {
                        }
                        try {
                            remoteElement.save();
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            break;
                        }
                    }
                }

                //items
                publishProgress(getResources().getString(R.string.LoadingItems), "40");
                // Items are matched by cloud_id and upserted. Each item links to Taxes and Element
                // rows looked up by cloud id, so the tax and element sections above must run
                // first.
                JsonArray jsonArrayItem = jsonRoot.get("items").getAsJsonArray();

                for (int i = 0; i < jsonArrayItem.size(); i++) {
                    JsonElement element = jsonArrayItem.get(i);
                    // Every 1000 items the stage text shows the count and total, e.g. 3000 (4200),
                    // while the percentage stays at 40.
                    if (i % 1000 == 0 && i != 0) {
                        publishProgress(getResources().getString(R.string.LoadingItems) + " " + i + " (" + jsonArrayItem.size() + ")", "40");
                    }
                    // id must be present and numeric. The lookup reads it with getAsInt, while a
                    // new item stores it with getAsLong.
                    Items remoteItem = new Select().from(Items.class).where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                    if (remoteItem == null) {
                        Items itemModel = new Items();
                        itemModel.setCloud_id(element.getAsJsonObject().get("id").getAsLong());
                        try {
                            itemModel.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setDiscount(0d);
                        }
                        try {
                            itemModel.setDiscount_in_amount(element.getAsJsonObject().get("discount_in_amount").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setDiscount_in_amount(0d);
                        }
                        // The ascii search key joins ean_code, name, item_id, category_name and
                        // supplier_name with spaces, strips the accents and lowercases the result.
                        // For example, 123, "Čaj", A7, "Nápoje" and "Agro" give "123 caj a7 napoje
                        // agro".
                        itemModel.setAscii(Normalizer.normalize(Utils.getStringFromJson(element.getAsJsonObject().get("ean_code"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("name"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("item_id"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("category_name"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("supplier_name"), ""), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                        try {
                            // Barcodes are stored lowercased, as the employee and customer
                            // sections do with theirs. A JSON null barcode stores null.
                            itemModel.setBarcode(element.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setBarcode(null);
                        }
                        try {
                            itemModel.setSku(element.getAsJsonObject().get("item_id").getAsString());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setSku(null);
                        }
                        try {
                            itemModel.setDescription(element.getAsJsonObject().get("description").getAsString());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setDescription(null);
                        }
                        try {
                            itemModel.setDiscountable(element.getAsJsonObject().get("discountable").getAsInt() == 1);
                        } catch (UnsupportedOperationException e) {
                            itemModel.setDiscountable(true);
                        }
                        try {
                            // inventory is true only when element_id is greater than 1, so 1 gives
                            // false and 7 gives true. A JSON null element_id gives false.
                            itemModel.setInventory(element.getAsJsonObject().get("element_id").getAsInt() > 1);
                        } catch (UnsupportedOperationException e) {
                            itemModel.setInventory(false);
                        }
                        itemModel.setName(element.getAsJsonObject().get("name").getAsString());
                        try {
                            // A JSON null price or quantity is stored as null rather than 0.
                            itemModel.setPrice(element.getAsJsonObject().get("price").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setPrice(null);
                        }
                        try {
                            itemModel.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setQuantity(null);
                        }
                        try {
                            itemModel.setSell_over_stock(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                        } catch (UnsupportedOperationException e) {
                            itemModel.setSell_over_stock(true);
                        }
                        try {
                            itemModel.setShippingToPrinter(element.getAsJsonObject().get("printer_id").getAsInt());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setShippingToPrinter(0);
                        }

                        try {
                            itemModel.setLiability_tender(element.getAsJsonObject().get("liability_tender_id").getAsInt());
                        } catch (UnsupportedOperationException | NullPointerException e) {
                            itemModel.setLiability_tender(0);
                        }

                        try {
                            // The item's tax is the local Taxes row with that cloudId. An unknown
                            // id links no tax, and a JSON null id sets null.
                            itemModel.setTax(new Select().from(Taxes.class).where("cloudId = ?", element.getAsJsonObject().get("tax_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setTax(null);
                        }

                        try {
                            itemModel.setLiability_tender(element.getAsJsonObject().get("liability_tender_id").getAsInt());
                        } catch (UnsupportedOperationException | NullPointerException e) {
                            itemModel.setLiability_tender(0);
                        }
                        try {
                            // A JSON null takeaway tax falls back to the regular tax set just
                            // above, so the regular tax must be set first.
                            itemModel.setTakeawayTax(new Select().from(Taxes.class).where("cloudId = ?", element.getAsJsonObject().get("tax_takeaway_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setTakeawayTax(itemModel.getTax());
                        }
                        try {
                            // The unit defaults to "ks" on insert. The update branch falls back to
                            // the pcs string resource instead.
                            itemModel.setUnit(element.getAsJsonObject().get("unit_shortcut").getAsString());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setUnit("ks");
                        }
                        try {
                            itemModel.setSize(element.getAsJsonObject().get("size").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setSize(null);
                        }
                        try {
                            itemModel.setMeasureText(element.getAsJsonObject().get("measure_text").getAsString());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setMeasureText("");
                        }
                        try {
                            itemModel.setCategoryName(element.getAsJsonObject().get("category_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setCategoryName("");
                        }
                        try {
                            itemModel.setSupplierName(element.getAsJsonObject().get("supplier_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            itemModel.setSupplierName("");
                        }
                        try {
                            // The stock element is linked by element_id. Any failure, including a
                            // JSON null id, leaves the item without one.
                            itemModel.setElement(new Select().from(Element.class).where("cloud_id = ?", element.getAsJsonObject().get("element_id").getAsInt()).executeSingle());
                        } catch (Exception e) {
                            itemModel.setElement(null);
                        }
                        // weigh is required, and only 1 marks the item as weighed.
                        itemModel.setWeigh(element.getAsJsonObject().get("weigh").getAsInt() == 1);
                        itemModel.save();
                    } else {
                        try {
                            remoteItem.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setDiscount(0d);
                        }
                        try {
                            remoteItem.setDiscount_in_amount(element.getAsJsonObject().get("discount_in_amount").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setDiscount_in_amount(0d);
                        }
                        remoteItem.setAscii(Normalizer.normalize(Utils.getStringFromJson(element.getAsJsonObject().get("ean_code"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("name"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("item_id"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("category_name"), "") + " " +
                                Utils.getStringFromJson(element.getAsJsonObject().get("supplier_name"), ""), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());

                        try {
                            remoteItem.setDiscountable(element.getAsJsonObject().get("discountable").getAsInt() == 1);
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setDiscountable(true);
                        }
                        try {
                            remoteItem.setInventory(element.getAsJsonObject().get("element_id").getAsInt() > 1);
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setInventory(false);
                        }
                        try {
                            remoteItem.setBarcode(element.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setBarcode(null);
                        }
                        try {
                            remoteItem.setLiability_tender(element.getAsJsonObject().get("liability_tender_id").getAsInt());
                        } catch (UnsupportedOperationException | NullPointerException e) {
                            remoteItem.setLiability_tender(0);
                        }
                        try {
                            remoteItem.setSku(element.getAsJsonObject().get("item_id").getAsString());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setSku(null);
                        }
                        try {
                            remoteItem.setDescription(element.getAsJsonObject().get("description").getAsString());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setDescription(null);
                        }
                        remoteItem.setName(element.getAsJsonObject().get("name").getAsString());
                        try {
                            remoteItem.setPrice(element.getAsJsonObject().get("price").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setPrice(null);
                        }
                        try {
                            remoteItem.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setQuantity(null);
                        }
                        try {
                            remoteItem.setSell_over_stock(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setSell_over_stock(true);
                        }
                        try {
                            remoteItem.setShippingToPrinter(element.getAsJsonObject().get("printer_id").getAsInt());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setShippingToPrinter(0);
                        }
                        try {
                            remoteItem.setTax(new Select().from(Taxes.class).where("cloudId = ?", element.getAsJsonObject().get("tax_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setTax(null);
                        }
                        try {
                            remoteItem.setTakeawayTax(new Select().from(Taxes.class).where("cloudId = ?", element.getAsJsonObject().get("tax_takeaway_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setTakeawayTax(remoteItem.getTax());
                        }
                        try {
                            remoteItem.setUnit(element.getAsJsonObject().get("unit_shortcut").getAsString());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setUnit(getResources().getString(R.string.pcs));
                        }
                        try {
                            remoteItem.setSize(element.getAsJsonObject().get("size").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setSize(null);
                        }
                        try {
                            remoteItem.setMeasureText(element.getAsJsonObject().get("measure_text").getAsString());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setMeasureText("");
                        }
                        try {
                            remoteItem.setCategoryName(element.getAsJsonObject().get("category_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setCategoryName("");
                        }
                        try {
                            remoteItem.setSupplierName(element.getAsJsonObject().get("supplier_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            remoteItem.setSupplierName("");
                        }
                        try {
                            remoteItem.setElement(new Select().from(Element.class).where("cloud_id = ?", element.getAsJsonObject().get("element_id").getAsInt()).executeSingle());
                        } catch (Exception e) {
                            remoteItem.setElement(null);
                        }

                        remoteItem.setWeigh(element.getAsJsonObject().get("weigh").getAsInt() == 1);
                        remoteItem.save();
                    }
                }

                try {
                    // The dependents array is read before the delete. A missing items_dependents
                    // key throws the NullPointerException before anything is removed, so the
                    // stored dependents are kept. Otherwise the table is rebuilt from scratch.
                    JsonArray jsonArrayItemsDependents = jsonRoot.get("items_dependents").getAsJsonArray();
                    new Delete().from(ItemDependent.class).execute();

                    for (int i = 0; i < jsonArrayItemsDependents.size(); i++) {
                        try {
                            JsonElement element = jsonArrayItemsDependents.get(i);

                            // Each dependency links two items saved above, found by cloud_id, with
                            // a quantity. A bad entry is reported to Sentry and skipped without
                            // stopping the rest.
                            ItemDependent remoteItem = new ItemDependent();
                            remoteItem.setDependent_item(new Select().from(Items.class).where("cloud_id = ?", element.getAsJsonObject().get("dependent_item_id").getAsInt()).executeSingle());
                            remoteItem.setItem(new Select().from(Items.class).where("cloud_id = ?", element.getAsJsonObject().get("item_id").getAsInt()).executeSingle());
                            remoteItem.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());

                            remoteItem.save();
                        } catch (Exception e) {
                            Sentry.captureException(e);
                        }
                    }
                } catch (NullPointerException e) {
                    Sentry.captureException(e);
                }

                //Tabs
                publishProgress(getResources().getString(R.string.LoadingTabs), "48");
                JsonArray jsonArrayTabs = jsonRoot.get("tabs").getAsJsonArray();

                //smazani tlacitek a tabu
                new Delete().from(Buttons.class).execute();
                // Buttons point at tabs, so both tables are cleared together and rebuilt from the
                // reply. Every tab and button below is therefore inserted as a new row.
                new Delete().from(Tabs.class).execute();
                for (int i = 0; i < jsonArrayTabs.size(); i++) {
                    JsonElement element = jsonArrayTabs.get(i);
                    Tabs tab = new Tabs();
                    tab.setCloud_id(element.getAsJsonObject().get("id").getAsLong());
                    try {
                        tab.setName(element.getAsJsonObject().get("name").getAsString());
                    } catch (RuntimeException e) {
                        tab.setName("");
                    }
                    tab.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                    // The image key must be present. A tab shows an image when image is not JSON
                    // null and image_src can be read, and the stored address is pref_url_cdn
                    // followed by image_src. A JSON null image_src leaves the tab without an
                    // image.
                    if (!element.getAsJsonObject().get("image").isJsonNull()) {
                        try {
                            tab.setImage(pref_url_cdn + element.getAsJsonObject().get("image_src").getAsString());
                            tab.setIsimage(true);
                        } catch (UnsupportedOperationException e) {
                            tab.setIsimage(false);
                        }

                    } else {
                        tab.setIsimage(false);
                    }
                    try {
                        tab.setColor(element.getAsJsonObject().get("button_color").getAsString());
                    } catch (UnsupportedOperationException e) {
                        // A JSON null button_color gives the tab a fixed default color; buttons do
                        // the same below.
                        tab.setColor("#009688");
                    }
                    tab.save();
                }

                //Buttons
                publishProgress(getResources().getString(R.string.LoadingButtons), "54");
                JsonArray jsonArrayButtons = jsonRoot.get("buttons").getAsJsonArray();
                // pref_use_items ends up true exactly when the reply holds at least one button.
                editorPreferences.putBoolean("pref_use_items", false);
                if (jsonArrayButtons.size() > 0) {
                    editorPreferences.putBoolean("pref_use_items", true);
                }
                for (int i = 0; i < jsonArrayButtons.size(); i++) {
                    if (i % 1000 == 0 && i != 0) {
                        publishProgress(getResources().getString(R.string.LoadingButtons) + " " + i + " (" + jsonArrayButtons.size() + ")", "54");
                    }
                    JsonElement element = jsonArrayButtons.get(i);
                    Buttons button = new Buttons();
                    button.setCloud_id(element.getAsJsonObject().get("id").getAsLong());
                    // Every button must reference an item saved above. The item is dereferenced
                    // below for the search key, so an unknown item_id throws there.
                    button.setItem(new Select().from(Items.class).where("cloud_id = ?", element.getAsJsonObject().get("item_id").getAsLong()).executeSingle());
                    try {
                        button.setTab(new Select().from(Tabs.class).where("cloud_id = ?", element.getAsJsonObject().get("tab_id").getAsLong()).executeSingle());
                    } catch (UnsupportedOperationException e) {
                        button.setTab(null);
                    }
                    button.setName(element.getAsJsonObject().get("final_name").getAsString());
                    // The button's search key joins final_name, the item's sku and the item's
                    // name, then strips accents and lowercases, e.g. "Espresso", E1 and "Káva"
                    // give "espresso e1 kava".
                    button.setAscii(Normalizer.normalize(element.getAsJsonObject().get("final_name").getAsString() + " " + button.getItem().getSku() + " " + button.getItem().getName(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                    button.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                    // Button images follow the same rule as tab images: a non-null image and a
                    // readable image_src give the address pref_url_cdn plus image_src.
                    if (!element.getAsJsonObject().get("image").isJsonNull()) {
                        try {
                            button.setImage(pref_url_cdn + element.getAsJsonObject().get("image_src").getAsString());
                            button.setIsimage(true);
                        } catch (UnsupportedOperationException e) {
                            button.setIsimage(false);
                        }
                    } else {
                        button.setIsimage(false);
                    }
                    try {
                        button.setColor(element.getAsJsonObject().get("button_color").getAsString());
                    } catch (UnsupportedOperationException e) {
                        button.setColor("#009688");
                    }
                    button.save();
                }

                //tables
                publishProgress(getResources().getString(R.string.LoadingTables), "64");
                // Table categories are upserted by cloud_id. A missing or null button_color
                // becomes an empty color, and a present one is lowercased through ifNullString.
                JsonArray jsonArrayTableCategories = jsonRoot.get("table_categories").getAsJsonArray();
                for (int i = 0; i < jsonArrayTableCategories.size(); i++) {
                    JsonElement element = jsonArrayTableCategories.get(i);
                    TableCategories remoteTableCategory = new Select().from(TableCategories.class).where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();

                    if (remoteTableCategory == null) {

                        TableCategories tableCategoryModel = new TableCategories();
                        tableCategoryModel.setName(element.getAsJsonObject().get("name").getAsString());
                        tableCategoryModel.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                        tableCategoryModel.setCloud_id(element.getAsJsonObject().get("id").getAsInt());
                        tableCategoryModel.setActivated(element.getAsJsonObject().get("activated").getAsInt() == 1);
                        tableCategoryModel.setColor(ifNullString(element.getAsJsonObject().get("button_color"), ""));

                        tableCategoryModel.save();
                    } else {
                        remoteTableCategory.setName(element.getAsJsonObject().get("name").getAsString());
                        remoteTableCategory.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                        remoteTableCategory.setActivated(element.getAsJsonObject().get("activated").getAsInt() == 1);
                        remoteTableCategory.setColor(ifNullString(element.getAsJsonObject().get("button_color"), ""));
                        remoteTableCategory.save();
                    }
                }

                // Floor plans before the tables, which name their plan by its cloud_id.
                JsonArray jsonArrayFloorPlans = jsonRoot.get("floor_plans").getAsJsonArray();
                for (int i = 0; i < jsonArrayFloorPlans.size(); i++) {
                    JsonObject plan = jsonArrayFloorPlans.get(i).getAsJsonObject();
                    // Floor plans are upserted by cloud_id. A new row gets its cloud_id once, and
                    // the remaining fields are written for new and existing plans alike.
                    FloorPlans floorPlan = new Select().from(FloorPlans.class).where("cloud_id = ?", plan.get("id").getAsLong()).executeSingle();
                    if (floorPlan == null) {
                        floorPlan = new FloorPlans();
                        floorPlan.setCloud_id(plan.get("id").getAsLong());
                    }
                    floorPlan.setName(plan.get("name").getAsString());
                    floorPlan.setWidth(plan.get("width").getAsInt());
                    floorPlan.setHeight(plan.get("height").getAsInt());
                    floorPlan.setDefault(plan.get("is_default").getAsInt() == 1);
                    floorPlan.setOrdinal_number(plan.get("ordinal_number").getAsInt());
                    floorPlan.setActivated(plan.get("activated").getAsInt() == 1);
                    floorPlan.save();
                }

                JsonArray jsonArrayTable = jsonRoot.get("tables").getAsJsonArray();
                // This overrides the tables setting written earlier from the register settings,
                // because a later put on the same editor key wins. Any table in the reply turns
                // tables on, and an empty list turns them off.
                editorPreferences.putBoolean("pref_use_tables", jsonArrayTable.size() > 0);
                for (int i = 0; i < jsonArrayTable.size(); i++) {
                    JsonElement element = jsonArrayTable.get(i);
                    Tables remoteTables = new Select().from(Tables.class).where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();

                    if (remoteTables == null) {

                        Tables tables = new Tables();
                        // The category is looked up among the table categories saved just above.
                        // An unknown category_id links no category.
                        tables.setCategory(new Select().from(TableCategories.class).where("cloud_id = ?", element.getAsJsonObject().get("category_id").getAsInt()).executeSingle());
                        tables.setName(element.getAsJsonObject().get("pos_name").getAsString());
                        tables.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                        tables.setCloud_id(element.getAsJsonObject().get("id").getAsInt());
                        tables.setActivated(element.getAsJsonObject().get("activated").getAsInt() == 1);
                        tables.setColor(ifNullString(element.getAsJsonObject().get("button_color"), ""));
                        tables.setTakeaway(element.getAsJsonObject().get("takeaway").getAsInt() == 1);
                        // setFloorPlace fills in the floor plan id and the table's geometry. The
                        // plan id refers to the floor plans saved above.
                        setFloorPlace(tables, element.getAsJsonObject());

                        tables.save();
                    } else {

                        remoteTables.setCategory(new Select().from(TableCategories.class).where("cloud_id = ?", element.getAsJsonObject().get("category_id").getAsInt()).executeSingle());
                        remoteTables.setName(element.getAsJsonObject().get("pos_name").getAsString());
                        remoteTables.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                        remoteTables.setActivated(element.getAsJsonObject().get("activated").getAsInt() == 1);
                        remoteTables.setColor(ifNullString(element.getAsJsonObject().get("button_color"), ""));
                        remoteTables.setTakeaway(element.getAsJsonObject().get("takeaway").getAsInt() == 1);
                        setFloorPlace(remoteTables, element.getAsJsonObject());
                        remoteTables.save();
                    }
                }

                //EET
                publishProgress(getResources().getString(R.string.LoadingEET), "88");
                // eet may be an object or something else, such as JSON null. Only an object
                // enables it; anything else stores pref_eet as false.
                if (jsonRoot.get("eet").isJsonObject()) {
                    try {
                        // pref_eet is true unless paused is 1, and a missing paused key also means
                        // true.
                        editorPreferences.putBoolean("pref_eet", jsonRoot.get("eet").getAsJsonObject().get("paused").getAsInt() != 1);
                    } catch (NullPointerException e) {
                        editorPreferences.putBoolean("pref_eet", true);
                    }
                    // The whole eet object is stored as well, as its JSON text.
                    editorPreferences.putString("pref_eet_data", jsonRoot.get("eet").getAsJsonObject().toString());
                    try {
                        // Certificate and password are stored together. If either is JSON null, or
                        // is not a plain value, both are stored empty.
                        editorPreferences.putString("pref_eet_cert", jsonRoot.get("eet").getAsJsonObject().get("certificate").getAsString());
                        editorPreferences.putString("pref_eet_cert_pass", jsonRoot.get("eet").getAsJsonObject().get("password").getAsString());
                    } catch (UnsupportedOperationException e) {
                        editorPreferences.putString("pref_eet_cert", "");
                        editorPreferences.putString("pref_eet_cert_pass", "");
                    } catch (IllegalStateException e) {
                        editorPreferences.putString("pref_eet_cert", "");
                        editorPreferences.putString("pref_eet_cert_pass", "");
                    }
                } else {
                    editorPreferences.putBoolean("pref_eet", false);
                }

                //Employees
                publishProgress(getResources().getString(R.string.LoadingEmployees), "80");
                //nastavení aktivního zaměstnance
                editorPreferences.putLong("system_logged_employee", 0);

                // system_logged_employee is reset to 0 and every employee is deactivated before
                // the reply's employees are upserted. Employees absent from the reply stay stored
                // but inactive.
                new Update(Employees.class).set("active = ?", false).execute();
                // When employees is JSON null, the upsert is skipped but the deactivation above
                // stands, leaving every stored employee inactive.
                if (!jsonRoot.get("employees").isJsonNull()) {
                    JsonArray jsonArray_employees = jsonRoot.get("employees").getAsJsonArray();
                    for (int i = 0; i < jsonArray_employees.size(); i++) {
                        JsonElement element = jsonArray_employees.get(i);
                        Employees remoteEmployee = new Select().from(Employees.class).where("cloudId = ?", element.getAsJsonObject().get("id").getAsLong()).executeSingle();
                        if (remoteEmployee == null) {
                            Employees employee = new Employees();
                            employee.setCloudId(element.getAsJsonObject().get("id").getAsInt());
                            try {
                                employee.setFirstname(element.getAsJsonObject().get("name").getAsString());
                                employee.setSurname(element.getAsJsonObject().get("surname").getAsString());
                            } catch (RuntimeException e) {
                                employee.setFirstname("");
                                employee.setSurname("");
                            }
                            // barcode, register_code, the four role flags, activated and at_work
                            // are read without a guard, so they are required. The barcode is
                            // stored lowercased.
                            employee.setBarcode(element.getAsJsonObject().get("barcode").getAsString().toLowerCase());
                            try {
                                employee.setToken(element.getAsJsonObject().get("user_token").getAsString());
                            } catch (RuntimeException e) {
                                employee.setToken("");
                            }
                            employee.setPin(element.getAsJsonObject().get("register_code").getAsInt());
                            employee.setManager(1 == element.getAsJsonObject().get("store_manager").getAsInt());
                            employee.setBackofficeManager(1 == element.getAsJsonObject().get("backoffice_manager").getAsInt());
                            employee.setBackofficeWarehouse(1 == element.getAsJsonObject().get("backoffice_warehouse").getAsInt());
                            employee.setAdmin(1 == element.getAsJsonObject().get("backoffice_admin").getAsInt());
                            employee.setActive(1 == element.getAsJsonObject().get("activated").getAsInt());
                            // Only new employees take the is_new_version flag from the stored
                            // preferences. Existing employees keep their changelog flag.
                            employee.setNeedChangelog(preferences.getBoolean("is_new_version", false));
                            // The time-clock need is the inverse of at_work, so at_work true gives
                            // false.
                            employee.setNeedTimeClock(!element.getAsJsonObject().get("at_work").getAsBoolean());
                            employee.save();
                        } else {

                            try {
                                remoteEmployee.setFirstname(element.getAsJsonObject().get("name").getAsString());
                                remoteEmployee.setSurname(element.getAsJsonObject().get("surname").getAsString());
                            } catch (RuntimeException e) {
                                remoteEmployee.setFirstname("");
                                remoteEmployee.setSurname("");
                            }
                            remoteEmployee.setBarcode(element.getAsJsonObject().get("barcode").getAsString().toLowerCase());
                            try {
                                remoteEmployee.setToken(element.getAsJsonObject().get("user_token").getAsString());
                            } catch (RuntimeException e) {
                                remoteEmployee.setToken("");
                            }
                            remoteEmployee.setPin(element.getAsJsonObject().get("register_code").getAsInt());
                            remoteEmployee.setManager(1 == element.getAsJsonObject().get("store_manager").getAsInt());
                            remoteEmployee.setBackofficeManager(1 == element.getAsJsonObject().get("backoffice_manager").getAsInt());
                            remoteEmployee.setBackofficeWarehouse(1 == element.getAsJsonObject().get("backoffice_warehouse").getAsInt());
                            remoteEmployee.setAdmin(1 == element.getAsJsonObject().get("backoffice_admin").getAsInt());
                            remoteEmployee.setActive(1 == element.getAsJsonObject().get("activated").getAsInt());
                            remoteEmployee.setNeedTimeClock(!element.getAsJsonObject().get("at_work").getAsBoolean());
                            remoteEmployee.save();
                        }
                    }
                }

                try {
                    // pref_use_employees is true only when the settings enable employees and at
                    // least one active employee exists after the upsert above. In that case
                    // is_new_version is cleared as well. A missing employees setting gives false.
                    if (jsonSettings.get("employees").getAsInt() == 1) {
                        if (new Select().from(Employees.class).where("active=?", true).executeSingle() != null) {
                            editorPreferences.putBoolean("is_new_version", false);
                            editorPreferences.putBoolean("pref_use_employees", true);
                        } else editorPreferences.putBoolean("pref_use_employees", false);
                    } else editorPreferences.putBoolean("pref_use_employees", false);
                } catch (NullPointerException e) {
                    editorPreferences.putBoolean("pref_use_employees", false);
                }

                //Customers
                publishProgress(getResources().getString(R.string.LoadingCustomers), "88");
                try {
                    // All customers are deleted before the reply's customers are saved. A failed
                    // delete is ignored.
                    new Delete().from(Customers.class).execute();
                } catch (RuntimeException e) {

                }
                // customers must be present in the reply. JSON null skips the section and leaves
                // the table as the delete left it.
                if (!jsonRoot.get("customers").isJsonNull()) {
                    JsonArray jsonArray_customers = jsonRoot.get("customers").getAsJsonArray();
                    for (int i = 0; i < jsonArray_customers.size(); i++) {
                        JsonElement element = jsonArray_customers.get(i);
                        Customers customerModel = new Select().from(Customers.class).where("customerId = ?", element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                        if (customerModel == null) {
                            customerModel = new Customers();
                            customerModel.setCustomerId(element.getAsJsonObject().get("id").getAsInt());
                            customerModel.setFullName(element.getAsJsonObject().get("invoice_name").getAsString());
                            customerModel.setNote(ifNullString(element.getAsJsonObject().get("note"), ""));
                            // The avatar is pref_url_cdn followed by image_src, which must be
                            // present and non-null.
                            customerModel.setAvatar(pref_url_cdn + element.getAsJsonObject().get("image_src").getAsString());
                            customerModel.setAscii(Normalizer.normalize(element.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                            // A JSON null customer_discount or credit stores 0.
                            if (element.getAsJsonObject().get("customer_discount").isJsonNull()) {
                                customerModel.setDefault_discout(0);
                            } else {
                                customerModel.setDefault_discout(element.getAsJsonObject().get("customer_discount").getAsInt());
                            }
                            if (element.getAsJsonObject().get("credit").isJsonNull()) {
                                customerModel.setCredit(0d);
                            } else {
                                customerModel.setCredit(element.getAsJsonObject().get("credit").getAsDouble());
                            }
                            customerModel.setContact(element.getAsJsonObject().get("contact").getAsString());
                            customerModel.setDelivery_address(element.getAsJsonObject().get("delivery_address").getAsString());
                            customerModel.setBilling_address(element.getAsJsonObject().get("billing_address").getAsString());
                            // Through ifNullString the barcode is already lowercase, or empty when
                            // null or missing.
                            customerModel.setBarcode(ifNullString(element.getAsJsonObject().get("barcode"), "").toLowerCase());
                            customerModel.setEmail(ifNullString(element.getAsJsonObject().get("invoice_email"), ""));
                            customerModel.save();
                        } else {

                            customerModel.setFullName(element.getAsJsonObject().get("invoice_name").getAsString());
                            customerModel.setNote(ifNullString(element.getAsJsonObject().get("note"), ""));
                            customerModel.setAvatar(pref_url_cdn + element.getAsJsonObject().get("image_src").getAsString());
                            customerModel.setAscii(Normalizer.normalize(element.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                            if (element.getAsJsonObject().get("customer_discount").isJsonNull()) {
                                customerModel.setDefault_discout(0);
                            } else {
                                customerModel.setDefault_discout(element.getAsJsonObject().get("customer_discount").getAsInt());
                            }
                            if (element.getAsJsonObject().get("credit").isJsonNull()) {
                                customerModel.setCredit(0d);
                            } else {
                                customerModel.setCredit(element.getAsJsonObject().get("credit").getAsDouble());
                            }
                            customerModel.setContact(element.getAsJsonObject().get("contact").getAsString());
                            customerModel.setDelivery_address(element.getAsJsonObject().get("delivery_address").getAsString());
                            customerModel.setBilling_address(element.getAsJsonObject().get("billing_address").getAsString());
                            customerModel.setBarcode(ifNullString(element.getAsJsonObject().get("barcode"), ""));
                            customerModel.setEmail(ifNullString(element.getAsJsonObject().get("invoice_email"), ""));
                            customerModel.save();
                        }
                    }
                }

                //Orders
                publishProgress(getResources().getString(R.string.LoadingOrders), "95");

                // All orders are unlocked before the orders section runs.
                new Update(Orders.class).set("locked = ?", false).execute();
                // The orders still waiting to be sent to the back office decide whether the
                // reply's orders are imported below.
                List<Orders> list = new Select().from(Orders.class).where("need_send_to_bo").execute();

                //některý objednávky mají zaměstnance který už byl v BO smazán - zruší se tedy spojení na tohoto smazaného zaměstanance
                for (int i = 0; i < list.size(); i++) {
                    // For each waiting order that has an employee, the employee must still be
                    // active locally. Otherwise, or when the check throws a NullPointerException,
                    // the employee link is cleared and the order saved.
                    if (list.get(i).getEmployee() != null) {
                        try {
                            Employees remoteEmployee = new Select().from(Employees.class).where("active=?", true).where("id=?", list.get(i).getEmployee().getId()).executeSingle();
                            if (remoteEmployee == null) {
                                list.get(i).setEmployee(null); //Zde není uložená objednávky z tohoto zamestanance->vyresetuje mu employee na null
                                list.get(i).save();
                            }
                        } catch (NullPointerException e) {
                            list.get(i).setEmployee(null); //Zde není uložená objednávky z tohoto zamestanance->vyresetuje mu employee na null
                            list.get(i).save();
                        }
                    }
                }
                // The reply's orders are imported only when no order is waiting to be sent. In
                // that case orders with status 2 are deleted first and each reply order is saved
                // through base.saveOrderByJson. With, say, 3 waiting orders, nothing is deleted or
                // imported.
                if (list.size() == 0) {
                    new Delete().from(Orders.class).where("status = ?", 2).execute();
                    if (!jsonRoot.get("orders").isJsonNull()) {
                        JsonArray jsonArray_customers = jsonRoot.get("orders").getAsJsonArray();
                        for (int i = 0; i < jsonArray_customers.size(); i++) {
                            JsonElement element = jsonArray_customers.get(i);
                            base.saveOrderByJson(element, false, false);
                        }
                    }
                }

                // apply() updates the preferences in memory at once and writes them to disk in the
                // background, after every section has put its values.
                editorPreferences.apply();
                publishProgress(getResources().getString(R.string.LoadingComplete), "100");
                // Returning 1 makes onPostExecute download the images and open the back office
                // screen.
                return 1;
            } else {
                return 1;
            }
        }

        /**
         * Runs on the UI thread for each publishProgress call. It shows the stage text, parses the
         * percentage with Integer.valueOf, so the value must be plain digits, and replays a 700 ms
         * fade-in on the text.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            TextView loadingText = ((TextView) findViewById(R.id.textView17));
            loadingText.setText(progress[0]);
            int pr = Integer.valueOf(progress[1]);
            ((ProgressBar) findViewById(R.id.progressBar3)).setProgress(pr);
            YoYo.with(Techniques.FadeInLeft)
                    .duration(700)
                    .playOn(loadingText)
            ;
        }

        /**
         * Clears the logged employee and the current shift with commit(), which writes
         * synchronously, before any screen change, so the next screen starts with nobody logged in
         * and no current shift.
         */
        @Override
        protected void onPostExecute(Integer result1) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(SyncActivity.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("system_logged_employee", 0);
            editor.putLong("system_current_shift", 0);
            editor.commit();

            // Result 1 downloads the images and then opens the back office screen. Result 0 shows
            // a licence message at full progress and stays on this screen.
            switch (result1) {
                case 1:
                    SharedPreferences getPrefs = PreferenceManager
                            .getDefaultSharedPreferences(SyncActivity.this);

                    // Any NullPointerException escaping the downloads, such as close() on a stream
                    // that never opened, skips the images after it but still reaches the screen
                    // change below. The logo and footer downloads depend on the flags, addresses
                    // and names written by the receipt section of doInBackground.
                    new Thread(() -> {
                    try {
                        // Customer display images are downloaded on a worker thread, and the back
                        // office screen opens once they are handled. They are stored under
                        // fixed file names in the private "receipt" directory.
                        if (getPrefs.getString("pref_cudi_onsale_image_src", "") != "") {
                            // getDir returns the app-private receipt directory and creates it if
                            // it does not exist yet.
                            File dir = new ContextWrapper(SyncActivity.this).getDir("receipt", Context.MODE_PRIVATE);
                            File path = new File(dir, "cudi_sale");
                            Bitmap bitMap = getBitmapFromURL(getPrefs.getString("pref_cudi_onsale_image_src", ""));
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(path);
                                // A null bitmap from a failed download makes compress throw. The
                                // inner catch prints the error, and the file just opened for
                                // writing is left empty.
                                bitMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (getPrefs.getString("pref_cudi_payment_receive_image_src", "") != "") {
                            File dir = new ContextWrapper(SyncActivity.this).getDir("receipt", Context.MODE_PRIVATE);
                            File path = new File(dir, "cudi_payment_receive");
                            Bitmap bitMap = getBitmapFromURL(getPrefs.getString("pref_cudi_payment_receive_image_src", ""));
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(path);
                                bitMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (getPrefs.getString("pref_cudi_thanks_you_image_src", "") != "") {
                            File dir = new ContextWrapper(SyncActivity.this).getDir("receipt", Context.MODE_PRIVATE);
                            File path = new File(dir, "cudi_thanks_you");
                            Bitmap bitMap = getBitmapFromURL(getPrefs.getString("pref_cudi_thanks_you_image_src", ""));
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(path);
                                bitMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The receipt logo and footer are saved under the file names stored with
                        // the receipt data, at JPEG quality 80. The customer display images above
                        // use quality 100.
                        if (getPrefs.getBoolean("pref_ticket_print_logo", false)) {
                            File dir = new ContextWrapper(SyncActivity.this).getDir("receipt", Context.MODE_PRIVATE);
                            File path = new File(dir, getPrefs.getString("pref_ticket_logo_src_name", ""));
                            Bitmap bitMap = getBitmapFromURL(getPrefs.getString("pref_ticket_logo_src", ""));
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(path);
                                bitMap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (getPrefs.getBoolean("pref_ticket_print_footer", false)) {
                            File dir = new ContextWrapper(SyncActivity.this).getDir("receipt", Context.MODE_PRIVATE);
                            File path = new File(dir, getPrefs.getString("pref_ticket_footer_src_name", ""));
                            Bitmap bitMap = getBitmapFromURL(getPrefs.getString("pref_ticket_footer_src", ""));
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(path);
                                bitMap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (NullPointerException e) {

                    }
                    // Opening the back office screen is posted to the UI thread once every
                    // download is done or skipped, and finish() then closes this activity.
                    runOnUiThread(() -> {
                    Intent i = new Intent(getApplicationContext(), MainBackofficeActivity.class);
                    startActivity(i);
                    finish();
                    });
                    }).start();
                    break;
                case 0:
                    TextView loadingText = ((TextView) findViewById(R.id.textView17));
                    loadingText.setText("Licence není známá");
                    int pr = 100;
                    ((ProgressBar) findViewById(R.id.progressBar3))
                            .setProgress(pr);
                    YoYo.with(Techniques.FadeInLeft).duration(700)
                            .playOn(loadingText);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void customerDisplayRequest() {

    }

    @Override
    public void customerDisplayMessage(String type) {

    }

    /**
     * Disconnects the customer display bus before the activity is destroyed, but only when it is
     * still connected.
     */
    @Override
    public void onDestroy() {
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void UpdateCustomer(Customers customers) {
        
    }

    @Override
    public void TransactionNotSend(Object response, String type) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void CancalInvoice(boolean isSend) {

    }

    @Override
    public void FinishTransaction(Object response) {

    }

    @Override
    public void FinishOrder(Object response) {

    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void OrderPrinted(Orders order, int printer_type, String type) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }
}
