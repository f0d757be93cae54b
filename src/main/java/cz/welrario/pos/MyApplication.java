/*
 * Holds process-wide state for the point-of-sale app. On start it updates the security provider
 * where needed, initialises the database and the other singletons, creates the scale state and
 * schedules the periodic workers. Static accessors expose the app context, the instance, the
 * invoice and label printers, the current shift and the weight service. Back-office reachability
 * is kept in a flag. Marking it offline while a network is present starts a handler loop that
 * pings the server every ten seconds through checkIfCloudOnline, and that loop stops when a
 * successful ping sets the flag back to online while a network is present. Ongoing notifications
 * are posted by id, and their ids are kept in works until cancelled.
 */
package cz.welrario.pos;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.activeandroid.query.Select;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.fenvevo.merchant.reader.api.SumUpState;

import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.Scale.WeightState;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.ErrorDialog;
import cz.welrario.pos.dialog.FancyDialog;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.payment.teya.TeyaAio;
import cz.welrario.pos.payment.teya.TeyaAioMissedResponses;
import cz.welrario.pos.workers.DeviceStatusWorker;
import cz.welrario.pos.workers.HardwareMonitorWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyApplication extends Application implements Configuration.Provider {

    /**
     * Set at the end of onCreate; getInstance throws until then.
     */
    private static MyApplication instance;
    /**
     * Application context, assigned near the end of onCreate, so getAppContext and
     * getPrinterForLabel see null before that.
     */
    private static Context context;

    /**
     * Uptime elapsed since the current ping loop started, refreshed on each run of
     * updateTimerThread; timeSwapBuff accumulates it when a loop stops, and updatedTime holds
     * their sum.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Last known back-office reachability; it starts true and is changed only through the
     * setBackoffice_online overloads.
     */
    private boolean backoffice_online = true;
    /**
     * True while updateTimerThread is scheduled, so a second offline report does not start a
     * second loop.
     */
    private boolean pinging_on_backoffice = false;

    private long startTime = 0L;
    /**
     * A Handler made with no arguments uses the looper of the thread that constructs the
     * application object, and every run of the ping loop is posted to it.
     */
    private Handler customHandler = new Handler();
    /**
     * Assigned outside this class; getCurrentShift returns null while it is unset.
     */
    public static MainBackofficeActivity mainActivity;

    /**
     * Ids of posted ongoing notifications, kept without duplicates: showStatus and
     * showNotificationIcon add to it, cancelStatus removes from it, and getWorks hands out this
     * same list.
     */
    private ArrayList<Integer> works = new ArrayList<>();


    /**
     * Holds only what setInvoicePrinter stored; null until it is first called.
     */
    protected static PrintersHelper printerForInvoice;
    public static void setInvoicePrinter(PrintersHelper invoicePrinter) {
        printerForInvoice = invoicePrinter;
    }

    public static PrintersHelper getInvoicePrinter() {
        return printerForInvoice;
    }

    /**
     * The active printer assigned to labels (clip_to 4), or null.
     */
    public static PrintersHelper getPrinterForLabel() {
        // Queries the database on each call and wraps the single matching row in a new helper
        // bound to the app context.
        Printers printer = new Select().from(Printers.class).where("active AND clip_to=?", 4).executeSingle();
        return printer != null ? new PrintersHelper(printer, context) : null;
    }

    public static Shifts getCurrentShift() {
        return mainActivity != null ? mainActivity.getCurrentShift() : null;
    }
    /**
     * Created in onCreate, which must have run before getWeightService is called.
     */
    protected static WeightState weightService;
    public static WeightService getWeightService() {
        return weightService.getWeightService();
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Runs before the network-using initialisations below, so they start with the updated
        // provider.
        checkTls12Problem();

        // The database layer must be ready before getPrinterForLabel or any model query runs.
        ActiveAndroid.initialize(this);
        SumUpState.init(this);
        TeyaAio.init(null);
        TeyaAio.setMissedResponseHandler(new TeyaAioMissedResponses());

        weightService = new WeightState(this);

        // Background checks: the hardware monitor every hour; the device status report for remote
        // management every rdm_status_interval_minutes while rdm_enabled (UPDATE_CONFIG sets both).
        WorkManager workManager = WorkManager.getInstance(this);
        // KEEP leaves an already scheduled hardware_monitor job untouched on each launch, so its
        // one-hour period is not restarted.
        workManager.enqueueUniquePeriodicWork("hardware_monitor", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(HardwareMonitorWorker.class, 1, TimeUnit.HOURS).build());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // rdm_enabled defaults to true and the interval to 15 minutes when never set; UPDATE
        // replaces the existing request, so a changed interval applies at the next start, and
        // WorkManager raises any period below 15 minutes to that minimum.
        if (prefs.getBoolean("rdm_enabled", true)) {
            workManager.enqueueUniquePeriodicWork("device_status", ExistingPeriodicWorkPolicy.UPDATE,
                    new PeriodicWorkRequest.Builder(DeviceStatusWorker.class, prefs.getInt("rdm_status_interval_minutes", 15), TimeUnit.MINUTES).build());
        } else {
            // With rdm_enabled off, the scheduled status job is removed at the next start.
            workManager.cancelUniqueWork("device_status");
        }

        context = getApplicationContext();
        // Starts online; with no network, this posts the ongoing no-internet notification instead.
        setBackoffice_online(true);
        instance = this;
    }


    /**
     * WorkManager starts on its first use, with its default configuration.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }


    // define a static method to get the instance
    public static MyApplication getInstance() {
        // Throws before onCreate has run, instead of returning null.
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }

    public void checkIfCloudOnline() {
        // The ping runs asynchronously, and Retrofit delivers its callbacks on the main thread on
        // Android, so the flag and the handler are updated there.
        Call<JsonObject> call = ServiceGenerator.createService(WelrarioAPI.class).ping();
        call.enqueue(new Callback<JsonObject>() {

            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only a successful (2xx) response counts as online; any other status or a
                // transport failure marks the back office offline, which keeps the ping loop
                // running.
                if (response.isSuccessful()) {
                    setBackoffice_online(true);
                    Log.i("dotaz na ping","PING");
                }
                else {
                    setBackoffice_online(false);
                    Log.i("dotaz na ping","--");
                }
            }

            public void onFailure(Call<JsonObject> call, Throwable t) {
                setBackoffice_online(false);
                Log.i("dotaz na ping",String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * True only when an active network exists and reports connected; it says nothing about whether
     * the back office itself is reachable.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * Returns the cached flag without pinging, and message must be non-null. When offline and
     * message is not empty, it shows a cloud-type dialog if a network exists, or an internet-type
     * dialog otherwise; an empty message checks silently. Re-marking offline makes sure the ping
     * loop is running.
     */
    public boolean isBackoffice_online(Context context , String message) {
        if(!backoffice_online){

            if (!message.isEmpty()) {
                if(isInternetAvailable()){
                    ErrorDialog errorDialog = new ErrorDialog(context);
                    errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_CLOUD);
                    errorDialog.setMessage(message);
                    errorDialog.show();
                }
                else{
                    ErrorDialog errorDialog = new ErrorDialog(context);
                    errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_INTERNET);
                    errorDialog.setMessage(message);
                    errorDialog.show();
                }
            }
            setBackoffice_online(false);
        }
        return this.backoffice_online;
    }

    /**
     * Notification id 100 is the no-internet notice: it is cancelled when going online and
     * re-posted whenever no network is present, whichever flag value is passed.
     */
    public void setBackoffice_online(boolean backoffice_online) {
        this.backoffice_online = backoffice_online;
        if (this.backoffice_online) {
            final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.cancel(100);
        }

        // With a network, going offline starts the loop only once (a second offline report finds
        // pinging_on_backoffice true and does nothing), and going online stops it and adds the
        // elapsed loop time to timeSwapBuff. Without a network, the loop is left as it is.
        if(isInternetAvailable()) {
            if (!this.backoffice_online) {
                if (!pinging_on_backoffice) {
                    pinging_on_backoffice = true;
                    this.startTime = SystemClock.uptimeMillis();
                    // A delay of 0 runs the first ping as soon as the handler's thread is free;
                    // each run then reschedules itself.
                    this.customHandler.postDelayed(updateTimerThread, 0);
                }
            } else {
                if (pinging_on_backoffice) {
                    timeSwapBuff += timeInMilliseconds;
                    customHandler.removeCallbacks(updateTimerThread);
                    pinging_on_backoffice = false;
                }

            }
        }

        else{
            final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                    setContentTitle(getResources().getString(R.string.TheInternetIsNotAvailable)).
                    setContentText(getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint)).
                    setSmallIcon(R.drawable.ic_warning_white_24dp).
                    setLargeIcon(bm).
                    setOngoing(true);
            mNotifyManager.notify(100, mBuilder.build());
        }
    }

    /**
     * Works like the one-argument setter, but when going offline it also shows a dialog on the
     * given context. With a network, that is a cloud-type dialog defaulting to the ErrorIsLogged
     * text; without one, an internet-type dialog defaulting to the connection hint. A null message
     * picks those defaults, and a null context skips only the dialog.
     */
    public void setBackoffice_online(boolean backoffice_online , Context context , String message) {
        this.backoffice_online = backoffice_online;
        if (this.backoffice_online) {
            final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.cancel(100);
        }
        else{
            if(isInternetAvailable() && context != null) {
                ErrorDialog errorDialog = new ErrorDialog(context);
                errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_CLOUD);
                if(message == null)
                    message = this.getResources().getString(R.string.ErrorIsLogged);
                errorDialog.setMessage(message);
                errorDialog.show();
            }
            else if(context != null){
                ErrorDialog errorDialog = new ErrorDialog(context);
                errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_INTERNET);
                if(message == null)
                    message = this.getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint);
                errorDialog.setMessage(message);
                errorDialog.show();
            }
        }

        // Loop handling and the id 100 notification follow the same rules as
        // setBackoffice_online(boolean).
        if(isInternetAvailable()) {
            if (!this.backoffice_online) {
                if (!pinging_on_backoffice) {
                    pinging_on_backoffice = true;
                    this.startTime = SystemClock.uptimeMillis();
                    this.customHandler.postDelayed(updateTimerThread, 0);
                }
            } else {
                if (pinging_on_backoffice) {
                    timeSwapBuff += timeInMilliseconds;
                    customHandler.removeCallbacks(updateTimerThread);
                    pinging_on_backoffice = false;
                }

            }
        }

        else{
            final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                    setContentTitle(getResources().getString(R.string.TheInternetIsNotAvailable)).
                    setContentText(getResources().getString(R.string.CheckAInternetModemOrOtherAccessPoint)).
                    setSmallIcon(R.drawable.ic_warning_white_24dp).
                    setLargeIcon(bm).
                    setOngoing(true);
            mNotifyManager.notify(100, mBuilder.build());
        }
    }


    /**
     * Posts an ongoing notification under id_status with a fixed title and icon for each status
     * type; the cloud icon stays for the invoice-number and sync types.
     */
    public void showStatus(int id_status, int typ, String message) {
        String title = "";
        int icon = R.drawable.ic_cloud_queue_white_24dp;
        switch (typ) {
            case Constant.STATUS_NOTIFICATION_GET_EET:

                title = "Získávání kódu FIK a BKP";
                icon = R.drawable.ic_shop_white_24dp;
                break;
            case Constant.STATUS_NOTIFICATION_GET_INVOICE_ID:
                title = "Získávání čísla účtenky";
                break;
            case Constant.STATUS_NOTIFICATION_GET_PRINT:
                title = "Probíhá tisk účtenky";
                icon = R.drawable.ic_print_white_24dp;
                break;
            case Constant.STATUS_NOTIFICATION_GET_KITCHEN:
                title = "Probíhá tisk do kuchyně";
                icon = R.drawable.ic_local_dining_white_24dp;
                break;
            case Constant.STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE:
                title = "Synchronizace s Backoffice";
                break;
            default:
                // Unknown status type: nothing is shown
                return;
        }
        final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                setContentTitle(title).
                setContentText(message).
                setSmallIcon(icon).
                setLargeIcon(bm).
                setOngoing(true);
        mNotifyManager.notify(id_status, mBuilder.build());

        // Iterates a copy and adds id_status only when it is absent, so repeated posts of one id
        // keep a single entry.
        List<Integer> list2 = new ArrayList<Integer>(works);
        for (Integer i : list2) {
            if(i  == id_status){
                return;
            }
        }
        works.add(id_status);
    }

    /**
     * Each run records the uptime elapsed since startTime, fires an asynchronous ping and reposts
     * itself ten seconds later; only removeCallbacks in a setter stops it. Pings are not awaited,
     * so a slow reply can arrive after the next run has started.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            checkIfCloudOnline();
            customHandler.postDelayed(this, 1000 * 10);
            return;
        }
    };

    /**
     * Same posting and works bookkeeping as showStatus, but with a caller-chosen icon and title.
     */
    public void showNotificationIcon(int id_status,int icon, String title , String message ) {
        final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                setContentTitle(title).
                setContentText(message).
                setSmallIcon(icon).
                setLargeIcon(bm).
                setOngoing(true);
        mNotifyManager.notify(id_status, mBuilder.build());

        List<Integer> list2 = new ArrayList<Integer>(works);
        for (Integer i : list2) {
            if(i  == id_status){
                return;
            }
        }
        works.add(id_status);
    }

    public void cancelNotificationIcon(int id_status) {
        cancelStatus(id_status);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect the bookkeeping here.
     */
    public ArrayList<Integer> getWorks(){
        return this.works;
    }



    /**
     * Cancels the notification and removes the first matching id from works. index counts
     * positions in the copy, which matches works because nothing changes it before the removal;
     * remove(int) removes by position, not by value.
     */
    public void cancelStatus(int id_status) {
        final NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(id_status);

        List<Integer> list2 = new ArrayList<Integer>(works);
        int index = 0;
        for (Integer i : list2) {
            if(i  == id_status){
                works.remove(index);
                break;
            }
            index++;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex support while the base context is attached, which happens before
        // onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Only API levels 16 to 21 get the provider update. A repairable Play services error opens its
     * store page, first through the market scheme and then through the web page if no app handles
     * that; an unavailable-services error is only logged.
     */
    protected void checkTls12Problem() {
        // Update the security provider through Google Play services on older devices
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                // Indicates a non-recoverable error; the ProviderInstaller is not able
                // to install an up-to-date Provider.
            }
        }
    }
}
