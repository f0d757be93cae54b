/*
 * Guides setting up a chosen cloud printer on a Wi-Fi network. The constructor builds the dialog
 * with its router list, creates a loading dialog, and asks the printer manager for the networks
 * the printer can see; each one arrives in onRouterFound and is appended to the list. Tapping a
 * network opens a password prompt, and submitting it sends the network's ESSID and password to the
 * printer and shows the loading dialog until onConnectWifiSuccess or onConnectWifiFailed hides it.
 * Success closes this dialog; failure keeps it open. Back calls exitPrinterWifi for the printer
 * and closes the dialog.
 */
package cz.welrario.pos.printer_wizard.sunmi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sunmi.cloudprinter.bean.Router;
import com.sunmi.externalprinterlibrary2.SetWifiCallback;
import com.sunmi.externalprinterlibrary2.SunmiPrinterManager;
import com.sunmi.externalprinterlibrary2.WifiResult;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import cz.welrario.pos.R;
import cz.welrario.pos.dialog.CustomDialog;
import cz.welrario.pos.dialog.LoadingDialog;

import java.util.List;

public class WifiSelectDialog extends CustomDialog implements WifiResult, RouterListAdapter.OnItemClickListener, SetWifiCallback{
    private CloudPrinter cloudPrinter;
    protected Activity activity;
    protected Context context;
    private RouterListAdapter adapter;
    private LoadingDialog pDialog;
    private Dialog passwordDialog;

    public WifiSelectDialog(Context context, Activity activity, CloudPrinter cloudPrinter) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.cloudPrinter = cloudPrinter;

        // init must come before initSearch, because routers found by the search are added to the
        // adapter that init creates.
        init();
        initDialog();
        initSearch();
    }

    protected void init() {
        this.materialDialog.customView(R.layout.activity_wifi_select, false);
        this.materialDialog.neutralText(this.context.getResources().getString(R.string.Back));
        this.materialDialog.autoDismiss(false);
        MaterialDialog dialog = this.materialDialog.build();

        RecyclerView view = (RecyclerView) dialog.findViewById(R.id.wifi_list);
        view.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RouterListAdapter();
        adapter.setOnItemClickListener(this);
        view.setAdapter(adapter);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // exit setting network
                SunmiPrinterManager.getInstance().exitPrinterWifi(context, cloudPrinter);
                // A Wi-Fi setting may still be in progress with the loading dialog showing, so it
                // is hidden before this dialog closes.
                hideLoadingDialog();
                dialog.dismiss();
            }
        });
    }

    private void initSearch() {
        SunmiPrinterManager.getInstance().searchPrinterWifiList(context, cloudPrinter, this);
    }

    @Override
    public void onRouterFound(Router router) {
        System.out.println("onRouterFound " +router.getName());
        adapter.addData(router);
    }

    @Override
    public void onFinish() {
        System.out.println("onFinish ");
    }

    @Override
    public void onFailed() {
        System.out.println("onFailed ");
    }

    @Override
    public void onItemClick(int position, List<Router> mData) {
        // The adapter passes its own list together with the tapped index, so the router is read
        // from that list.
        Router router = mData.get(position);
        showMessageDialog(router);
    }

    private void initDialog() {
        // Called once from the constructor, so pDialog is null here and exactly one LoadingDialog
        // is created for this dialog's lifetime.
        if (null == pDialog) {
            synchronized (this){
                if(pDialog == null){ // 双层if 保证只创建一次
                    pDialog = new LoadingDialog(context);
                }
            }
        }
    }

    public void showLoadingDialog() {

            // Showing and hiding are both posted to the UI thread because they are also reached
            // from connect callbacks. The isShowing checks turn a repeated show or hide into a
            // no-op.
            activity.runOnUiThread(() -> {
                if(pDialog != null) {
                    if (!pDialog.isShowing()) {
                        pDialog.show();
                    }
                }
            });
    }

    public void hideLoadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pDialog != null) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            }
        });
    }

    private void showMessageDialog(final Router router) {

        // cancelable(false) stops outside taps and the back key from closing the prompt, so only
        // its buttons close it. Empty input is allowed in input(), so open networks can be
        // submitted with no password.
        new MaterialDialog.Builder(activity)
                .title(this.context.getString(R.string.set_wifi_input))
                .content(this.context.getString(R.string.set_wifi_hint, router.getName()))
                .positiveText(R.string.Ok)
                .neutralText(R.string.Back)
                .cancelable(false)
                .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(context.getString(R.string.set_wifi_password), null, true, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                // The password is trimmed, so spaces around it are never sent. An empty password
                // is rejected only when the router reports that one is needed; for example, an
                // open network with blank input goes straight to setPrinterWifi with an empty
                // string.
                String pwd = input.toString().trim();
                if (router.isHasPwd() && TextUtils.isEmpty(pwd)) {
                    Toast.makeText(WifiSelectDialog.this.context, R.string.set_wifi_password, Toast.LENGTH_LONG).show();
                } else {
                    /*
                     * Configure the printer to connect to the chosen Wifi
                     */
                    SunmiPrinterManager.getInstance().setPrinterWifi(context, cloudPrinter, router.getEssid(), pwd, WifiSelectDialog.this);
                    // The loading dialog stays up until one of the connect callbacks below hides
                    // it.
                    showLoadingDialog();
                }
            }
        }).show();
    }

    @Override
    public void onConnectWifiSuccess() {
        hideLoadingDialog();
        // On success the whole Wi-Fi list closes as well, which ends the setup flow.
        this.dialog.dismiss();
        Toast.makeText(context, R.string.toast_wifi_ok, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectWifiFailed() {
        hideLoadingDialog();
        // The dialog stays open here, so the user can pick a network and enter the password again.
        Toast.makeText(context, R.string.toast_password_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSetWifiSuccess() {

    }
}
