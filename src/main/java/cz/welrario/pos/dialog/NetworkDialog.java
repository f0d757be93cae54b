/*
 * Scans the local subnet for devices and lists them so the user can pick one. The constructor
 * builds the dialog and its empty list, then starts a scan through NetworkUtils, which reports
 * back through updateHosts, updateProgress and finishScan. The scan flag is set when a scan starts
 * and cleared by finishScan; while it is set, Try Again only shows a wait message. Picking a host
 * sends its address to the listener and closes the dialog, and Back tells the listener to go back.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.NetworkListAdapter;
import cz.welrario.pos.models.Network;
import cz.welrario.pos.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * for finding devices in network and showing them
 */
public class NetworkDialog extends CustomDialog
    implements NetworkUtils.NetworkUtilsInterface, NetworkListAdapter.NetworkListInterface{

    protected static final String TAG = "NetworkDialog";
    public LoadingDialog pDialog;
    protected Activity activity;
    protected Context context;
    protected Base base;
    protected PackageInfo pInfo;
    protected ProgressBar progressBar;

    protected NetworkListAdapter networkListAdapter;

    protected NetworkUtils networkUtils;
    protected NetworkDialogInterface onEventListner;

    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;

    protected ArrayList<Network> hosts = new ArrayList<Network>();
    protected Handler customHandler = new Handler();
    /**
     * True from the moment a scan starts until finishScan, and used to block a second scan while
     * one is running.
     */
    protected boolean scan = false;

    /**
     * for finding devices in network and showing them
     *
     * @param ctx       context
     * @param activity  activity
     * @param base      base class
     */
    public NetworkDialog(Context ctx, Activity activity, Base base) {
        super(ctx);

        this.base = base;
        this.context = ctx;
        this.activity = activity;

        networkUtils = new NetworkUtils();
        networkUtils.setOnEventListner(this);

        // init must come before the scan because the scan callbacks write to the progress bar and
        // adapter that init creates.
        init();
        checkNetwork();

    }

    @Override
    public void onNetworkClicked(String hostAddress) {
        // The chosen address is handed to the listener before the dialog closes.
        onEventListner.onNetworkClicked(hostAddress);
        dialog.dismiss();
    }

    /**
     * Click interface
     *
     * @param onEventListner    interface
     */
    public void setOnEventListner(NetworkDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     *  Check network
     */
    protected void checkNetwork() {
        // Set before the scan call so a Try Again tap in between is already refused.
        scan = true;
        networkUtils.scanSubNet();
    }

    protected void init() {

        startTime = SystemClock.uptimeMillis();

        materialDialog.customView(R.layout.dialog_network, false);
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        materialDialog.positiveText(context.getResources().getString(R.string.TryAgain));
        materialDialog.autoDismiss(false);
        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Auto dismiss is off, so this button never closes the dialog; it either warns or
                // starts a new scan.
                if (scan) {
                    Toast.makeText(context, context.getResources().getString(R.string.PleaseWait), Toast.LENGTH_SHORT).show();
                } else {
                    //check network again
                    NetworkDialog.this.checkNetwork();
                }
            }
        });

        //BUTTONS
        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The listener is told before the dialog closes.
                onEventListner.goToBack();
                dialog.dismiss();
            }
        });

        MaterialDialog mDialog =  materialDialog.build();
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = mDialog.getCustomView();
        ListView listView = (ListView) view.findViewById(R.id.network_list);
        progressBar = (ProgressBar) view.findViewById(R.id.network_progress);

        // The list starts empty and grows one row per host reported through updateHosts.
        networkListAdapter = new NetworkListAdapter(context, R.layout.listview_doubleline, new ArrayList<Network>());
        networkListAdapter.setOnItemClickListner(this);
        listView.setAdapter(networkListAdapter);
    }

    /**
     * Interface to update list view, when a device is found in network
     *
     * @param network   network device info found in local network
     */
    @Override
    public void updateHosts(final Network network) {
        // The add is posted to the UI thread because the adapter behind the visible ListView may
        // only change there.
        activity.runOnUiThread(() -> networkListAdapter.addData(network));
    }

    /**
     * interface to update progress bar
     *
     * @param percentage    current status of scanning from whole local network
     */
    @Override
    public void updateProgress(int percentage) {
        // The reported percentage is passed straight to the bar, and finishScan later sets it to
        // 100.
        progressBar.setProgress(percentage);
    }

    /**
     * Finish scanning local network
     */
    @Override
    public void finishScan() {
        progressBar.setProgress(100);
        // Clearing the flag lets Try Again start a fresh scan.
        scan = false;
    }

    /**
     * Network dialog interface to communicate with view
     */
    public interface NetworkDialogInterface {
        void onNetworkClicked(String ip);
        void goToBack();
    }

}
