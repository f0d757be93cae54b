/*
 * Builds a diagnostics screen for the register out of cards: device and network facts, record
 * counts and module flags, runtime permission status, sync and app-update buttons, support tools,
 * and a live connectivity test. onCreateView inflates the layout, creates the Pinger and two
 * result launchers, then fills each card in turn; the permission card is rebuilt again whenever a
 * permission request or the app settings screen returns. The connectivity test is a Runnable
 * reposted every second on customHandler that asks the Pinger to probe the backoffice, Google and,
 * when configured, the payment terminal. The Pinger answers through the three ping callbacks,
 * which update per-target counters that the start button resets. Log upload and old-data cleanup
 * run off the main thread, and onDestroy stops the repeating probe.
 */
package cz.welrario.pos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.JsonElement;

import cz.welrario.pos.adapter.ListViewAdapterSales;
import cz.welrario.pos.adapter.PermissionAdapter;
import cz.welrario.pos.api.AdminAPI;
import cz.welrario.pos.api.Pinger;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.ChangelogDialog;
import cz.welrario.pos.dialog.ClearOldDataDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.SuccessDialog;
import cz.welrario.pos.dialog.UpdateDialog;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Report;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.synchronize.SyncBase;
import cz.welrario.pos.utils.NetworkUtils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements Pinger.PingerInterface to receive probe results and SyncBase.SyncInterface so it can
 * be the listener for the log upload; the sync callbacks have empty bodies, so the upload outcome
 * reaches no screen element.
 */
public class DiagFragment extends Fragment implements Pinger.PingerInterface, SyncBase.SyncInterface {

    protected View rootView = null;

    /**
     * Each list is handed by reference to its card's adapter, so the list must be filled before
     * the adapter is set; the permission list is cleared and refilled on every rebuild.
     */
    protected ArrayList<Report> registerInfo = new ArrayList<>();
    protected ArrayList<Report> functionInfo = new ArrayList<>();
    protected ArrayList<Report> networkInfo = new ArrayList<>();
    protected ArrayList<Report> permissionInfo = new ArrayList<>();

    protected SuccessDialog successDialog;
    /**
     * Passed to startUpdateFlowForResult as the request code for the flexible Play update flow.
     */
    protected static final int MY_REQUEST_CODE = 199;
    protected static final int APP_SETTINGS_REQUEST_CODE = 201;

    protected Pinger pinger;
    protected SharedPreferences preferences;

    /**
     * Timer bookkeeping: startTime is taken when a test starts, timeInMilliseconds is the time
     * since then, timeSwapBuff adds it up across stops, and updatedTime is their sum.
     */
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;
    /**
     * Created with no Looper argument, so it runs networkTimerThread on the looper of the thread
     * that constructs the fragment.
     */
    protected Handler customHandler = new Handler();

    protected Button diagBtnHelp;
    protected Button diagBtnChat;
    protected Button diagBtnTeamViewer;

    CardView networkBackoffice = null;
    TextView networkBackofficeResponse = null;
    TextView networkBackofficeAverage = null;
    TextView networkBackofficeMax = null;

    CardView networkGoogle = null;
    TextView networkGoogleResponse = null;
    TextView networkGoogleAverage = null;
    TextView networkGoogleMax = null;

    CardView networkTerminal = null;
    TextView networkTerminalResponse = null;
    TextView networkTerminalAverage = null;
    TextView networkTerminalMax = null;

    /**
     * Per-target statistics: Requests counts every callback, Failed the failed ones, Average holds
     * the running sum of successful response times (not a mean), and Max the largest successful
     * time.
     */
    int backofficeRequests = 0;
    int backofficeFailed = 0;
    long backofficeAverage = 0;
    long backofficeMax = 0;

    int googleRequests = 0;
    int googleFailed = 0;
    long googleAverage = 0;
    long googleMax = 0;

    int terminalRequests = 0;
    int terminalFailed = 0;
    long terminalAverage = 0;
    long terminalMax = 0;

    /**
     * Becomes true on the timer's first run and false on stop or destroy; the network button uses
     * it to choose between stopping and starting.
     */
    protected boolean pinging = false;

    // ActivityResultLaunchers pro oprávnění a nastavení aplikace
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private ActivityResultLauncher<Intent> appSettingsLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must be inflated first, because every init method looks its views up in
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_diagnostic, container, false);

        // Must be set before the init calls below, which read stored settings through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The fragment registers itself as listener, so probe results come back to pingBackoffice,
        // pingGoogle and pingTerminal.
        pinger = new Pinger();
        pinger.setOnEventListner(this);

        // Whatever the user grants or denies, the result only triggers a full rebuild of the
        // permission card so it shows the current status.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> initPermissionsCard()
        );

        // Returns from the app settings screen, where the user may have changed permissions by
        // hand, so the card is rebuilt the same way.
        appSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> initPermissionsCard()
        );

        // Fills the cards in a fixed order; the permission card comes last and relies on both
        // launchers above being registered, because its click handler launches them.
        initRegisterCard();
        initFunctionCard();
        initHelpCard();
        initUpdateCard();
        initNetworkCard();
        initPosUpdateCard();
        initPermissionsCard();

        return rootView;
    }

    private void initPermissionsCard() {
        // Cleared first because this method runs again after every permission result and would
        // otherwise duplicate rows.
        permissionInfo.clear();

        for (String permission : getRequiredPermissions()) {
            // Checks the live grant state for each required permission and shows it as granted or
            // not granted.
            String status = ContextCompat.checkSelfPermission(getContext(), permission)
                    == PackageManager.PERMISSION_GRANTED ? "Povoleno" : "Nepovoleno";

            // The raw permission string is stored with the row so the click handler can read it
            // back through getSecondLine.
            permissionInfo.add(new Report(getFriendlyPermissionName(permission), status, permission));
        }

        ListView lv = rootView.findViewById(R.id.diagPermissionsListview);
        CardView card = rootView.findViewById(R.id.diagPermissionsCard);

        PermissionAdapter adapter = new PermissionAdapter(getActivity(), R.layout.listview_permission_item, permissionInfo);
        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);
        lv.invalidateViews();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the raw permission string back from the tapped row; tapping a granted
                // permission does nothing.
                String permission = permissionInfo.get(position).getSecondLine();
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // When the system reports no rationale is needed, the permission is treated as
                    // permanently denied and the user is offered the app settings screen instead
                    // of a new request.
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        showPermissionDeniedDialog(Collections.singletonList(permission));
                    } else {
                        requestPermissionLauncher.launch(new String[]{ permission });
                    }
                }
            }
        });

        // Sizes the card to fit all rows: 74 per row plus 80, scaled by screen density and
        // rounded; five rows at density 2.0 give (5*74+80)*2+0.5 = 900.5, which truncates to 900
        // px.
        float density = getContext().getResources().getDisplayMetrics().density;
        int computedHeight = (int)((permissionInfo.size() * 74 + 80) * density + 0.5f);
        card.getLayoutParams().height = computedHeight;
    }

    private void initPosUpdateCard() {
        // updates
        Button diagAppCheckBtn = rootView.findViewById(R.id.diagAppCheckBtn);
        Button diagAppChangesBtn = rootView.findViewById(R.id.diagAppChangesBtn);

        diagAppCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the app's own package info; the result is discarded and a lookup
                // failure is only sent to Sentry before the dialog opens.
                try {
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Sentry.captureException(e);
                }

                // custom dialog
                final UpdateDialog updateDialog = new UpdateDialog(getActivity(), new Base(getActivity(), "DiagFragment"));
                updateDialog.show();
            }

            // Starts the Play flexible update flow only when the passed info reports an available
            // update; any exception from the flow is sent to Sentry.
            private void startUpdateFlow(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                getActivity(),
                                MY_REQUEST_CODE
                        );
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }

            // Reacts only to the DOWNLOADED install state by showing a success dialog that says a
            // restart is needed; every other state is ignored.
            private void onInstallStatusChanged(InstallState state) {
                if(state.installStatus() == InstallStatus.DOWNLOADED){
                    successDialog = new SuccessDialog(getActivity());
                    successDialog.recreate();
                    successDialog.setType(100);
                    successDialog.setTitle(getResources().getString(R.string.DownloadComplete));
                    successDialog.setMessage(getResources().getString(R.string.DownloadCompleteNeedRestart));
                    successDialog.show();
                }
            }
        });

        diagAppChangesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // custom dialog
                final ChangelogDialog cd = new ChangelogDialog(getActivity(), ((MainBackofficeActivity)getActivity()).getLoggedEmployee(), false);
                cd.show();
            }
        });
    }


    private void initNetworkCard() {
        // network
        Button diagNetworkBtn = rootView.findViewById(R.id.diagNetworkBtn);
        networkGoogle = rootView.findViewById(R.id.networkGoogle);
        networkGoogleResponse = rootView.findViewById(R.id.networkGoogleResponse);
        networkGoogleAverage = rootView.findViewById(R.id.networkGoogleAverage);
        networkGoogleMax = rootView.findViewById(R.id.networkGoogleMax);
        networkBackoffice = rootView.findViewById(R.id.networkBackoffice);
        networkBackofficeResponse = rootView.findViewById(R.id.networkBackofficeResponse);
        networkBackofficeAverage = rootView.findViewById(R.id.networkBackofficeAverage);
        networkBackofficeMax = rootView.findViewById(R.id.networkBackofficeMax);
        networkTerminal = rootView.findViewById(R.id.networkTerminal);
        networkTerminalResponse = rootView.findViewById(R.id.networkTerminalResponse);
        networkTerminalAverage = rootView.findViewById(R.id.networkTerminalAverage);
        networkTerminalMax = rootView.findViewById(R.id.networkTerminalMax);

        diagNetworkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pokud prave probiha mereni, zastavit
                if (pinging) {
                    // Stop path: adds the elapsed time to timeSwapBuff and removes the pending
                    // timer post, which ends the one-second probe loop.
                    timeSwapBuff += timeInMilliseconds;
                    customHandler.removeCallbacks(networkTimerThread);
                    pinging = false;

                    diagNetworkBtn.setText(getResources().getString(R.string.ConnectionCheck));
                } else {
                    // reset
                    backofficeRequests = 0;
                    backofficeFailed = 0;
                    backofficeAverage = 0;
                    backofficeMax = 0;

                    googleRequests = 0;
                    googleFailed = 0;
                    googleAverage = 0;
                    googleMax = 0;

                    terminalRequests = 0;
                    terminalFailed = 0;
                    terminalAverage = 0;
                    terminalMax = 0;

                    // Posting with zero delay runs the first probe round at once; each run then
                    // reposts itself.
                    startTime = SystemClock.uptimeMillis();
                    customHandler.postDelayed(networkTimerThread, 0);

                    diagNetworkBtn.setText(getResources().getString(R.string.Stop));
                }
            }
        });
    }

    private Runnable networkTimerThread = new Runnable() {
        @Override
        public void run() {

            // Set here rather than in the click handler, so the flag turns true only once the
            // first round has actually started.
            pinging = true;

            // Elapsed time since start; only the timer fields use it, and it feeds timeSwapBuff
            // when the test stops.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            // request
            pinger.checkBackoffice();

            pinger.checkGoogle();

            // The terminal is probed only when a terminal IP is stored; the port falls back to 80
            // when none is set.
            if (!preferences.getString("pref_payment_terminal_ip", "").isEmpty()) {
                pinger.checkTerminal(preferences.getString("pref_payment_terminal_ip", ""), preferences.getInt("pref_payment_terminal_port", 80));
            }

            // Schedules the next round one second later; this repeats until removeCallbacks in the
            // stop path or onDestroy.
            customHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void pingBackoffice(boolean success, long response) {
        // Every callback counts as a request, whether it succeeded or failed.
        backofficeRequests++;
        if (success) {
            if (response > backofficeMax) { backofficeMax = response; }
            // Adds to the running sum; the shown figure is sum divided by the number of successes
            // using integer division, so 250 ms and 101 ms give 351/2 = 175 ms.
            backofficeAverage += (response);
            networkBackofficeResponse.setText(Math.round(backofficeAverage / (backofficeRequests - backofficeFailed)) + " ms");
            networkBackofficeMax.setText(backofficeMax + " ms (max)");
        } else {
            backofficeFailed++;
        }
        // Shows successes out of all requests, e.g. "7 / 10" after 3 failures.
        networkBackofficeAverage.setText((backofficeRequests - backofficeFailed) + " / " + backofficeRequests);

        // The colour is chosen in priority order: any response over 1000 ms or a
        // requests-to-successes ratio over 1.5 gives red, then a maximum over 200 ms or a ratio
        // over 1.2 gives orange, otherwise green; 10 requests with 3 failures give 10/7 ≈ 1.43, so
        // orange, and 4 failures give 10/6 ≈ 1.67, so red.
        if (backofficeMax > 1000) {
            networkBackoffice.setCardBackgroundColor(getResources().getColor(R.color.md_red_500));
        } else if (backofficeFailed > 0 && ((double) backofficeRequests / (backofficeRequests - backofficeFailed)) > 1.5) {
            networkBackoffice.setCardBackgroundColor(getResources().getColor(R.color.md_red_500));
        } else if (backofficeMax > 200) {
            networkBackoffice.setCardBackgroundColor(getResources().getColor(R.color.md_orange_500));
        } else if (backofficeFailed > 0 && ((double) backofficeRequests / (backofficeRequests - backofficeFailed)) > 1.2) {
            networkBackoffice.setCardBackgroundColor(getResources().getColor(R.color.md_orange_500));
        } else {
            // by default zelena
            networkBackoffice.setCardBackgroundColor(getResources().getColor(R.color.accent));
        }

        // Logs the current maximum and ratio on each backoffice callback, through Sentry's logcat
        // adapter.
        SentryLogcatAdapter.e("pinging", backofficeMax + " / " + ((double) backofficeRequests / (backofficeRequests - backofficeFailed)));
    }

    @Override
    public void pingGoogle(boolean success, long response) {
        // Follows the same counting, display and colour rules as pingBackoffice, applied to the
        // Google counters and card, without the log line.
        googleRequests++;
        if (success) {
            if (response > googleMax) { googleMax = response; }
            googleAverage += (response);
            networkGoogleResponse.setText(Math.round(googleAverage / (googleRequests - googleFailed)) + " ms");
            networkGoogleMax.setText(googleMax + " ms (max)");
        } else {
            googleFailed++;
        }
        networkGoogleAverage.setText((googleRequests - googleFailed) + " / " + googleRequests);

        if (googleMax > 1000) {
            networkGoogle.setCardBackgroundColor(getResources().getColor(R.color.md_red_500));
        } else if (googleFailed > 0 && ((double) googleRequests / (googleRequests - googleFailed)) > 1.5) {
            networkGoogle.setCardBackgroundColor(getResources().getColor(R.color.md_red_500));
        } else if (googleMax > 200) {
            networkGoogle.setCardBackgroundColor(getResources().getColor(R.color.md_orange_500));
        } else if (googleFailed > 0 && ((double) googleRequests / (googleRequests - googleFailed)) > 1.2) {
            networkGoogle.setCardBackgroundColor(getResources().getColor(R.color.md_orange_500));
        } else {
            // by default zelena
            networkGoogle.setCardBackgroundColor(getResources().getColor(R.color.accent));
        }
    }

    @Override
    public void pingTerminal(boolean success, long response) {
        // Follows the same counting, display and colour rules as pingBackoffice for the payment
        // terminal; it is only called when the timer found a terminal IP.
        terminalRequests++;
        if (success) {
            if (response > terminalMax) { terminalMax = response; }
            terminalAverage += (response);
            networkTerminalResponse.setText(Math.round(terminalAverage / (terminalRequests - terminalFailed)) + " ms");
            networkTerminalMax.setText(terminalMax + " ms (max)");
        } else {
            terminalFailed++;
        }
        networkTerminalAverage.setText((terminalRequests - terminalFailed) + " / " + terminalRequests);

        if (terminalMax > 1000) {
            networkTerminal.setCardBackgroundColor(getResources().getColor(R.color.md_red_500));
        } else if (terminalFailed > 0 && ((double) terminalRequests / (terminalRequests - terminalFailed)) > 1.5) {
            networkTerminal.setCardBackgroundColor(getResources().getColor(R.color.md_red_500));
        } else if (terminalMax > 200) {
            networkTerminal.setCardBackgroundColor(getResources().getColor(R.color.md_orange_500));
        } else if (terminalFailed > 0 && ((double) terminalRequests / (terminalRequests - terminalFailed)) > 1.2) {
            networkTerminal.setCardBackgroundColor(getResources().getColor(R.color.md_orange_500));
        } else {
            // by default zelena
            networkTerminal.setCardBackgroundColor(getResources().getColor(R.color.accent));
        }
    }

    private void initUpdateCard() {
        // updates
        Button diagUpdateFull = rootView.findViewById(R.id.diagUpdateFull);
        Button diagUpdatePartial = rootView.findViewById(R.id.diagUpdatePartial);
        TextView diagLastUpdateTime = rootView.findViewById(R.id.diagLastUpdateTime);

        // Shows the stored last sync time; when none is stored the default 0 is formatted as the
        // epoch in the device time zone.
        diagLastUpdateTime.setText(new SimpleDateFormat("dd.MM yyyy, HH:mm").format(new Date(preferences.getLong("pref_last_sync", 0))));

        // The partial button calls synchronizeApp(true) and the full button calls
        // synchronizeApp(false); both cast the host to MainBackofficeActivity.
        diagUpdatePartial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBackofficeActivity)getActivity()).synchronizeApp(true);
            }
        });

        diagUpdateFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBackofficeActivity)getActivity()).synchronizeApp(false);
            }
        });
    }

    private void initHelpCard() {
        // help
        Button diagBtnHelp = rootView.findViewById(R.id.diagBtnHelp);
        Button diagBtnChat = rootView.findViewById(R.id.diagBtnChat);
        Button diagBtnTeamViewer = rootView.findViewById(R.id.diagBtnTeamViewer);
        Button diagBtnSendLog = rootView.findViewById(R.id.diagBtnSendLog);
        Button diagBtnClearOldData = rootView.findViewById(R.id.diagBtnClearOldData);
        Button diagBtnContactSupport = rootView.findViewById(R.id.diagBtnContactSupport);

        // Help and chat replace the content of frame_container without adding to the back stack.
        diagBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new HelpFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        diagBtnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // web view
                Fragment fragment = new WebBrowser();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        // createLogFile reads logcat and then uploads the result, so it runs on a new plain
        // thread.
        diagBtnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SyncBase.callApi blocks, so the log is read and sent off the main thread.
                new Thread(DiagFragment.this::createLogFile).start();
            }
        });

        diagBtnClearOldData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOldData();
            }
        });

        diagBtnTeamViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the remote-support app by its fixed package name when it is installed.
                String tvPackage = "com.teamviewer.quicksupport.market";

                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(tvPackage);

                // neni-li aplikace nainstalovana, otevrit ji v obchode
                if (launchIntent == null) {
                    launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tvPackage));
                }

                startActivity(launchIntent);
            }
        });

        diagBtnContactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupportRequest();
            }
        });
    }

    private void sendSupportRequest() {
        // Získat potřebné údaje
        String registerId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null, so it is replaced by an empty string before it goes into the
        // request body.
        if (registerId == null) {
            registerId = "";
        }

        // The sales channel is stored as an int but sent as a string; 0 is used when it is not
        // set.
        int salesChannel = preferences.getInt("pref_sales_channel", 0);
        String salesChannelStr = String.valueOf(salesChannel);

        String registerName = preferences.getString("pref_pos_name", "Neznama pokladna");
        String salesPointName = preferences.getString("pref_circle_name", "");

        // Zkusit získat jméno zaměstnance
        String employeeName = "";
        // The catch covers both a missing employee and a host that is not MainBackofficeActivity;
        // in either case the name stays empty.
        try {
            MainBackofficeActivity activity = (MainBackofficeActivity) getActivity();
            if (activity != null && activity.getLoggedEmployee() != null) {
                employeeName = activity.getLoggedEmployee().getName();
            }
        } catch (Exception e) {
            // Ignorovat chybu
        }

        // Vytvořit JSON body
        com.google.gson.JsonObject jsonBody = new com.google.gson.JsonObject();
        // The body always carries these six fields, with an empty message.
        jsonBody.addProperty("register_id", registerId);
        jsonBody.addProperty("sales_channel", salesChannelStr);
        jsonBody.addProperty("register_name", registerName);
        jsonBody.addProperty("sales_point_name", salesPointName);
        jsonBody.addProperty("employee_name", employeeName);
        jsonBody.addProperty("message", "");

        // Získat autentizační token
        String token = preferences.getString("pref_auth_token", "");

        // Zavolat API
        AdminAPI adminAPI = ServiceGenerator.createAdminService(AdminAPI.class);
        // The stored auth token, empty when absent, is passed with the body to the admin service.
        Call<com.google.gson.JsonObject> call = adminAPI.sendSupportRequest(token, jsonBody);

        // Retrofit delivers enqueue callbacks later on the Android main thread, by which time the
        // fragment may be detached, so both callbacks return early when there is no activity.
        call.enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                // Kontrola zda je fragment stále připojen k aktivitě
                if (getActivity() == null) {
                    return;
                }

                // Only a 2xx response counts as success; any other status shows the error toast
                // without reporting to Sentry.
                if (response.isSuccessful()) {
                    // Úspěch - zobrazit toast a vibraci
                    Toast.makeText(getActivity(), getResources().getString(R.string.ContactSupportSent), Toast.LENGTH_LONG).show();

                    // Vibrace při úspěchu
                    android.os.Vibrator v = (android.os.Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        // Uses the single-argument vibrate call, a short 200 ms pulse, when a
                        // vibrator service exists.
                        v.vibrate(200); // 200ms vibrace
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ContactSupportError), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                // Kontrola zda je fragment stále připojen k aktivitě
                if (getActivity() == null) {
                    return;
                }

                Toast.makeText(getActivity(), getResources().getString(R.string.ContactSupportError), Toast.LENGTH_SHORT).show();

                // A Throwable that is not an Exception is wrapped in a RuntimeException before it
                // is sent to Sentry.
                Exception e = (t instanceof Exception) ? (Exception) t : new RuntimeException(t);
                Sentry.captureException(e);
            }
        });
    }


    /**
     * Replaced with new instances each time the user confirms cleanup in clearOldData.
     */
    private ExecutorService executorService;
    private Handler mainHandler;
    private LoadingDialog pDialog;

    protected void clearOldData() {
        // Nothing is deleted until the user confirms in ClearOldDataDialog; the callback then
        // shows a loading dialog and runs the deletes on a fresh single-thread executor.
        final ClearOldDataDialog cod = new ClearOldDataDialog(getActivity(),  () -> {
            executorService = Executors.newSingleThreadExecutor();
            mainHandler = new Handler(Looper.getMainLooper());
            pDialog = new LoadingDialog(getActivity());
            pDialog.canceledOnTouchOutside();
            pDialog.show(getResources().getString(R.string.maintenance_process));
            // The database work runs on the executor thread; toasts and dialog dismissal are
            // posted back through mainHandler on the main looper.
            executorService.execute(() -> {
                // Deletes orders paid at least 604800000 ms (7 × 24 × 3600 × 1000, seven days) ago
                // that have neither send flag set and have status 1 or 3, then deletes every
                // inactive item.
                try {
                    // smazat vyrizene objednavky starsi nez 7 dni a neaktivni artikly
                    new Delete().from(Orders.class)
                            .where("date_of_paid<=?", System.currentTimeMillis() - 604800000)
                            .where("need_send_to_eet = ?", 0)
                            .where("need_send_to_bo = ?", 0)
                            .where("(status=1 OR status=3)")
                            .execute();

                    new Delete().from(Items.class).where("active = ?", false).execute();
                } catch (SQLiteConstraintException error) {
                    // On a constraint error the error toast is posted and the dialog dismissed;
                    // the error also goes to Sentry.
                    this.mainHandler.post(() -> {
                        Toast.makeText(getActivity(), getResources().getString(R.string.maintenance_error) + " (" + error.getMessage() + ")", Toast.LENGTH_SHORT).show();
                        pDialog.dismiss();
                    });
                    Sentry.captureException(error);
                } finally {
                    // The finally block runs whether or not the constraint error was caught, so
                    // the completion toast and dismissal are posted in both cases; other
                    // exceptions pass on after it.
                    this.mainHandler.post(() -> {
                        Toast.makeText(getActivity(), getResources().getString(R.string.maintenance_completed), Toast.LENGTH_SHORT).show();
                        pDialog.dismiss();
                    });
                }
            });
        });
        cod.show();
    }

    public void createLogFile() {
        // Získat čas před 15 minutami
        long fifteenMinutesAgo = System.currentTimeMillis() - (15 * 60 * 1000); // 15 minut zpět

        // Formát pro parsování času z log entrien
        SimpleDateFormat logTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.getDefault());

        // Získat aktuální rok pro správný formát času
        Calendar calendar = Calendar.getInstance();
        // The logcat time stamp has no year, so the current year is put in before comparing with
        // the cutoff.
        int currentYear = calendar.get(Calendar.YEAR);

        // Collects the lines to send; it stays empty if logcat cannot be read, and an empty
        // content is still uploaded.
        StringBuilder logBuilder = new StringBuilder();

        // Runs a one-shot logcat dump in time format and keeps only entries from the last 15
        // minutes.
        try {
            // Spustit příkaz logcat
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            // Lines of 18 or more characters that start with a digit are treated as time-stamped
            // entries; all other lines count as continuations.
            while ((line = bufferedReader.readLine()) != null) {
                // Pokusit se parsovat čas z log entry
                // Formát: 09-19 12:34:56.789 D/ActivityManager(1234): message
                if (line.length() >= 18 && Character.isDigit(line.charAt(0))) {
                    // The first 14 characters hold month, day and time; with the current time
                    // 12:40:00 a line stamped 12:30:01 is kept and one stamped 12:20:00 is
                    // dropped.
                    try {
                        String timeStr = line.substring(0, 14); // MM-dd HH:mm:ss
                        java.util.Date logDate = logTimeFormat.parse(timeStr);

                        if (logDate != null) {
                            // Nastavit rok na aktuální
                            Calendar logCalendar = Calendar.getInstance();
                            logCalendar.setTime(logDate);
                            // The parsed date has a default year, so it is replaced by the current
                            // year before the timestamp is compared.
                            logCalendar.set(Calendar.YEAR, currentYear);

                            // Převést zpět na timestamp
                            long logTimestamp = logCalendar.getTimeInMillis();

                            // Přidat řádek pouze pokud není starší než 15 minut
                            if (logTimestamp >= fifteenMinutesAgo) {
                                // Kept only when at or after the cutoff fifteen minutes before the
                                // method started.
                                logBuilder.append(line).append("\n");
                            }
                        }
                    } catch (Exception timeParseException) {
                        // Pokud nelze parsovat čas, přidat řádek (může být pokračování předchozího)
                        logBuilder.append(line).append("\n");
                    }
                } else {
                    // Řádky bez časového razítka (např. stack traces) přidat
                    if (logBuilder.length() > 0) { // Pouze pokud už máme nějaké záznamy
                        // Continuation lines are kept only once some entry has been collected, so
                        // those before the first kept entry are dropped and all later ones are
                        // kept.
                        logBuilder.append(line).append("\n");
                    }
                }
            }

            // Closes the reader and ends the logcat process; if reading throws, the error is
            // logged and whatever was already collected is still sent.
            bufferedReader.close();
            process.destroy();

        } catch (Exception e) {
            SentryLogcatAdapter.e("LogViewer", "Chyba při čtení logu", e);

        }

        // The filtered log goes in a single "content" field.
        com.google.gson.JsonObject jsonBody = new com.google.gson.JsonObject();
        jsonBody.addProperty("content", logBuilder.toString());

        SyncBase sb = new SyncBase(getActivity());
        sb.setOnEventListner(this);
        // The upload goes through SyncBase with this fragment as listener; callApi blocks, so this
        // method must not run on the main thread.
        sb.callApi(ServiceGenerator.createService(WelrarioAPI.class).sendLog(jsonBody));
    }

    /**
     * All SyncInterface callbacks are left empty, so the log upload result is neither shown nor
     * handled here.
     */
    @Override
    public void restApiMessage(String message) {

    }

    @Override
    public void restApiUnauthorized() {

    }

    @Override
    public void restApiUnexpected(int code) {

    }

    @Override
    public void internetException(NetworkOnMainThreadException e) {

    }

    @Override
    public void syncException(Exception e) {

    }

    @Override
    public void processData(JsonElement json) {

    }

    @Override
    public void restartDb() {

    }

    @Override
    public void hasNextPage() {

    }

    @Override
    public void finished() {

    }

    private void initFunctionCard() {
        functionInfo.clear();

        // Each row shows a full table count through ActiveAndroid; the queries run on the thread
        // building the view.
        functionInfo.add(new Report("Počet prodejních artiklů", "" + new Select().from(Items.class).count(), ""));
        functionInfo.add(new Report("Počet skladových položek", "" + new Select().from(Element.class).count(), ""));
        functionInfo.add(new Report("Počet kategorií", "" + new Select().from(Tabs.class).count(), ""));
        functionInfo.add(new Report("Počet dlaždic", "" + new Select().from(Buttons.class).count(), ""));
        functionInfo.add(new Report("Počet zákazníků", "" + new Select().from(Customers.class).count(), ""));
        functionInfo.add(new Report("Počet transakcí", "" + new Select().from(Orders.class).count(), ""));

        // Aktivní a neaktivní moduly
        String enabledModulesJson = preferences.getString("pref_enabled_modules", null);
        // The module rows appear only when pref_enabled_modules is stored.
        if (enabledModulesJson != null) {
            try {
                // Expects a JSON object of module names mapped to booleans; a parse failure or a
                // value getAsBoolean rejects skips both module rows.
                com.google.gson.JsonObject registryObj = new com.google.gson.JsonParser().parse(enabledModulesJson).getAsJsonObject();
                StringBuilder enabledModules = new StringBuilder();
                StringBuilder disabledModules = new StringBuilder();

                // Splits keys by their boolean value into two comma-separated lists, e.g.
                // {"a":true,"b":false,"c":true} gives "a, c" and "b".
                for (String key : registryObj.keySet()) {
                    if (registryObj.get(key).getAsBoolean()) {
                        if (enabledModules.length() > 0) {
                            enabledModules.append(", ");
                        }
                        enabledModules.append(key);
                    } else {
                        if (disabledModules.length() > 0) {
                            disabledModules.append(", ");
                        }
                        disabledModules.append(key);
                    }
                }

                functionInfo.add(new Report("Aktivní moduly", enabledModules.toString(), ""));
                functionInfo.add(new Report("Neaktivní moduly", disabledModules.toString(), ""));
            } catch (Exception e) {
                // Pokud se nepodaří parsovat JSON, ignorujeme chybu
            }
        }

        ListView lv = rootView.findViewById(R.id.diagFunctionListview);
        CardView card = rootView.findViewById(R.id.diagFunctionCard);
        ListViewAdapterSales adapter = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, functionInfo);
        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);

        // Uses the same height formula as the permission card, based on the final row count
        // including any module rows.
        float density = getContext().getResources().getDisplayMetrics().density;
        int computedHeight = (int)((functionInfo.size() * 74 + 80) * density + 0.5f);
        card.getLayoutParams().height = computedHeight;
    }

    private void initRegisterCard() {
        // tablet
        registerInfo.add(new Report(getResources().getString(R.string.NameOfSalesPoint), preferences.getString("pref_pos_name", "set a pref_pos_name"), ""));
        registerInfo.add(new Report(getResources().getString(R.string.NameOfCircle), preferences.getString("pref_circle_name", "set a pref_circle_name"), ""));

        // android
        try {
            // Shows the installed version name; if the package lookup fails, the row is left out
            // and the error goes to Sentry.
            final PackageInfo pInfo = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getApplicationContext().getPackageName(), 0);
            registerInfo.add(new Report(getResources().getString(R.string.AppVersion), pInfo.versionName, ""));
        } catch (PackageManager.NameNotFoundException e) {
            Sentry.captureException(e);
        }

        // network
        WifiManager wifiMgr = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // SSID and band rows are added only when the Wi-Fi supplicant has finished connecting.
        if(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED){
            registerInfo.add(new Report(getResources().getString(R.string.WifiSSID), wifiInfo.getSSID(), ""));

            // getFrequency is in MHz: 2437 shows 2.4 GHz, 5180 shows 5 GHz, and 5955, at or above
            // 5900, shows 6 GHz.
            if (wifiInfo.getFrequency() < 3000) {
                registerInfo.add(new Report(getResources().getString(R.string.WifiFrequency), "2,4 GHz", ""));
            } else if (wifiInfo.getFrequency() < 5900) {
                registerInfo.add(new Report(getResources().getString(R.string.WifiFrequency), "5 GHz", ""));
            } else {
                registerInfo.add(new Report(getResources().getString(R.string.WifiFrequency), "6 GHz", ""));
            }
        }

        // The IP row is always added, whether or not Wi-Fi is connected.
        registerInfo.add(new Report(getResources().getString(R.string.ip_addreess), NetworkUtils.getIPAddress(true), ""));

        ListView lv = rootView.findViewById(R.id.diagRegisterListview);
        CardView card = rootView.findViewById(R.id.diagRegisterCard);
        ListViewAdapterSales adapter = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, registerInfo);
        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);

        float density = getContext().getResources().getDisplayMetrics().density;
        int computedHeight = (int)((registerInfo.size() * 74 + 80) * density + 0.5f);
        card.getLayoutParams().height = computedHeight;
    }



    @Override
    public void onDestroy() {
        // Stops the repeating probe the same way the stop button does, so the runnable stops
        // posting and no longer calls the Pinger after destroy.
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(networkTimerThread);
        pinging = false;
        super.onDestroy();
    }

    // Pomocná metoda pro získání požadovaných oprávnění
    private String[] getRequiredPermissions() {
        // Camera is always required; the rest depends on the API level.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);

        // Notification permission is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // From API 31 the runtime Bluetooth permissions replace the old pair, so the list holds
        // five entries on 33+, four on 31–32 and four below 31.
        if (Build.VERSION.SDK_INT >= 31) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        permissions.add(Manifest.permission.READ_PHONE_STATE);

        return permissions.toArray(new String[0]);
    }


    // Pomocná metoda, která zjistí, zda má smysl zobrazit rationale dialog
    private boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    // Pomocná metoda pro získání lidsky čitelného názvu oprávnění
    private String getFriendlyPermissionName(String permission) {
        // Maps known permissions to Czech display names; anything else falls through to the raw
        // permission string.
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "Kamera";
            case Manifest.permission.BLUETOOTH:
                return "Bluetooth";
            case Manifest.permission.BLUETOOTH_ADMIN:
                return "Správa Bluetooth";
            case Manifest.permission.BLUETOOTH_CONNECT:
                return "Připojení přes Bluetooth";
            case Manifest.permission.BLUETOOTH_ADVERTISE:
                return "Vysílání Bluetooth";
            case Manifest.permission.BLUETOOTH_SCAN:
                return "Skenování zařízení Bluetooth";
            case Manifest.permission.READ_PHONE_STATE:
                return "Informace o zařízení (např. SIM, stav sítě)";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "Zobrazování notifikací";
            default:
                return permission; // Zobrazí kód oprávnění, pokud nenajdeme lepší název
        }
    }

    // Zobrazí dialog o trvalém zamítnutí oprávnění
    private void showPermissionDeniedDialog(List<String> permanentlyDeniedPermissions) {
        // Lists each denied permission by its display name, one bullet per line.
        StringBuilder messageBuilder = new StringBuilder("Následující oprávnění byla trvale zamítnuta:\n\n");
        for (String permission : permanentlyDeniedPermissions) {
            messageBuilder.append("• ").append(getFriendlyPermissionName(permission)).append("\n");
        }
        messageBuilder.append("\nPovolte je prosím ručně v nastavení aplikace.");

        // The dialog cannot be cancelled by tapping outside; the user must choose to open settings
        // or close.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("Oprávnění zamítnuta")
                .setMessage(messageBuilder.toString())
                .setCancelable(false)
                .setPositiveButton("Otevřít nastavení", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a package: URI for this app, so the settings screen opens directly on
                    // its details page.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    // Launched through appSettingsLauncher, so the permission card is rebuilt when
                    // the user comes back.
                    appSettingsLauncher.launch(intent);
                })
                .setNegativeButton("Zavřít", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }
}
