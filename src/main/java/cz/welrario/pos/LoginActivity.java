/*
 * Runs the point-of-sale login screen: each time it is created it rebuilds the local database
 * tables and, unless started to change the sales channel, clears the stored channel and auth
 * token. A user first enters an email that the server checks, then a password that leads to either
 * a login or a registration request; Google sign-in feeds the same login request. A successful
 * login offers the account's sales channels, and choosing one, scanning a QR code or pressing the
 * demo button all end in a token request that stores the register's ids and opens SyncActivity.
 * The token request reads buffer_token, so every path sets that field first, while the validation
 * methods fill email, password and focusView before a request uses them.
 */
package cz.welrario.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.Cache;
import com.activeandroid.util.SQLiteUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.ErrorDialog;
import cz.welrario.pos.dialog.FancyDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;

import io.sentry.core.Sentry;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the Play Services connection-failure and click interfaces with empty bodies, so
 * neither adds behaviour; each button gets its own anonymous listener in onCreate instead.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    String tab = "login";
    private EditText mEmailView;
    private EditText mPasswordView;
    Button button;
    /*google*/
    private static final String TAG = "SignInActivity";
    /**
     * Request code given to startActivityForResult for the Google sign-in intent; onActivityResult
     * compares against it to route that result to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    protected GoogleSignInClient mGoogleSignInClient;
    /**
     * Receives every activity result first in onActivityResult, ahead of the Google and QR
     * handling.
     */
    protected CallbackManager callbackManager;
    /**
     * The one progress dialog currently on screen; showProgress replaces or dismisses it, so every
     * network path hides it through showProgress(false) rather than holding its own reference.
     */
    private MaterialDialog progressBar;
    private LinearLayout mWelcomeLayoutView;
    private LinearLayout mLayoutAfterLoginView;
    private TextView mTopText;
    private TextView mForgetPassword;
    String device_id;
    View decorView;
    // JSON parser class

    JSONParser jParser = new JSONParser();
    /**
     * Filled from the form only by loginValidation and emailValidation, so both hold the text as
     * of the last validation, not necessarily what the fields show now; they stay empty until the
     * first validation runs.
     */
    String email = "";
    String password = "";
    /**
     * Set by the validation methods to the last field that failed, and callers focus it when
     * validation returns true; it stays null until some check fails.
     */
    View focusView = null;
    private Base base;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again on every focus change: the is_phone resource boolean picks portrait for
        // phones and landscape otherwise.
        if(getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        setContentView(R.layout.activity_login);
        decorView = getWindow().getDecorView();
        // Supplies the Retrofit service used by every request method below; it is built here,
        // before any request can start.
        base = new Base(this,"");

        callbackManager = CallbackManager.Factory.create();

        Bundle bundle = getIntent().getExtras();

        // Listens for local broadcasts with the action "tokenReceiver"; the receiver defined below
        // only logs when a token arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                new IntentFilter("tokenReceiver"));

            // Every creation of this activity drops these tables, so all local orders, items,
            // shifts and the rest are lost whenever the login screen opens. That includes a
            // restart through the Logout button. The drops run from per-order tables such as
            // ItemDependent and Items_In_Order down to reference tables such as ExchangeRates.
            // The modifier and loyalty tables, left out of these lists, still refer to the tables
            // dropped here, so foreign keys are off until the tables are made again.
            SQLiteUtils.execSql("PRAGMA foreign_keys=OFF");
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
            SQLiteUtils.execSql("DROP TABLE IF EXISTS ExchangeRates");
            // Each table is rebuilt from ActiveAndroid's cached table info for its model class, in
            // the reverse of the drop order, starting with ExchangeRates and ending with
            // ItemDependent.
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ExchangeRates.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Customers.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Employees.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(PaymentOptions.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(TransportOptions.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Printers.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(TableCategories.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Taxes.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Tables.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Shifts.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Items.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Element.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ElementCategory.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Deposit.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DepositElement.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Tabs.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Buttons.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Orders.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(Coupons.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(CustomerDisplay.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ItemsInOrder.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(PaymentsInOrders.class)));
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(ItemDependent.class)));
            // Foreign keys are switched back on only after every table has been created again.
            SQLiteUtils.execSql("PRAGMA foreign_keys=ON");

        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor mEditor = mSharedPreferences.edit();

        // Started with a non-empty changeSalesChannel extra, the screen re-authenticates before
        // the form is built; Retrofit delivers the reply on the main thread after onCreate
        // returns, by which time the views the callback touches are assigned.
        if (bundle != null && !bundle.getString("changeSalesChannel").isEmpty()) {
            showProgress(true);
            JsonObject data = new JsonObject();
            // Sends the stored channel id (0 if none is stored) and the stored auth token (null if
            // none) to the authenticate endpoint, whose reply loginProcessWithRetrofit handles
            // like any other login.
            data.addProperty("sales_channel_id", mSharedPreferences.getInt("pref_sales_channel", 0));
            data.addProperty("auth_token", mSharedPreferences.getString("pref_auth_token",null));
            loginProcessWithRetrofit(data);
        } else {
            // Without the extra, the stored channel goes back to 0 and putString with null removes
            // the token; commit writes both synchronously before the form is set up.
            mEditor.putInt("pref_sales_channel", 0);
            mEditor.putString("pref_auth_token", null);
            mEditor.commit();
        }

        // Set up the login form.
        button = (Button) findViewById(R.id.login);
        mPasswordView = (EditText) findViewById(R.id.password);
        mWelcomeLayoutView = (LinearLayout) findViewById(R.id.welcome_page);
        mLayoutAfterLoginView = (LinearLayout) findViewById(R.id.layout_after_login);
        mTopText = (TextView) findViewById(R.id.SignInOrSignUp);
        mForgetPassword = (TextView) findViewById(R.id.forgetpassword);
        mEmailView = (EditText) findViewById(R.id.email);
        // Starts in the email-only stage, with the password field and the forgot-password view
        // hidden.
        restartUI();

        // Goes back to the email stage on the device alone, without sending any request.
        TextView logoutButton = (TextView) findViewById(R.id.back);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartUI();
            }
        });


        mForgetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a password reset for the email captured at the last validation.
                sendForgetPassword();
            }
        });

        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // attemptLogin decides from the form's current stage whether to check the email,
                // log in or register.
                attemptLogin();
            }
        });

        Button googleLoginButton = (Button) findViewById(R.id.google_login_button);
        googleLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signGoogleIn();
            }
        });

        ImageView qrCodeButton = (ImageView) findViewById(R.id.useaqrcode);
        qrCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQRCode();
            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Pressing the keyboard's login action, or Enter (IME_NULL), submits the same way
                // as the login button; any other action returns false and is left to the default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        TextView mHelpManualView = (TextView) findViewById(R.id.help_manual);
        mHelpManualView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the manual with whatever app handles ACTION_VIEW for that address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.posapp.example/img/manual.pdf")));
            }
        });
        Button demoLoginButton = (Button) findViewById(R.id.demo);
        demoLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                // The demo login skips the email and password steps and goes straight to the token
                // request with a fixed channel id and token.
                JsonObject data = new JsonObject();
                data.addProperty("sales_channel_id", 172);
                data.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                data.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                data.addProperty("model", android.os.Build.MODEL);
                data.addProperty("instance_id_token", FirebaseInstanceId.getInstance().getToken());

                // Set before the request because getTokenProcessWithRetrofit sends buffer_token
                // and, on success, stores it as the auth token.
                buffer_token = "DEMO_SALES_CHANNEL_TOKEN";

                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                mEditor.putInt("pref_sales_channel", 172);
                mEditor.putInt("pref_user_id", 87);
                // apply writes to disk asynchronously, unlike the commit calls elsewhere, but the
                // in-memory preferences change at once, so later reads in this process already see
                // the fixed channel and user ids.
                mEditor.apply();

                getTokenProcessWithRetrofit(data);

            }
        });

        // Asks Google Play Services to update the security provider; if that cannot be done, an
        // info dialog explains that TLS 1.2 support needs Google Play Services, and onCreate still
        // finishes normally.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            final ErrorDialog errorDialog = new ErrorDialog(this);
            errorDialog.setType(FancyDialog.INFO_DIALOG_TLS_PROBLEM);
            errorDialog.setMessage("Z důvodu větší bezpečnosti v rámci SSL protokolů, PosApp vyžaduje k funkčnosti podporu TLS 1.2.\n\nU zařízení 4.1.x a vyšší je zapotřebí nainstalovat službu Google Play Services.\n\nPodpora TLS 1.2 je podporována v základu na androidu verze 5.x a vyšší.");
            errorDialog.show();
        } catch (GooglePlayServicesNotAvailableException e) {
            final ErrorDialog errorDialog = new ErrorDialog(this);
            errorDialog.setType(FancyDialog.INFO_DIALOG_TLS_PROBLEM);
            errorDialog.setMessage("Z důvodu větší bezpečnosti v rámci SSL protokolů, PosApp vyžaduje k funkčnosti podporu TLS 1.2.\n\nU zařízení 4.1.x a vyšší je zapotřebí nainstalovat službu Google Play Services.\n\nPodpora TLS 1.2 je podporována v základu na androidu verze 5.x a vyšší.");
            errorDialog.show();
        }
    }

    /**
     * Registered in onCreate; a null "token" extra is ignored and a non-null one is only logged,
     * never stored.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                Log.d("firebase", "InstanceID token1 received");
            }
        }
    };

    /**
     * Launches the barcode scanner; the scanned text comes back through onActivityResult and
     * IntentIntegrator.parseActivityResult.
     */
    private void scanQRCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Token for the token request, set by the demo button, the QR scan and the sales-channel
     * choice right before each calls getTokenProcessWithRetrofit; on success it is saved as
     * pref_auth_token.
     */
    private String buffer_token = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the callback manager, then to the Google check, then to the
        // scanner parser, so one result may pass through more than one branch.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        // parseActivityResult returns null when the request code is not the scanner's, so a Google
        // sign-in result passes this check without effect.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // getContents is null when the scan was cancelled, which ends here with no request.
            if (result.getContents() != null) {
                // The QR code holds "token;sales_channel_id"
                String[] code = result.getContents().split(";");
                // Example: "abc;42" gives token "abc" and channel 42; "abc" alone has one part and
                // returns; in "abc;42;x" the third part is ignored.
                if (code.length < 2) {
                    return;
                }
                // A channel part that is not a number also stops here with no request.
                int salesChannelId;
                try {
                    salesChannelId = Integer.parseInt(code[1]);
                } catch (NumberFormatException e) {
                    return;
                }

                JsonObject data1 = new JsonObject();
                // The channel goes into the request body as the scanned text, while the parsed
                // number is what gets stored in preferences.
                data1.addProperty("sales_channel_id", code[1]);
                data1.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                data1.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                data1.addProperty("model", android.os.Build.MODEL);
                data1.addProperty("instance_id_token", FirebaseInstanceId.getInstance().getToken());

                // The first part becomes the token sent with the request and saved on success.
                buffer_token = String.valueOf(code[0]);

                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                // The channel is committed before the request, so it stays stored even if getToken
                // fails.
                mEditor.putInt("pref_sales_channel", salesChannelId);
                mEditor.commit();

                getTokenProcessWithRetrofit(data1);
            }
        }
    }

    /**
     * getResult with ApiException.class throws that exception for a failed sign-in, so the catch
     * covers cancellation and errors alike; a success passes the account's email, id and ID token,
     * requested in onCreate with the server client id, to the login request.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            Log.w(TAG, "signInResult:success code=" + account.getEmail());

            attemptGoogleLogin(account.getEmail(), account.getId(), account.getIdToken());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            new MaterialDialog.Builder(LoginActivity.this)
                    .title(R.string.LoginFailed)
                    .positiveText(getResources().getString(R.string.Agree))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .content(R.string.signInResultCodeDefault)
                    .show();

            // The failure is reported to Sentry after the dialog is shown; the status code is only
            // logged.
            Sentry.captureException(e);

            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Sends the email to the checkEmail endpoint and moves the form to the password stage: err 0
     * calls signUpUI, which shows the forgot-password view, and any other value calls signInUI,
     * which hides it. attemptLogin later reads that view's visibility, so err 0 leads to a login
     * request and any other value to a registration request.
     */
    private void checkEmailProcessWithRetrofit(JsonObject data) {
        WelrarioAPI service = base.getInterfaceService();
        try {
            Call<JsonObject> call = service.checkEmail(data);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // body is null for a non-2xx response, and a reply without "err" makes get
                    // return null; both end in the NullPointerException branch with the
                    // server-error toast.
                    JsonObject responses = response.body();
                    try {
                        JsonObject jsonObject = responses;
                        showProgress(false);
                        if (jsonObject.get("err").getAsInt() == 0) {
                            signUpUI();
                        } else
                            signInUI();
                    } catch (NullPointerException error) {
                        Sentry.captureException(error);
                        Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Log error here since request failed
                    showProgress(false);
                    Sentry.captureException(t);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (IllegalArgumentException error) {
            // Reached if building the call throws; the progress dialog shown by the caller is
            // hidden again.
            showProgress(false);
            Sentry.captureException(error);
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the progress dialog itself, then sends the email field, which is "" if no validation
     * has run yet. err 0 reports that the password was sent, and any other err asks the user to
     * contact support.
     */
    private void sendForgetPassword() {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("user_email", email);
        WelrarioAPI service = base.getInterfaceService();
        try {
            Call<JsonObject> call = service.forgetPassword(
                    data
            );
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = response.body();
                    try {
                        JsonObject jsonObject = responses;
                        showProgress(false);
                        if (jsonObject.get("err").getAsInt() == 0) {
                            Toast.makeText(LoginActivity.this, R.string.PasswordWasSentToEmail, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.ContactTechSupport, Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException error) {
                        Sentry.captureException(error);
                        Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Log error here since request failed
                    showProgress(false);
                    Sentry.captureException(t);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (IllegalArgumentException error) {
            showProgress(false);
            Sentry.captureException(error);
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends any of the login payloads (email and password, Google or Facebook ids, or a stored
     * channel and token) to the authenticate endpoint. err 0 stores the user id and continues to
     * the sales-channel step, err 2 shows the employee message and any other err shows the
     * wrong-credentials message; both error branches hide the progress dialog and focus the
     * password field.
     */
    private void loginProcessWithRetrofit(JsonObject data) {
        WelrarioAPI service = base.getInterfaceService();
        try {
            Call<JsonObject> call = service.authenticate(data);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = response.body();
                    try {
                        final JsonObject jsonObject = responses;

                        if (jsonObject.get("err").getAsInt() == 0) {// pak přihlášení a případné přesměrovat
                            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                            mEditor.putInt("pref_user_id", jsonObject.get("id").getAsInt());
                            mEditor.commit();

                            // Index 0 of the list is the new-sales-point entry, so channel names
                            // start at index 1: for two channels the list has three entries, and
                            // position 2 maps to salesChannels.get(1).
                            final JsonArray salesChannels = jsonObject.get("sales_channels").getAsJsonArray();

                            ArrayList<String> salesChannelsList = new ArrayList<>();
                            salesChannelsList.add(getResources().getString(R.string.NewSalesPoint));

                            for (int i = 0; i < salesChannels.size(); i++) {
                                salesChannelsList.add(salesChannels.get(i).getAsJsonObject().get("name").getAsString());
                            }

                            // An account with no channels skips the dialog and goes straight to
                            // Intro.
                            if (salesChannels.size() > 0) {

                                showProgress(false);
                                // autoDismiss(false) and cancelable(false) keep the dialog open
                                // until the code closes it: choosing a channel dismisses it, while
                                // the new-sales-point entry and Logout finish the activity.
                                new MaterialDialog.Builder(LoginActivity.this)
                                        .title(R.string.SalesChanels)
                                        .items(salesChannelsList)
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                                                // Position 0 opens Intro, the same destination as an
                                                // account without channels.
                                                if (position == 0) {
                                                    showProgress(false);
                                                    Intent myIntent = new Intent(LoginActivity.this, Intro.class);
                                                    startActivity(myIntent);
                                                    LoginActivity.this.finish();
                                                } else {
                                                    dialog.dismiss();
                                                    showProgress(true);
                                                    JsonObject data = new JsonObject();
                                                    // The id, token and stored channel are all read from
                                                    // the entry at position - 1, so the channel saved
                                                    // and the token sent belong to the same entry.
                                                    data.addProperty("sales_channel_id", salesChannels.get(position - 1).getAsJsonObject().get("id").getAsInt());
                                                    data.addProperty("device_id", Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                                                    data.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                                                    data.addProperty("model", android.os.Build.MODEL);
                                                    data.addProperty("instance_id_token", FirebaseInstanceId.getInstance().getToken());

                                                    buffer_token = String.valueOf(salesChannels.get(position - 1).getAsJsonObject().get("token").getAsString());

                                                    SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                                    SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                                                    mEditor.putInt("pref_sales_channel", salesChannels.get(position - 1).getAsJsonObject().get("id").getAsInt());
                                                    // Saved with commit before the token request, so it
                                                    // is already stored whether or not that request
                                                    // succeeds.
                                                    mEditor.commit();

                                                    getTokenProcessWithRetrofit(data);
                                                }


                                            }

                                        })
                                        .neutralText(R.string.Logout)
                                        .autoDismiss(false)
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                showProgress(false);
                                                // Starts a fresh copy of this screen with no extras,
                                                // so its onCreate takes the branch that clears the
                                                // stored channel and token.
                                                Intent myIntent = new Intent(LoginActivity.this, LoginActivity.class);
                                                startActivity(myIntent);
                                                LoginActivity.this.finish();
                                            }
                                        })
                                        .canceledOnTouchOutside(false)
                                        .show();
                            } else {
                                showProgress(false);
                                Intent myIntent = new Intent(LoginActivity.this, Intro.class);
                                startActivity(myIntent);
                                LoginActivity.this.finish();
                            }

                        } else if (jsonObject.get("err").getAsInt() == 2) {

                            showProgress(false);
                            Toast.makeText(LoginActivity.this, R.string.UserIsEmployee, Toast.LENGTH_LONG).show();

                            mPasswordView.requestFocus();
                        } else {

                            showProgress(false);
                            Toast.makeText(LoginActivity.this, R.string.UsernameOrPasswordNotCorrect, Toast.LENGTH_LONG).show();

                            mPasswordView.requestFocus();
                        }
                    } catch (NullPointerException error) {
                        Sentry.captureException(error);
                        Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Log error here since request failed
                    showProgress(false);
                    Sentry.captureException(t);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (IllegalArgumentException error) {
            showProgress(false);
            Sentry.captureException(error);
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Registers the email and password: err 0 stores the returned user id and opens Intro, and any
     * other err sends the same body as a login, leaving the progress dialog up for that request to
     * hide.
     */
    private void registrationProcessWithRetrofit(JsonObject data) {
        WelrarioAPI service = base.getInterfaceService();
        Call<JsonObject> call = service.registration(data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responses = response.body();
                try {
                    JsonObject jsonObject = responses;

                    if (jsonObject.get("err").getAsInt() == 0) {// pak přihlášení a případné přesměrovat
                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.putInt("pref_user_id", jsonObject.get("id").getAsInt());
                        mEditor.commit();
                        showProgress(false);
                        Intent myIntent = new Intent(LoginActivity.this, Intro.class);
                        startActivity(myIntent);
                        LoginActivity.this.finish();
                    } else {
                        // Registration failed, try to log in with the same data instead.
                        loginProcessWithRetrofit(data);
                        mPasswordView.requestFocus();
                    }
                } catch (NullPointerException error) {
                    Sentry.captureException(error);
                    Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Log error here since request failed
                showProgress(false);
                Sentry.captureException(t);
                call.cancel();
                Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends buffer_token and the device's ANDROID_ID alongside the body, so buffer_token must be
     * set before the call. err 0 stores the register's cloud id and category id, the token and the
     * channel's user id, then opens SyncActivity and finishes; err above 0 shows the raw reply
     * JSON.
     */
    private void getTokenProcessWithRetrofit(JsonObject data) {
        WelrarioAPI service = base.getInterfaceService();

        Call<JsonObject> call = service.getToken(buffer_token, Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responses = response.body();
                try {
                    JsonObject jsonObject = responses;
                    // The "data" object is read before err is checked, so a reply without it ends
                    // in the NullPointerException branch whatever err says.
                    JsonObject jsonData = jsonObject.get("data").getAsJsonObject();

                    if (jsonObject.get("err").getAsInt() == 0) {// pak přihlášení a případné přesměrovat

                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.putString("pref_register_cloud_id", String.valueOf(jsonData.get("id").getAsString()));
                        mEditor.putString("pref_register_cat_id", String.valueOf(jsonData.get("category_id").getAsString()));
                        mEditor.putString("pref_auth_token", buffer_token);
                        // Replaces any pref_user_id stored earlier by the login or demo path with
                        // the user_id from the reply's sales_channel object.
                        mEditor.putInt("pref_user_id", jsonObject.get("sales_channel").getAsJsonObject().get("user_id").getAsInt());
                        mEditor.commit();
                        showProgress(false);
                        Intent myIntent = new Intent(LoginActivity.this, SyncActivity.class);
                        startActivity(myIntent);
                        myIntent.putExtra("sync", true);
                        LoginActivity.this.finish();
                    }

                    if (jsonObject.get("err").getAsInt() > 0) {
                        showProgress(false);
                        Toast.makeText(LoginActivity.this, jsonObject.toString(), Toast.LENGTH_LONG).show();

                        mPasswordView.requestFocus();
                    }
                } catch (NullPointerException error) {
                    Sentry.captureException(error);
                    Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                    showProgress(false);
                } catch (UnsupportedOperationException error) {
                    Sentry.captureException(error);
                    Toast.makeText(LoginActivity.this, R.string.ErrorOnServer, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Log error here since request failed
                showProgress(false);
                Sentry.captureException(t);
                call.cancel();
                Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows or hides the progress dialog.
     */
    private void showProgress(final boolean show) {
        // Any dialog still showing is dismissed before a new one is built, so repeated calls with
        // true never stack dialogs. The dialog is indeterminate and the user cannot cancel it, so
        // each path that shows it must end with showProgress(false) or leave the screen.
        if (show) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            progressBar = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.PleaseWait))
                    .progress(true, 0)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();

        } else {
            // Calling with false when no dialog is showing does nothing.
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
    }

    private boolean isEmailValid(String email) {
        // Only checks for an "@": "a@" passes and "user.example.com" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Counts characters, so "12345" (5) fails and "123456" (6) passes.
        return password.length() >= 6;
    }

    /**
     * Returns true when something is invalid, so callers treat true as stop. The password is
     * checked before the email and the email checks overwrite focusView, so when both fail the
     * email field gets focus: email "abc" with password "123" marks both fields and focuses email.
     * An empty password skips the length check and gets the required-field error instead.
     */
    private boolean loginValidation() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        email = mEmailView.getText().toString();
        password = mPasswordView.getText().toString();

        boolean cancel = false;


        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.PasswordMustHaveMin6Chars));
            focusView = mPasswordView;
            cancel = true;
        }
        // Check for a valid password not null.

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.TheFieldIsRequired));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {// Check for a valid email address.
            mEmailView.setError(getString(R.string.TheFieldIsRequired));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.EnterTheCorrectEmail));
            focusView = mEmailView;
            cancel = true;
        }

        return cancel;
    }

    /**
     * Applies the same email rules as loginValidation without touching the password field or its
     * error; it also returns true on failure.
     */
    private boolean emailValidation() {
        // Reset errors.
        mEmailView.setError(null);
        // Store values at the time of the login attempt.
        email = mEmailView.getText().toString();
        boolean cancel = false;

        if (TextUtils.isEmpty(email)) {// Check for a valid email address.
            mEmailView.setError(getString(R.string.TheFieldIsRequired));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.EnterTheCorrectEmail));
            focusView = mEmailView;
            cancel = true;
        }

        return cancel;
    }

    /**
     * First stage of the form: with a valid email it shows progress and asks the server about it;
     * with an invalid one it focuses the email field and sends nothing.
     */
    private void checkEmail() {
        // Check for a valid email address.
        if (emailValidation()) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and ask the server whether the email is known.
            showProgress(true);
            JsonObject data = new JsonObject();
            data.addProperty("user_email", email);
            checkEmailProcessWithRetrofit(data);
        }

    }

    /**
     * Tries to log the user in with a Facebook account.
     */
    private void attemptFbLogin(String email, String fb_id, String token) {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("user_email", email);
        data.addProperty("facebook_id", fb_id);
        data.addProperty("token", token);

        loginProcessWithRetrofit(data);
    }

    /**
     * Like the Facebook variant but with google_id; the token here is the Google ID token from
     * handleSignInResult.
     */
    private void attemptGoogleLogin(String email, String google_id, String token) {
        showProgress(true);
        JsonObject data = new JsonObject();
        data.addProperty("user_email", email);
        data.addProperty("google_id", google_id);
        data.addProperty("token", token);

        loginProcessWithRetrofit(data);
    }

    /**
     * The form's stage is read from visibility: a hidden password field means the email stage, and
     * with the password shown the forgot-password view picks the request, login when visible and
     * registration when hidden. Both requests send the email and password captured by
     * loginValidation.
     */
    private void attemptLogin() {
        if (mPasswordView.getVisibility() == View.GONE) {
            checkEmail();
        } else {
            if (loginValidation()) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                showProgress(true);
                JsonObject data = new JsonObject();
                data.addProperty("user_email", email);
                data.addProperty("user_pass", password);

                if (mForgetPassword.getVisibility() == View.VISIBLE) {
                    loginProcessWithRetrofit(data);
                } else {
                    registrationProcessWithRetrofit(data);
                }
            }
        }
    }

    private void signGoogleIn() {
        // The result comes back to onActivityResult under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Email stage: hides the password field and forgot-password view, shows the welcome layout,
     * clears any typed password and focuses the email field, while the typed email is kept.
     */
    protected void restartUI() {
        mPasswordView.setVisibility(View.GONE);
        mForgetPassword.setVisibility(View.GONE);
        mLayoutAfterLoginView.setVisibility(View.GONE);
        mWelcomeLayoutView.setVisibility(View.VISIBLE);
        mTopText.setText(R.string.SignInOrSignUp);
        mPasswordView.setText("");

        mEmailView.requestFocus();
    }

    /**
     * Password stage with the forgot-password view hidden, which makes attemptLogin send a
     * registration request; checkEmailProcessWithRetrofit calls it for any err other than 0.
     */
    protected void signInUI() {
        mPasswordView.setVisibility(View.VISIBLE);
        mLayoutAfterLoginView.setVisibility(View.VISIBLE);
        mForgetPassword.setVisibility(View.GONE);
        mWelcomeLayoutView.setVisibility(View.GONE);
        mTopText.setText(R.string.SignInText);

        mPasswordView.requestFocus();
    }

    /**
     * Password stage with the forgot-password view shown, which makes attemptLogin send a login
     * request; checkEmailProcessWithRetrofit calls it when err is 0.
     */
    protected void signUpUI() {
        mPasswordView.setVisibility(View.VISIBLE);
        mLayoutAfterLoginView.setVisibility(View.VISIBLE);
        mForgetPassword.setVisibility(View.VISIBLE);
        mWelcomeLayoutView.setVisibility(View.GONE);
        mTopText.setText(R.string.WelcomeBack);

        mPasswordView.requestFocus();
    }

    /**
     * Empty, so connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Empty; the views in the layout get their own listeners instead.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Returns true without inflating any menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
