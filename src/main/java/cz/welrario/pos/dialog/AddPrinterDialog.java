/*
 * Builds a dialog where the user picks a printer type, then a concrete device, and stores the
 * result as a Printers record. Selecting a type replaces the shared printer field with that type's
 * defaults and shows one device picker: an auto-detect note, paired Bluetooth or attached USB
 * devices, a polling Epson finder, or a LAN panel with manual IP entry and a network scan. Scan
 * results come back through the NetworkUtils and NetworkListAdapter callbacks. Each device click
 * writes its address and names into the same printer object, which save() validates, stores, syncs
 * to the back office and reports to the listener.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.rengwuxian.materialedittext.MaterialEditText;

import cz.welrario.pos.Base;
import cz.welrario.pos.PrintersHelper;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.NetworkListAdapter;
import cz.welrario.pos.bluetoothlab.BluetoothHelper;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Network;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.payment.teya.TeyaAio;
import cz.welrario.pos.printers.DorvoVanPrinter;
import cz.welrario.pos.utils.NetworkUtils;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Runnable and goToBack implementations are empty; the LAN callbacks at the end of the class
 * feed the scan list and progress bar.
 */
public class AddPrinterDialog extends CustomDialog implements Runnable,
        NetworkDialog.NetworkDialogInterface, NetworkUtils.NetworkUtilsInterface, NetworkListAdapter.NetworkListInterface {

    /**
     * Notified only after a successful save, once the dialog has been dismissed; it may be null.
     */
    private OnPrinterAddedListener listener;

    public interface OnPrinterAddedListener {
        void onPrinterAdded();
    }

    /**
     * Action string for the PendingIntent passed with USB permission requests from the USB device
     * list.
     */
    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";

    /**
     * Delay in milliseconds between Epson finder polls, measured from the end of one poll to the
     * start of the next.
     */
    private static final int DISCOVERY_INTERVAL = 500;

    /**
     * Positions here must match the case numbers in onTypeSelected; the optional terminal entry is
     * appended after them at index 9.
     */
    private static final String[] TYPE_LABELS = new String[]{
            "Sunmi (vestavěná)",           // 0
            "Epson WiFi",                  // 1
            "Epson USB",                   // 2
            "LAN/IP tiskárna",             // 3
            "BT tiskárna",                 // 4
            "BT tiskárna (SGT, legacy)",   // 5
            "BT tiskárna (legacy)",        // 6
            "USB tiskárna",                // 7
            "Zebra (štítkovač)",           // 8
            // 9 = terminální tiskárna (Dorvovan / Teya) — dynamic label
    };

    /**
     * Shown in the clip-to spinner; save() subtracts one from the selected spinner position to get
     * the stored clip_to value.
     */
    private static final String[] CLIP_TO_ITEMS = new String[]{
            "Nepřiřazeno", "Účtenky", "Kuchyně", "Bar", "Štítky"
    };

    // UI
    private MaterialSpinner spType;
    private FrameLayout deviceContainer;
    private TextView autoText;
    private ListView deviceList;
    private View epsonContainer;
    private ListView epsonList;
    private MaterialEditText etIpAddress;
    private View lanContainer;
    private Button btnLanScan;
    private ProgressBar lanProgress;
    private ListView lanList;
    private TextView selectedDeviceText;
    private MaterialSpinner spClipTo;
    private CheckBox cbActive;

    // Data
    private Printers printer;
    /**
     * Kept in the same order as the adapter's name list, so a clicked list position indexes the
     * matching device.
     */
    private ArrayList<BluetoothDevice> btDevices;
    private ArrayList<UsbDevice> usbDevices;
    /**
     * Set by the Epson type cases before startEpsonFinder() and read there to pick the discovery
     * mode; also copied into the printer's devtype when an Epson device is clicked.
     */
    private int dev_type = 0;
    /**
     * Stays -1 when no terminal is available, so it can never equal a spinner position that passed
     * the non-negative check.
     */
    private int terminalTypeIndex = -1; // index of Dorvovan/Teya terminal in the list, or -1
    private NetworkUtils networkUtils;
    private NetworkListAdapter lanListAdapter;
    /**
     * True from startLanScan() until finishScan() runs on the UI thread; it blocks a second scan
     * from starting.
     */
    private boolean lanScanning = false;

    // Epson discovery
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the repeating Epson poll; null when no discovery is running.
     */
    private ScheduledFuture<?> future;
    /**
     * Bound to the main looper so poll results from the scheduler thread can update the Epson list
     * adapter.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private final Base base;
    private final Activity activity;

    /**
     * The activity is kept for runOnUiThread in the LAN callbacks, and base is passed to the
     * back-office sync in save().
     */
    public AddPrinterDialog(Context context, Activity activity, Base base) {
        super(context);
        this.base = base;
        this.activity = activity;
        init();
    }

    public void setOnPrinterAddedListener(OnPrinterAddedListener listener) {
        this.listener = listener;
    }

    /**
     * Must run before any other method, because every view field and both adapters are set here.
     */
    private void init() {
        // autoDismiss(false) keeps the dialog open when save() rejects the input; save() dismisses
        // it itself only on success.
        materialDialog.customView(R.layout.dialog_add_printer, true)
                .title("Přidat tiskárnu")
                .positiveText("Uložit")
                .neutralText("Zpět")
                .positiveColorRes(R.color.primary)
                .autoDismiss(false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Stops the Epson poll before closing, because the neutral button calls
                        // the dialog's own dismiss, not this class's dismiss override.
                        stopDiscovery();
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        save();
                    }
                });

        dialog = materialDialog.build();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View v = dialog.getCustomView();

        // Bind views
        spType = (MaterialSpinner) v.findViewById(R.id.add_printer_type);
        deviceContainer = (FrameLayout) v.findViewById(R.id.add_printer_device_container);
        autoText = (TextView) v.findViewById(R.id.add_printer_auto_text);
        deviceList = (ListView) v.findViewById(R.id.add_printer_device_list);
        epsonContainer = v.findViewById(R.id.add_printer_epson_container);
        epsonList = (ListView) v.findViewById(R.id.add_printer_epson_list);
        etIpAddress = (MaterialEditText) v.findViewById(R.id.add_printer_ip_address);
        lanContainer = v.findViewById(R.id.add_printer_lan_container);
        btnLanScan = (Button) v.findViewById(R.id.add_printer_lan_scan);
        lanProgress = (ProgressBar) v.findViewById(R.id.add_printer_lan_progress);
        lanList = (ListView) v.findViewById(R.id.add_printer_lan_list);
        selectedDeviceText = (TextView) v.findViewById(R.id.add_printer_selected_device);

        // LAN network utils
        networkUtils = new NetworkUtils();
        // This class receives host, progress and finish events from the network scan.
        networkUtils.setOnEventListner(this);

        lanListAdapter = new NetworkListAdapter(context, R.layout.listview_doubleline, new ArrayList<Network>());
        lanListAdapter.setOnItemClickListner(this);
        lanList.setAdapter(lanListAdapter);

        btnLanScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A scan in progress only shows a toast; lanScanning is cleared only in
                // finishScan().
                if (lanScanning) {
                    Toast.makeText(context, "Probíhá skenování, počkejte...", Toast.LENGTH_SHORT).show();
                    return;
                }
                startLanScan();
            }
        });

        // ClipTo spinner
        spClipTo = (MaterialSpinner) v.findViewById(R.id.add_printer_clip_to);

        // Build printer type labels (add Dorvovan/Teya last if available)
        List<String> typeLabels = new ArrayList<>(Arrays.asList(TYPE_LABELS));
        // For example, when Teya is available, typeLabels has 10 entries, terminalTypeIndex
        // becomes 9 and the label is the Teya one even if the Dorvovan printer is also available.
        if (DorvoVanPrinter.isAvailable() || TeyaAio.isAvailable()) {
            terminalTypeIndex = typeLabels.size();
            typeLabels.add(TeyaAio.isAvailable() ? "Teya Terminál" : "Dorvovan Terminál");
        }

        // Active toggle
        cbActive = (CheckBox) v.findViewById(R.id.add_printer_active);

        // Type spinner
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, typeLabels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);

        // ClipTo spinner
        ArrayAdapter<String> clipAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, CLIP_TO_ITEMS);
        clipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spClipTo.setAdapter(clipAdapter);
        // Position 1 maps to clip_to 0 in save(), which leaves clip_to unchanged.
        spClipTo.setSelection(1);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Negative positions are ignored, so printer stays null and save() asks for a
                // type.
                if (position >= 0) {
                    onTypeSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Called when printer type spinner selection changes.
     */
    private void onTypeSelected(int position) {
        // Stops any Epson poll first, since its click handler and results would otherwise keep
        // feeding the new printer object.
        stopDiscovery();
        hideAllDeviceViews();
        selectedDeviceText.setVisibility(View.GONE);
        // A new Printers object on every selection discards device choices made under the previous
        // type; each branch below then overrides these defaults.
        printer = new Printers();
        printer.setActive(true);
        printer.setCodepage("CP852");

        // Terminal printer (Dorvovan / Teya) has dynamic index
        if (position == terminalTypeIndex) {
            printer.setDevtype(1);
            printer.setPrinter_type(1);
            printer.setMac_adress("internal");
            printer.setDevice_name("Tiskárna k účtenkám a denní tržbě");
            // Through the shift in save(), spinner position 2 becomes clip_to 1.
            spClipTo.setSelection(2);
            if (TeyaAio.isAvailable()) {
                printer.setPrinter_model("teyaAio");
                printer.setWidth_of_paper(58);
                printer.setAmount_chars_on_line(32);
                printer.setPrinter_name("Teya Terminál");
            } else {
                printer.setPrinter_model("dorvovan");
                printer.setWidth_of_paper(57);
                printer.setAmount_chars_on_line(29);
                printer.setPrinter_name("Dorvovan Terminál");
            }
            showAutoDetect();
            deviceContainer.setVisibility(View.VISIBLE);
            return;
        }

        switch (position) {
            case 0: // Sunmi (vestavěná)
                printer.setPrinter_model("sunmiPrinter");
                printer.setDevtype(1);
                printer.setWidth_of_paper(58);
                printer.setAmount_chars_on_line(32);
                printer.setPrinter_type(6);
                printer.setDevice_name(Build.MANUFACTURER + " " + Build.MODEL);
                printer.setPrinter_name(Build.MANUFACTURER + " " + Build.MODEL);
                showAutoDetect();
                break;

            case 1: // Epson WiFi
                printer.setPrinter_model("TM-T20II");
                printer.setDevtype(0);
                printer.setWidth_of_paper(80);
                printer.setAmount_chars_on_line(48);
                printer.setPrinter_type(2);
                // Both Epson cases share the same defaults and differ only in dev_type, which
                // selects network or USB discovery.
                dev_type = 0;
                startEpsonFinder();
                break;

            case 2: // Epson USB
                printer.setPrinter_model("TM-T20II");
                printer.setDevtype(0);
                printer.setWidth_of_paper(80);
                printer.setAmount_chars_on_line(48);
                printer.setPrinter_type(2);
                dev_type = 2;
                startEpsonFinder();
                break;

            case 3: // LAN/IP tiskárna
                printer.setPrinter_model("lanPrinter");
                printer.setDevtype(5);
                printer.setWidth_of_paper(80);
                printer.setAmount_chars_on_line(48);
                printer.setPrinter_type(5);
                showLanEntry();
                break;

            case 4: // BT tiskárna
                printer.setPrinter_model("BT Standalone");
                printer.setDevtype(1);
                printer.setWidth_of_paper(58);
                printer.setAmount_chars_on_line(32);
                printer.setPrinter_type(1);
                showBluetoothDevices();
                break;

            case 5: // BT tiskárna (SGT, legacy)
                printer.setPrinter_model("Welrario BT");
                printer.setDevtype(1);
                printer.setWidth_of_paper(58);
                printer.setAmount_chars_on_line(32);
                printer.setPrinter_type(1);
                printer.setCodepage("UTF-8");
                showBluetoothDevices();
                break;

            case 6: // BT tiskárna (legacy)
                printer.setPrinter_model("Welrario BT");
                printer.setDevtype(1);
                printer.setWidth_of_paper(58);
                printer.setAmount_chars_on_line(32);
                printer.setPrinter_type(1);
                showBluetoothDevices();
                break;

            case 7: // USB tiskárna
                printer.setPrinter_model("USB");
                printer.setDevtype(1);
                printer.setWidth_of_paper(80);
                printer.setAmount_chars_on_line(48);
                printer.setPrinter_type(3);
                showUsbDevices();
                break;

            case 8: // Zebra (štítkovač)
                printer.setPrinter_model("ZebraZD200");
                printer.setDevtype(1);
                printer.setWidth_of_paper(104);
                printer.setAmount_chars_on_line(32);
                printer.setPrinter_type(3);
                printer.setClip_to(4);
                printer.setDevice_name(Build.MANUFACTURER + " " + Build.MODEL);
                printer.setPrinter_name(Build.MANUFACTURER + " " + Build.MODEL);
                showUsbDevices();
                // Spinner position 5 gives clip_to 4 in save(), the same value set just above.
                spClipTo.setSelection(5); // Štítky
                break;
        }
        deviceContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only one device picker is visible at a time; each type branch re-shows the one it needs.
     */
    private void hideAllDeviceViews() {
        autoText.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        epsonContainer.setVisibility(View.GONE);
        lanContainer.setVisibility(View.GONE);
    }

    private void showAutoDetect() {
        autoText.setVisibility(View.VISIBLE);
    }

    private void showBluetoothDevices() {
        BluetoothHelper btHelper = BluetoothHelper.instance();
        // With no paired devices only a message is shown, so the mac address stays null and save()
        // will reject the printer.
        if (btHelper.getPairedDevices() == null || btHelper.getPairedDevices().isEmpty()) {
            autoText.setText("Žádná spárovaná BT zařízení");
            autoText.setVisibility(View.VISIBLE);
            return;
        }

        // Copies the paired set into a list so list positions stay stable for the click handler.
        btDevices = new ArrayList<>(btHelper.getPairedDevices());
        ArrayList<String> names = new ArrayList<>();
        for (BluetoothDevice bt : btDevices) {
            names.add(PrintersHelper.getDeviceAlias(bt));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
        deviceList.setAdapter(adapter);
        deviceList.setVisibility(View.VISIBLE);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the Bluetooth hardware address as the printer address and the alias as
                // both names.
                BluetoothDevice btDevice = btDevices.get(position);
                String alias = PrintersHelper.getDeviceAlias(btDevice);
                printer.setMac_adress(btDevice.getAddress());
                printer.setPrinter_name(alias);
                printer.setDevice_name(alias);
                showSelectedDevice(alias);
            }
        });
    }

    /**
     * An empty device map shows a message instead of a list, leaving the address null.
     */
    private void showUsbDevices() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        if (usbDeviceList.isEmpty()) {
            autoText.setText("Žádná USB zařízení");
            autoText.setVisibility(View.VISIBLE);
            return;
        }

        usbDevices = new ArrayList<>();
        ArrayList<String> deviceNames = new ArrayList<>();
        Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
        // One immutable PendingIntent is built up front and reused for every permission request
        // from this list.
        final PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            usbDevices.add(usbDevice);
            deviceNames.add(usbDevice.getManufacturerName() + " - " + usbDevice.getProductName()
                    + " - " + usbDevice.getDeviceName()
                    + " - (" + usbDevice.getProductId() + " - " + usbDevice.getVendorId() + ")");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, deviceNames);
        deviceList.setAdapter(adapter);
        deviceList.setVisibility(View.VISIBLE);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                UsbDevice usbDevice = usbDevices.get(pos);
                // Permission is requested on click but the device is stored at once, without
                // waiting for the user's answer.
                usbManager.requestPermission(usbDevice, permissionIntent);
                printer.setMac_adress(usbDevice.getDeviceName());
                // The USB vendor id is stored in the devtype field and the device path in the mac
                // address field.
                printer.setDevtype(usbDevice.getVendorId());
                printer.setProductId(usbDevice.getProductId());
                printer.setPrinter_name(usbDevice.getProductName());
                printer.setDevice_name(usbDevice.getManufacturerName());
                String name = usbDevice.getProductName();
                // Non-Zebra selections are reset to the generic USB defaults and clip_to 1; the
                // Zebra keeps the label settings from its type case.
                if (!printer.getPrinter_model().equals("ZebraZD200")) {
                    printer.setClip_to(1);
                    printer.setPrinter_model("USB");
                    printer.setWidth_of_paper(80);
                    printer.setAmount_chars_on_line(48);
                    printer.setPrinter_type(3);
                    printer.setCodepage("cp852");
                }
                showSelectedDevice(name);
            }
        });
    }

    /**
     * Sets up Finder, a click handler for found devices and a repeating poll; stopDiscovery()
     * undoes all three.
     */
    private void startEpsonFinder() {
        epsonContainer.setVisibility(View.VISIBLE);

        // A single-thread scheduler runs the polls one after another, so Finder is never queried
        // concurrently from this dialog.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Retries without delay only while the status is 7; any other Epson error or a missing SDK
        // class ends the loop.
        while (true) {
            try {
                Finder.stop();
            } catch (EpsonIoException e) {
                // Status 7: finder still busy, retry
                if (e.getStatus() == 7) continue;
            } catch (NoClassDefFoundError e) {
                // Epson SDK not available
            }
            break;
        }
        // If starting fails, the exception goes to Sentry and neither the list nor the poll is set
        // up, so the Epson list stays empty.
        try {
            if (dev_type == 0) {
                // 257: network (TCP) discovery
                Finder.start(context, 257, "255.255.255.255");
            } else if (dev_type == 2) {
                // 259: USB discovery
                Finder.start(context, 259, null);
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            return;
        }

        // Parallel lists: the name at index i belongs to the device at index i, which the click
        // handler relies on.
        final ArrayList<String> foundNames = new ArrayList<>();
        final ArrayList<DeviceInfo> foundDevices = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, foundNames);
        epsonList.setAdapter(adapter);
        epsonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DeviceInfo deviceInfo = foundDevices.get(position);
                printer.setPrinter_name(deviceInfo.getPrinterName());
                printer.setPrinter_model("TM-T20II");
                printer.setDevice_name(deviceInfo.getDeviceName());
                printer.setDevtype(dev_type);
                printer.setMac_adress(deviceInfo.getMacAddress());
                showSelectedDevice(deviceInfo.getPrinterName());
                stopDiscovery();
            }
        });

        // Fixed delay means a slow Finder call postpones the next poll instead of overlapping it;
        // a thrown exception would cancel the schedule, so the body catches everything.
        future = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Results are handed to the main thread because the adapter and its backing
                    // lists may only change there.
                    final DeviceInfo[] list = Finder.getDeviceInfoList(-2);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (list != null) {
                                for (DeviceInfo dev : list) {
                                    String s = dev.getPrinterName() + " (" + dev.getDeviceName() + ")";
                                    // The name-plus-device string is the duplicate key, so a
                                    // printer reported by every poll is listed once.
                                    if (!foundNames.contains(s)) {
                                        foundNames.add(s);
                                        foundDevices.add(dev);
                                        ((ArrayAdapter<String>) epsonList.getAdapter()).notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Nothing
                }
            }
        }, 0, DISCOVERY_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void showLanEntry() {
        lanContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Clears earlier results and resets progress before starting; results arrive later through
     * updateHosts, updateProgress and finishScan.
     */
    private void startLanScan() {
        lanScanning = true;
        btnLanScan.setText("Skenování...");
        lanProgress.setProgress(0);
        lanProgress.setVisibility(View.VISIBLE);
        lanList.setVisibility(View.VISIBLE);
        lanListAdapter.setData(new ArrayList<Network>());
        lanListAdapter.notifyDataSetChanged();
        networkUtils.scanForPrinters();
    }

    private void showSelectedDevice(String name) {
        selectedDeviceText.setText("Vybráno: " + name);
        selectedDeviceText.setVisibility(View.VISIBLE);
    }

    /**
     * Safe to call repeatedly: each part is skipped or tolerated when nothing is running, and it
     * is called on type change, cancel, dismiss and save.
     */
    private void stopDiscovery() {
        if (future != null) {
            // cancel(false) does not interrupt a poll that is already running; the loop waits
            // until the future reports done.
            future.cancel(false);
            while (!future.isDone()) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    break;
                }
            }
            future = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        // Same retry loop as in startEpsonFinder: only status 7 repeats the stop call.
        while (true) {
            try {
                Finder.stop();
            } catch (EpsonIoException e) {
                // Status 7: finder still busy, retry
                if (e.getStatus() == 7) continue;
            } catch (NoClassDefFoundError e) {
                // Epson SDK not available
            }
            break;
        }
    }

    /**
     * Any failed check shows a toast and returns with the dialog still open; only the success path
     * dismisses it.
     */
    private void save() {
        // Printer stays null until a type has been selected.
        if (printer == null) {
            Toast.makeText(context, "Vyberte typ tiskárny", Toast.LENGTH_SHORT).show();
            return;
        }

        // For LAN printers, check if IP was set manually
        if (printer.getPrinter_type() == 5 && printer.getMacAddress() == null) {
            String manualIp = etIpAddress.getText().toString().trim();
            if (manualIp.isEmpty()) {
                Toast.makeText(context, "Zadejte IP adresu nebo vyberte ze skenování", Toast.LENGTH_SHORT).show();
                return;
            }
            printer.setMac_adress(manualIp);
            printer.setPrinter_name("LAN Printer");
            printer.setDevice_name(manualIp);
        }

        // Validate that a device was selected (except the built-in Sunmi printer)
        if (printer.getPrinter_type() != 6 && printer.getMacAddress() == null) {
            Toast.makeText(context, "Vyberte zařízení", Toast.LENGTH_SHORT).show();
            return;
        }

        // Apply ClipTo from spinner (spinner positions are shifted by one against clip_to values)
        int clipToVal = spClipTo.getSelectedItemPosition() - 1;
        if (clipToVal >= 0) {
            printer.setClip_to(clipToVal);
        }

        // Apply active toggle
        printer.setActive(cbActive.isChecked());

        // If this active printer handles a document type, deactivate existing printers for that type
        if (printer.getClip_to() > 0 && printer.isActive()) {
            new Update(Printers.class)
                    .set("active = ?", 0)
                    .where("clip_to = ?", printer.getClip_to())
                    .execute();
        }

        // Saved locally before the back-office sync, so a sync failure still leaves the printer
        // stored.
        printer.save();

        // A back-office error is only reported to Sentry; the dialog still closes and the listener
        // still fires.
        try {
            printer.syncWithBackoffice(context.getApplicationContext(), this.base);
        } catch (BackofficeException e) {
            Sentry.captureException(e);
        }

        stopDiscovery();
        dialog.dismiss();
        if (listener != null) listener.onPrinterAdded();
    }

    @Override
    public MaterialDialog show() {
        // The background is set here on each show, before the dialog becomes visible.
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {
        // Ends any Epson poll before closing, whoever triggers the dismiss.
        stopDiscovery();
        super.dismiss();
    }

    @Override
    public synchronized void run() {
    }

    @Override
    public void goToBack() {
        // Not used in this dialog
    }

    // NetworkListInterface
    @Override
    public void onNetworkClicked(String address) {
        // Called when a scanned host is clicked; the address fills the mac address, which makes
        // save() skip the manual IP field.
        printer.setMac_adress(address);
        printer.setPrinter_name("LAN Printer");
        printer.setDevice_name(address);
        showSelectedDevice(address);
    }

    // NetworkUtilsInterface
    @Override
    public void updateHosts(final Network network) {
        // Scan callbacks are posted to the UI thread because they touch the adapter and views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lanListAdapter.addData(network);
            }
        });
    }

    @Override
    public void updateProgress(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lanProgress.setProgress(progress);
            }
        });
    }

    @Override
    public void finishScan() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lanProgress.setProgress(100);
                // Clearing the flag here lets the scan button start a new scan.
                lanScanning = false;
                btnLanScan.setText("Skenovat síť");
            }
        });
    }
}
