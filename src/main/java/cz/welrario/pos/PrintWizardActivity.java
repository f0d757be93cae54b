/*
 * Walks the user through four slides that fill in one Printers record and then sync it to the
 * backoffice. Swiping is disabled, so each step runs in onPageSelected as the user moves forward.
 * Leaving page 1 maps the chosen model to defaults. Leaving page 2 locates the device by
 * printer_type: a paired Bluetooth list, Epson Finder polling, a USB vendor scan or the built-in
 * printer. Leaving page 3 copies the layout options. Epson discovery runs this activity as a
 * Runnable on a single-thread scheduler and hands results to the UI thread through handler, and
 * onDestroy cancels that polling and stops Finder.
 */
package cz.welrario.pos;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.pt.printer.Printer;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.BatteryStatusChangeEventListener;
import com.epson.eposprint.StatusChangeEventListener;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroViewPager;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import cz.welrario.pos.bluetoothlab.BluetoothHelper;
import cz.welrario.pos.bluetoothlab.ConnectThread;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.printer_wizard.PrinterWizard1;
import cz.welrario.pos.printer_wizard.PrinterWizard2;
import cz.welrario.pos.printer_wizard.PrinterWizard3;
import cz.welrario.pos.printer_wizard.PrinterWizard4;
import cz.welrario.pos.utils.ShowMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Besides receiving Base callbacks, the activity is its own discovery Runnable for the scheduler
 * and the listener for Epson status, Epson battery and Bluetooth helper events.
 */
public class PrintWizardActivity extends AppIntro implements Base.BaseInterface, Runnable, StatusChangeEventListener,
        BatteryStatusChangeEventListener, BluetoothHelper.BluetoothHelperEventListener {

    /**
     * Created when the activity is constructed on the main thread, so runnables posted here,
     * UpdateListThread included, run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Search dialog for Epson discovery. It is only built on page 2 when printer_type is 2, and
     * UpdateListThread dismisses it once a match is taken.
     */
    private MaterialDialog progressBar;
    private LoadingDialog pDialog;
    /**
     * Handle of the periodic run() poll. It is cancelled before a new search starts and in
     * onDestroy.
     */
    ScheduledFuture<?> future;
    /**
     * Milliseconds between the end of one Finder poll and the start of the next.
     */
    static final int DISCOVERY_INTERVAL = 500;
    ScheduledExecutorService scheduler;
    /**
     * Epson connection choice from page 1. In findStart, 0 selects network broadcast discovery and
     * 2 selects USB discovery. UpdateListThread also copies it into the printer's devtype when a
     * device is found.
     */
    private int dev_type = 0;
    /**
     * The single record that every page writes into; it is persisted only in FinishOrder.
     */
    private Printers printer;
    private Base base;
    /**
     * Bound from page 2's fragment when the next page is selected. UpdateListThread reads it to
     * decide between taking any found printer and matching the typed device name.
     */
    CheckBox checkBox;
    TextView device_name;
    /**
     * Action of the broadcast PendingIntent passed to requestPermission; setPackage keeps that
     * broadcast inside this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new LoadingDialog(this);
        addSlide(new PrinterWizard1());
        addSlide(new PrinterWizard2());
        addSlide(new PrinterWizard3());
        addSlide(new PrinterWizard4());
        setVibrate(true);
        setVibrateIntensity(30);
        setGoBackLock(true);
        setDoneText("Do pokladny");
        setSkipText("Zrušit změny");
        base = new Base(this, "");
        base.setOnExecuteListner(this);
        // With paging disabled, pages change only through the intro's buttons or setCurrentItem,
        // so the listener below sees every step.
        this.pager.setPagingEnabled(false);
        // These defaults match the Epson path: printer_type 2, 80 mm paper and CP852. The two
        // Epson choices on page 1 change neither the type nor the width, so they rely on these
        // values.
        printer = new Printers();
        printer.setActive(false);
        printer.setWidth_of_paper(80);
        printer.setPrinter_type(2);
        printer.setCodepage("CP852");
        // event listener for bluetooth devices
        BluetoothHelper.instance().setOnBuetoothHelperEventListener(this);

        final AppIntroViewPager pager = getPager();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {

                // position is the slide just shown, so fragments.get(position-1) is the slide the
                // user is leaving, and its inputs are read here.
                switch (position) {
                    // Leaving the model slide. Each checked radio button writes its settings in
                    // turn, so if two were checked the later block would win.
                    case 1:
                        final RadioButton epson = fragments.get(position-1).getView().findViewById(R.id.epson);
                        final RadioButton epsonUsb = fragments.get(position-1).getView().findViewById(R.id.epsonUsb);
                        final RadioButton welrarioBt = fragments.get(position-1).getView().findViewById(R.id.smablebt);
                        final RadioButton sunmiV1 = fragments.get(position-1).getView().findViewById(R.id.sunmiV1);
                        final RadioButton usb = fragments.get(position-1).getView().findViewById(R.id.usb);
                        final RadioButton pt7003 = fragments.get(position-1).getView().findViewById(R.id.pt7003);
                        if (epson.isChecked()) {
                            printer.setPrinter_model("TM-T20II");
                            printer.setDevtype(0);
                            printer.setCodepage("CP852");
                            // Network Epson: findStart will broadcast to look for printers.
                            dev_type = 0;
                        }

                        if (epsonUsb.isChecked()) {
                            printer.setPrinter_model("TM-T20II");
                            printer.setDevtype(0);
                            printer.setCodepage("CP852");
                            // USB Epson keeps the same model and codepage as the network one, but
                            // findStart will search over USB instead.
                            dev_type = 2;
                        }

                        if (welrarioBt.isChecked()) {
                            printer.setPrinter_model("Welrario BT");
                            printer.setDevtype(1);
                            printer.setWidth_of_paper(58);
                            printer.setAmount_chars_on_line(32);
                            printer.setPrinter_type(1);
                            printer.setCodepage("UTF-8");
                        }

                        // Uses the same model and type as Welrario BT, so it also goes through the
                        // paired Bluetooth list, but keeps CP852 instead of UTF-8.
                        if (sunmiV1.isChecked()) {
                            printer.setPrinter_model("Welrario BT");
                            printer.setDevtype(1);
                            printer.setWidth_of_paper(58);
                            printer.setAmount_chars_on_line(32);
                            printer.setPrinter_type(1);
                            printer.setCodepage("CP852");
                        }

                        // Generic USB printer with 80 mm paper at 48 characters per line. Page 2
                        // then scans the attached USB devices.
                        if (usb.isChecked()) {
                            printer.setPrinter_model("USB");
                            printer.setDevtype(1);
                            printer.setWidth_of_paper(80);
                            printer.setAmount_chars_on_line(48);
                            printer.setPrinter_type(3);
                            printer.setCodepage("CP852");
                        }

                        // Built-in PT7003 with 58 mm paper at 32 characters. Page 2 opens it
                        // through android.pt.printer.Printer to confirm it is free.
                        if (pt7003.isChecked()) {
                            printer.setPrinter_model("PT7003");
                            printer.setDevtype(4);
                            printer.setWidth_of_paper(58);
                            printer.setAmount_chars_on_line(32);
                            printer.setPrinter_type(4);
                            printer.setCodepage("CP852");
                        }

                        // position+1 is slide 3, so its codepage field is prefilled with the model
                        // default before the user sees it. For example, choosing Welrario BT
                        // prefills UTF-8.
                        EditText nextCodepage = fragments.get(position+1).getView().findViewById(R.id.printerCodepage);
                        nextCodepage.setText(printer.getCodepage());

                        break;

                    // Leaving the device slide; how the device is found depends on the
                    // printer_type chosen on page 1.
                    case 2:
                        // auto select with name
                        checkBox = fragments.get(position-1).getView().findViewById(R.id.auto);
                        device_name = fragments.get(position-1).getView().findViewById(R.id.device_name);

                        switch (printer.getPrinter_type()){
                            // Bluetooth lists paired devices by name. The tapped index is then
                            // used to read the same position from getPairedDevices again, so the
                            // paired list must keep its order while the dialog is open.
                            case 1:
                                final BluetoothHelper helper = BluetoothHelper.instance();

                                List<String> list = new ArrayList<String>();
                                for (BluetoothDevice d : helper.getPairedDevices()) {
                                    list.add(d.getName());
                                }

                                new MaterialDialog.Builder(PrintWizardActivity.this)
                                        .title(getResources().getString(R.string.PrinterFound))
                                        .items(list)
                                        .neutralText(getResources().getString(R.string.Back))
                                        .canceledOnTouchOutside(false)
                                        .cancelable(false)
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                                printer.setMac_adress(helper.getPairedDevices().get(position).getAddress());
                                                printer.setPrinter_name(helper.getPairedDevices().get(position).getName());
                                                printer.setDevice_name(helper.getPairedDevices().get(position).getName());
                                                dialog.dismiss();
                                            }
                                        })
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Going back returns to the model slide without
                                                // choosing a device, which leaves the printer's
                                                // address unchanged.
                                                pager.setCurrentItem(1);
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                break;
                            case 2:
                                // A fresh scheduler is created first because findStart returns
                                // early when scheduler is null.
                                scheduler = Executors.newSingleThreadScheduledExecutor();
                                findStart();

                                // findStart has already scheduled polling before progressBar is
                                // assigned. Posted results wait in the UI queue until this method
                                // returns, so the dialog exists by the time UpdateListThread uses
                                // it.
                                progressBar = new MaterialDialog.Builder(PrintWizardActivity.this)
                                        .title(getResources().getString(R.string.WeLookForAPrinter)).progress(true, 0)
                                        .neutralText(getResources().getString(R.string.Back))
                                        .canceledOnTouchOutside(false)
                                        .cancelable(false)
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                pager.setCurrentItem(1);
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                break;

                            // USB: every attached device is checked. Each one with vendor id 4070
                            // gets a permission request and fills the printer as an external 80 mm
                            // printer with 48 characters. With several such devices the last one
                            // iterated wins, and with none the printer is left unchanged.
                            case 3:
                                UsbManager manager = (UsbManager)  getSystemService(USB_SERVICE);
                                HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();

                                Iterator<UsbDevice> usbDeviceIterator = usbDevices.values().iterator();

                                UsbSerialProber.getDefaultProber().findAllDrivers(manager);

                                // FLAG_MUTABLE lets the system add the device and grant result as
                                // extras to the permission broadcast.
                                PendingIntent permissionIntent = PendingIntent.getBroadcast(PrintWizardActivity.this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);

                                // Check for device VendorID
                                while(usbDeviceIterator.hasNext()) {
                                    UsbDevice usbDevice = usbDeviceIterator.next();
                                    if(usbDevice.getVendorId() == 4070) {
                                        manager.requestPermission(usbDevice, permissionIntent);
                                        // found a printer
                                        printer.setMac_adress(usbDevice.getDeviceName());
                                        // Here devtype takes the vendor id rather than the small
                                        // codes set in the other branches, and mac_adress holds
                                        // the USB device name.
                                        printer.setDevtype(usbDevice.getVendorId());
                                        printer.setClip_to(1);
                                        printer.setActive(true);
                                        printer.setPrinter_name("RONGTA");
                                        printer.setDevice_name("Externí tiskárna");
                                        printer.setPrinter_model("USB");
                                        printer.setWidth_of_paper(80);
                                        printer.setAmount_chars_on_line(48);
                                        printer.setPrinter_type(3);
                                        printer.setCodepage("cp852");
                                    }
                                }
                                break;
                            case 4:
                                // Built-in printer: a return of 0 from open() is treated as
                                // success. The record is filled in and the printer is closed right
                                // away, so this check does not keep it open. Any other result
                                // shows a toast and sends the user back to the model slide.
                                Printer mPrinter = new Printer();
                                if (mPrinter.open() == 0){
                                    printer.setMac_adress("inbuilt");
                                    printer.setDevtype(4);
                                    printer.setClip_to(1);
                                    printer.setActive(true);
                                    printer.setPrinter_name("PT7003");
                                    printer.setDevice_name("Interní tiskárna");
                                    printer.setPrinter_model("PT7003");
                                    printer.setWidth_of_paper(58);
                                    printer.setAmount_chars_on_line(32);
                                    printer.setPrinter_type(4);
                                    printer.setCodepage("cp852");
                                    mPrinter.close();

                                }else{
                                    Toast.makeText(PrintWizardActivity.this, "Zkontrolujte zda není tiskárna připojena k jiné aplikaci, " +
                                            "případně jej vypněte.", Toast.LENGTH_LONG).show();
                                    pager.setCurrentItem(1);
                                }
                                break;
                        }

                        break;

                    // Leaving the options slide. Clip and characters per line are parsed from the
                    // hint text of the checked radio buttons, so a checked button with hint 48
                    // sets 48 characters. Each group therefore needs a checked button with a
                    // numeric hint.
                    case 3:
                        // allow choose a codepage
                        final RadioGroup clip_to = fragments.get(position-1).getView().findViewById(R.id.clip_to);
                        EditText printerCodepage = fragments.get(position-1).getView().findViewById(R.id.printerCodepage);
                        RadioButton radio_clip_to = fragments.get(position-1).getView().findViewById(clip_to.getCheckedRadioButtonId());
                        final RadioGroup char_on_line = fragments.get(position-1).getView().findViewById(R.id.printer_amount_char_on_line);
                        RadioButton radio_clch_on_line = fragments.get(position-1).getView().findViewById(char_on_line.getCheckedRadioButtonId());
                        CheckBox active = fragments.get(position-1).getView().findViewById(R.id.active);
                        CheckBox without_accent = fragments.get(position-1).getView().findViewById(R.id.without_accent);

                        printer.setClip_to(Integer.parseInt(radio_clip_to.getHint().toString()));
                        printer.setAmount_chars_on_line(Integer.parseInt(radio_clch_on_line.getHint().toString()));
                        // The trimmed codepage typed here replaces the model default that was
                        // prefilled when page 1 was left.
                        printer.setCodepage(printerCodepage.getText().toString().trim());
                        printer.setWithout_accent(without_accent.isChecked());
                        printer.setActive(active.isChecked());

                        // Only the Epson type starts the setPrinters task.
                        switch (printer.getPrinter_type()){
                            case 2:
                                new setPrinters().execute(printer);
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void bluetoothConnectionStart(ConnectThread connectThread) {

    }

    @Override
    public void bluetoothEventChange(BluetoothHelper.BluetoothHelperEvent event) {
        // Failures are only logged; a toast on an established connection is the only result the
        // user sees.
        switch (event){
            case NOT_ENABLED: Log.e("printer","NOT_ENABLED");break;
            case NOT_SUPPORTED:Log.e("printer","NOT_SUPPORTED");break;
            case CONNECTION_FAILED:Log.e("printer","CONNECTION_FAILED");break;
            case CONNECTION_STABLISHED:
                Toast.makeText(this,getResources().getString(R.string.ThePrinterIsConnected),Toast.LENGTH_SHORT).show();
                Log.e("printer","CONNECTION_STABLISHED");
                break;
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // fragments.get(3) is the fourth slide, whose printer_name field gives the record its
        // final name.
        TextView printerName = fragments.get(3).getView().findViewById(R.id.printer_name);

        printer.setPrinter_name(printerName.getText().toString().trim());
        pDialog.show(getResources().getString(R.string.PleaseWait));
        // The loading dialog stays up on success and is dismissed here only when the sync throws.
        // super.onDonePressed runs in both cases.
        try {
            printer.syncWithBackoffice(getApplicationContext(), base);
        } catch (BackofficeException e) {
            pDialog.dismiss();
            ShowMsg.showException(e, "sync", this);
        }
        super.onDonePressed(currentFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skipping closes the wizard without saving the record.
        finish();
        super.onSkipPressed(currentFragment);
    }


    @Override
    protected void onDestroy() {
        // Cancel without interrupting a poll in progress, then wait in 500 ms steps until the task
        // reports done. An exception during the sleep ends the wait early.
        if (future != null) {
            future.cancel(false);
            while (!future.isDone()) {
                try {
                    Thread.sleep(500);
                }
                catch (Exception e) {
                    break;
                }
            }
            future = null;
        }
        if (scheduler != null) {
            // shutdown prevents further polls; the next visit to page 2 creates a new scheduler.
            scheduler.shutdown();
            scheduler = null;
        }

        // Finder.stop is retried while it throws status 7 or while the Epson classes fail to load.
        // Any other EpsonIoException status ends the loop.
        for (;;) {
            try {
                Finder.stop();
                break;
            }
            catch (EpsonIoException e) {
                if (e.getStatus() == 7) {
                    continue;
                }
            }
            catch (NoClassDefFoundError e) {
                continue;
            }
            break;
        }
        pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Restarts Epson discovery: it stops any running search, cancels the previous poll, starts
     * Finder in the mode chosen by dev_type, then schedules run() at once and every
     * DISCOVERY_INTERVAL ms. scheduler must be set before calling it.
     */
    private void findStart() {
        if (scheduler == null) {
            return;
        }

        // Same stop-and-retry as in onDestroy, but NoClassDefFoundError is not caught here.
        for (;;) {
            try {
                Finder.stop();
                break;
            }
            catch (EpsonIoException e) {
                if (e.getStatus() == 7) {
                    continue;
                }
            }
            break;
        }

        if (future != null) {
            future.cancel(false);
            while (!future.isDone()) {
                try {
                    Thread.sleep(500);
                }
                catch (Exception e) {
                    break;
                }
            }
            future = null;
        }

        try {
            // A dev_type other than 0 or 2 starts no search, but polling is still scheduled.
            switch( dev_type ) {
                case 0:
                    // network discovery via broadcast
                    Finder.start(this, 257, "255.255.255.255");
                    break;
                case 2:
                    // USB discovery
                    Finder.start(this, 259, null);
                    break;
            }
        }
        catch (Exception e) {
            // If Finder fails to start, the error is shown and no poll is scheduled.
            ShowMsg.showException(e, "start", this);
            return;
        }

        // With a fixed delay, the next poll starts DISCOVERY_INTERVAL after the previous one ends,
        // so polls never overlap.
        future = scheduler.scheduleWithFixedDelay(
                this,
                0,
                DISCOVERY_INTERVAL, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onStatusChangeEvent(final String deviceName, final int eventType) {
        // Epson event callbacks are moved onto the UI thread before ShowMsg is called.
        runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                ShowMsg.showStatusChangeEvent(deviceName, eventType, PrintWizardActivity.this);
            }
        });
    }

    @Override
    public void onBatteryStatusChangeEvent(final String deviceName, final int batteryStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                ShowMsg.showBatteryStatusChangeEvent(deviceName, batteryStatus, PrintWizardActivity.this);
            }
        });
    }

    @Override
    public synchronized void run() {
        DeviceInfo[] deviceInfoList;
        try {
            deviceInfoList = Finder.getDeviceInfoList(-2);
            handler.post(new UpdateListThread(deviceInfoList));
        } catch (Exception e) {
            // discovery errors are ignored
            return;
        }
    }

    /**
     * Although it extends Thread, it is never started: handler.post calls its run() on the UI
     * thread, where it can touch views and show toasts.
     */
    class UpdateListThread extends Thread {
        DeviceInfo[] list;

        public UpdateListThread(DeviceInfo[] dinfo) {
            list = dinfo;
        }

        public void run() {
            if (list != null) {
                // Every device in the list is checked, and each match overwrites the printer
                // fields, so with several matches the last one is kept. With auto checked any
                // device matches; otherwise only a device whose name equals the text in
                // device_name matches.
                for (int i = 0; i < list.length; i++ ) {
                    if (checkBox.isChecked()){
                        printer.setPrinter_name(list[i].getPrinterName());
                        printer.setPrinter_model("TM-T20II");
                        printer.setDevice_name(list[i].getDeviceName());
                        printer.setDevtype(dev_type);
                        printer.setMac_adress(list[i].getMacAddress());
                        Toast.makeText(PrintWizardActivity.this,getResources().getString(R.string.Printer)+" "+list[i].getPrinterName()
                                +" "+getResources().getString(R.string.isFound)+" "+list[i].getDeviceName(), Toast.LENGTH_LONG).show();

                        if(progressBar.isShowing()){
                            progressBar.dismiss();
                        }
                        try {
                            Finder.stop();
                        } catch (EpsonIoException e) {
                            e.printStackTrace();
                        }
                    }else{
                        if (device_name.getText().toString().equals(list[i].getDeviceName())){
                            printer.setPrinter_name(list[i].getPrinterName());
                            printer.setPrinter_model("TM-T20II");
                            printer.setDevice_name(list[i].getDeviceName());
                            printer.setDevtype(dev_type);
                            printer.setMac_adress(list[i].getMacAddress());
                            Toast.makeText(PrintWizardActivity.this,getResources().getString(R.string.Printer)+" "+list[i].getPrinterName()
                                    +" "+getResources().getString(R.string.isFound)+" "+list[i].getDeviceName(), Toast.LENGTH_LONG).show();
                            if(progressBar.isShowing()){
                                progressBar.dismiss();
                            }
                            try {
                                Finder.stop();
                            } catch (EpsonIoException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void FinishOrder(Object orders) {
        // Base callback that saves the printer and closes the wizard; it is the only place the
        // record is saved.
        printer.save();
        finish();
    }

    @Override
    public void CancalInvoice(boolean status) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void TransactionNotSend(Object transaction, String Store) {

    }

    @Override
    public void FinishTransaction(Object result) {

    }

    @Override
    public void SendMessage(String Data) {

    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    @Override
    public void FinishEET(Orders orders) {

    }

    @Override
    public void OrderPrinted(Orders orders, int documentNumberID, String error) {

    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void ReorderItem() {

    }

    /**
     * Shows a notification and the loading dialog around the background step. The notification id
     * 14 used in onPreExecute must match the one cancelled in onPostExecute.
     */
    class setPrinters extends AsyncTask<Printers, String, String> {
        @Override
        protected void onPreExecute() {
            ((MyApplication) getApplicationContext()).showNotificationIcon(14, R.drawable.ic_cloud_queue_white_24dp, "Nastavování tiskárny", "");
            pDialog.show(getResources().getString(R.string.WeConnectPrinters));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String file_url) {
            ((MyApplication) getApplicationContext()).cancelNotificationIcon(14);
            pDialog.dismiss();
        }

        @Override
        protected String doInBackground(Printers... data) {

            return null;
        }
    }

}
