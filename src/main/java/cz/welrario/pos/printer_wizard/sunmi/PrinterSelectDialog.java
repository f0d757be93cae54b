/*
 * Shows a dialog that scans for nearby cloud printers and lets the user pick one to set up on
 * Wi-Fi. The constructor builds the dialog and its list, then starts the search only if fine
 * location permission is already granted; otherwise it asks the activity for permissions and
 * returns without searching. Each found printer arrives through onFound and is added to the list
 * on the UI thread. Picking one opens WifiSelectDialog for that printer and dismisses this dialog,
 * while Back dismisses it and stops the search.
 */
package cz.welrario.pos.printer_wizard.sunmi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.SunmiPrinterManager;
import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import cz.welrario.pos.R;
import cz.welrario.pos.dialog.CustomDialog;

public class PrinterSelectDialog extends CustomDialog implements PrinterListAdapter.OnItemClickListener, SearchCallback {

    protected Activity activity;
    protected Context context;

    private PrinterListAdapter adapter;
    private static final int PERMISSION_REQUEST_WIFI = 1;

    public PrinterSelectDialog(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        this.context = context;

        // init must run first: it creates the adapter that search results are added to.
        init();
        initSearch();
    }

    private void initSearch() {
        System.out.println("init search");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            /*
             *  Request permissions
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API level S on, Bluetooth scanning and connecting are runtime permissions,
                // so they are requested together with location; older versions need only location.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_WIFI);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_WIFI);
            }
        } else {
            // search cloud printer
            search();
        }
    }

    protected void init() {
        this.materialDialog.customView(R.layout.activity_printer_select, false);
        this.materialDialog.neutralText(this.context.getResources().getString(R.string.Back));
        // With auto-dismiss off, pressing Back does not close the dialog by itself; the neutral
        // callback below dismisses it explicitly.
        this.materialDialog.autoDismiss(false);
        MaterialDialog dialog = this.materialDialog.build();

        // The list view is looked up in the built dialog, so the custom layout must be set before
        // build().
        RecyclerView view = (RecyclerView) dialog.findViewById(R.id.set_printer_list);
        view.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PrinterListAdapter();
        adapter.setListener(this);
        view.setAdapter(adapter);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                // Dismissing the dialog does not end the scan, so the printer manager is also
                // asked to stop the running search.
                stopSearch();
            }
        });
    }

   private void search() {
       System.out.println("search");
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The search only starts with Bluetooth switched on; otherwise a toast is shown and the
        // list stays empty.
        if (adapter.isEnabled()) {

            try {
                // Found printers are delivered to this dialog's onFound. A SearchException is only
                // printed, leaving the list as it is.
                SunmiPrinterManager.getInstance().searchCloudPrinter(context, 3000, this);
            } catch (SearchException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, R.string.toast_bt_switch, Toast.LENGTH_LONG).show();
        }
    }

    private void stopSearch() {
        // Stop search
        try {
            SunmiPrinterManager.getInstance().stopSearch(context, 3000);
        } catch (SearchException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(CloudPrinter cloudPrinter) {

        WifiSelectDialog dialog = new WifiSelectDialog(this.context, this.activity, cloudPrinter);
        dialog.setTitle(this.activity.getString(R.string.set_wifi_title));
        dialog.show();
        // The printer list closes once the Wi-Fi dialog for the chosen printer is shown.
        this.dialog.dismiss();
    }

    @Override
    public void onFound(CloudPrinter cloudPrinter) {
       // onFound may be called off the main thread, so the insert into the adapter is posted to
       // the UI thread, as RecyclerView adapters require.
       this.activity.runOnUiThread(() -> adapter.addData(cloudPrinter));
    }
}
