/*
 * Drives the hardware settings screen: it lists printers stored in the local database and lets the
 * user give each one a role or delete it, configures and queries card payment terminals, and shows
 * a live scale reading. onCreateView inflates the layout, wires the views in initView, fills the
 * printer list in setData, then creates the GPE and Comgate clients and starts polling the weight
 * service. A terminal request sets a progress flag that blocks repeat taps until a callback from
 * Base, GPEPay or ComgatePay clears it and writes the result into the terminal status text. Teya
 * pairing runs as a chain of callbacks, from verification through store and terminal choice to a
 * stored terminal id. The printer list, its adapter and the root view are static, so every
 * instance of the fragment shares them.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.adapter.PrinterListAdapter;
import cz.welrario.pos.api.teya.dialog.VerifyDialog;
import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.api.teya.dto.StoresResponse;
import cz.welrario.pos.api.teya.dto.StoresStoreResponse;
import cz.welrario.pos.api.teya.dto.TerminalsResponse;
import cz.welrario.pos.api.teya.dto.TerminalsTerminalResponse;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.dialog.ConfirmDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.GPEPay;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;

import java.util.ArrayList;
import java.util.List;

public class HardwareFragment extends Fragment implements Base.BaseInterface, GPEPay.GPEPayInterface, ComgatePay.ComgatePayInterface, TeyaPay.TeyaPayVerifyInterface {

    protected Button tv_printer_printer_add;
    protected Button tv_payment_terminal_edit;
    protected Button tv_payment_terminal_last_message;
    protected TextView tv_payment_terminal_no_content;
    protected Button tv_payment_terminal_closing;
    protected ListView tv_printer_list;

    /**
     * Replaced by a new adapter on every setData call rather than updated in place.
     */
    static PrinterListAdapter printerListAdapter;
    /**
     * Backs printerListAdapter; setData clears and refills it, and the item dialogs index into it
     * by list position.
     */
    static ArrayList<Printers> printers = new ArrayList<>();

    /**
     * Tells the first onResume after the view is created apart from later ones.
     */
    private boolean firstVisit;
    private Base base;
    static Menu menu;
    /**
     * Static, so the lookups in initView use whichever view an instance inflated most recently.
     */
    static View rootView = null;
    protected GPEPay gpePay;
    /**
     * True while a GPE request is pending; the click handlers refuse new GPE requests until
     * PaymentFailure, GPEResponse or a printed GPEMessage resets it.
     */
    protected boolean gpeProgress;
    protected ComgatePay comgatePay;
    /**
     * True while a Comgate request is pending; only PaymentFailure or paymentMessage resets it.
     */
    protected boolean comgateProgress;
    protected TeyaPay teyaPay;
    protected VerifyDialog verifyDialog;

    protected TextView tv_weight_content;
    protected Button tv_weight_reconnect;
    protected TextView tv_printer_no_content;
    protected WeightService weightService;
    /**
     * Created with the fragment, so posts run on the looper of the thread that constructs it,
     * normally the main thread where views may be changed.
     */
    protected Handler weightHandler = new Handler();
    /**
     * Reposts itself every 100 ms, so the scale text refreshes about ten times a second until
     * weightStop removes it.
     */
    protected java.lang.Runnable weightRunnable = new java.lang.Runnable() {
        @Override
        public void run() {
            tv_weight_content.setText(weightService.lastMessage());
            weightHandler.postDelayed(this, 100);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before initView because every view lookup there goes through rootView.
        rootView = inflater.inflate(R.layout.activity_printsetup, container, false);

        base = new Base(getActivity(), "HardwareFragment");
        // Registers this fragment to receive the Base callbacks implemented below, such as
        // SendMessage and PaymentFailure.
        base.setOnExecuteListner(this);

        setHasOptionsMenu(true);

        initView();
        // Must follow initView, which assigns tv_printer_list and tv_printer_no_content.
        setData();

        // Set after the views are built so that onResume skips its reload on the first resume.
        firstVisit = true;

        gpePay = new GPEPay(getActivity());
        gpePay.setOnEventListner(this);
        comgatePay = new ComgatePay(getActivity());
        comgatePay.setOnEventListner(this);

        weightService = MyApplication.getWeightService();

        // The first poll runs 100 ms from now and reads weightService, which is assigned just
        // above.
        weightStart();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the pending poll before the view goes away, so the runnable stops writing into a
        // view that is being destroyed.
        weightStop();
        super.onDestroyView();
    }

    /**
     * Loads all printers ordered by name into the shared list and binds a fresh adapter to the
     * list view. The no-content label, made visible in initView, is hidden here only when at least
     * one printer exists.
     */
    protected void setData() {

        //nacteni tiskaren z databaze
        printers.clear();
        for (Printers printers : new Select().from(Printers.class).orderBy("printer_name ASC").execute()) {
            HardwareFragment.printers.add(printers);
        }

        if (printers.size() > 0) tv_printer_no_content.setVisibility(View.GONE);

        printerListAdapter = new PrinterListAdapter(getActivity(), R.layout.list_at, printers);
        printerListAdapter.notifyDataSetChanged();

        tv_printer_list.setAdapter(printerListAdapter);
    }

    /**
     * Opens a dialog prefilled with the IP and port that Base currently holds; pressing OK stores
     * the IP as typed, even when empty.
     */
    protected void editPaymentTerminal() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.PaymentTerminl)
                .customView(R.layout.dialog_payment_terminal, true)
                .positiveText(R.string.Ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The fields are looked up again from the dialog passed to the callback,
                        // which holds the values the user edited.
                        EditText ipAddress = (EditText) dialog.findViewById(R.id.ipaddress);
                        EditText port = (EditText) dialog.findViewById(R.id.port);

                        base.setPaymentTerminalIP(ipAddress.getText().toString());
                        // An empty or non-numeric port field keeps the stored port.
                        try {
                            base.setPaymentTerminalPort(Integer.valueOf(port.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                })
                .build();

        View dialogView = dialog.getCustomView();
        EditText ipAddress = (EditText) dialogView.findViewById(R.id.ipaddress);
        EditText port = (EditText) dialogView.findViewById(R.id.port);

        ipAddress.setText(base.getPaymentTerminalIP());
        port.setText(String.valueOf(base.getPaymentTerminalPort()));

        dialog.show();
    }

    /**
     * Finds the views, attaches click handlers and decides which terminal buttons to show from the
     * used payment options in the database. A handler registered later on the same button replaces
     * an earlier one, so the order of the blocks below decides which terminal each button drives.
     */
    protected void initView() {
        tv_printer_printer_add = (Button) rootView.findViewById(R.id.fragment_hardware_printer_add);
        tv_payment_terminal_edit = (Button) rootView.findViewById(R.id.fragment_hardware_payment_terminal_edit);
        tv_payment_terminal_last_message = (Button) rootView.findViewById(R.id.fragment_hardware_payment_terminal_last_message);
        tv_payment_terminal_closing = (Button) rootView.findViewById(R.id.fragment_hardware_payment_terminal_closing);
        tv_payment_terminal_no_content = (TextView) rootView.findViewById(R.id.fragment_hardware_payment_terminal_no_content);

        tv_weight_content = (TextView) rootView.findViewById(R.id.fragment_hardware_weight_content);
        tv_weight_reconnect = (Button) rootView.findViewById(R.id.fragment_hardware_weight_reconnect);
        tv_weight_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any existing connection first so that findAndConnect starts from a
                // disconnected service.
                if (weightService.isConnected()) weightService.disconnect();
                weightService.findAndConnect();
            }
        });

        tv_printer_printer_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning from the wizard triggers the later-visit branch of onResume.
                Intent intent = new Intent(getActivity(), PrintWizardActivity.class);
                startActivity(intent);
            }
        });

        tv_payment_terminal_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPaymentTerminal();
            }
        });

        tv_payment_terminal_closing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while a GPE request is pending only shows a wait toast.
                if (gpeProgress) {
                    Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                } else {
                    gpeProgress = true;
                    // Cleared before the request because GPEMessage appends lines to this text.
                    tv_payment_terminal_no_content.setText("");
                    gpePay.closeDay();
                }
            }
        });

        // Each query returns the first used payment option with the given cloudId, or null when
        // none is configured.
        PaymentOptions paymentTerminal = new Select().from(PaymentOptions.class).where("used AND cloudId =?", Integer.valueOf(15)).executeSingle();
        PaymentOptions paymentDay = new Select().from(PaymentOptions.class).where("used AND cloudId =?", Integer.valueOf(12)).executeSingle();
        // Both terminal buttons start hidden and are shown only by the branches below.
        tv_payment_terminal_closing.setVisibility(View.GONE);
        tv_payment_terminal_last_message.setVisibility(View.GONE);
        if (paymentDay != null) {
            tv_payment_terminal_closing.setVisibility(View.VISIBLE);
            tv_payment_terminal_last_message.setVisibility(View.VISIBLE);
            tv_payment_terminal_last_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gpeProgress) {
                        Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                    } else {
                        gpeProgress = true;
                        tv_payment_terminal_no_content.setText("");
                        gpePay.lastResponse();
                    }
                }
            });
        }
        // Runs after the day-closing branch, so when both options are used, the Comgate label and
        // listeners replace the GPE ones on both buttons.
        if (paymentTerminal != null) {
            tv_payment_terminal_last_message.setText(getResources().getString(R.string.PaymentTerminalTest));
            tv_payment_terminal_last_message.setVisibility(View.VISIBLE);
            tv_payment_terminal_last_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comgateProgress) {
                        Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                    } else {
                        comgateProgress = true;
                        tv_payment_terminal_no_content.setText("");
                        comgatePay.getStatus();
                    }
                }
            });
            tv_payment_terminal_closing.setVisibility(View.VISIBLE);
            tv_payment_terminal_closing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comgateProgress) {
                        Toast.makeText(getActivity(), R.string.PleaseWait, Toast.LENGTH_SHORT).show();
                    } else {
                        comgateProgress = true;
                        tv_payment_terminal_no_content.setText("");
                        comgatePay.closing();
                    }
                }
            });
        }

        // With the Teya cloud option, the edit button pairs the till with a Teya terminal, or unpairs it.
        if (new Select().from(PaymentOptions.class).where("used AND cloudId =?", TeyaPay.PAYMENT_TEYA).executeSingle() != null) {
            // Created only when the Teya option is used; the edit handler below and verified()
            // call teyaPay and depend on this branch having run.
            teyaPay = new TeyaPay(getActivity());
            teyaPay.setOnEventListner(this);
            tv_payment_terminal_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stored terminal id means the device is already paired, so the tap offers
                    // to clear the token instead of starting verification.
                    if (new TeyaPreferences(getActivity()).getTerminalId() != null) {
                        ConfirmDialog.showUnpairTeyaDialog(getActivity(), () -> new TeyaPreferences(getActivity()).clearToken());
                    } else {
                        // Starts the pairing chain needTeyaVerify, verified, selectStore,
                        // selectTerminal.
                        teyaPay.verifyDevice();
                    }
                }
            });
        }

        tv_printer_no_content = (TextView) rootView.findViewById(R.id.fragment_hardware_printer_no_content);
        // Shown by default; setData hides it when any printer exists.
        tv_printer_no_content.setVisibility(View.VISIBLE);
        tv_printer_list = (ListView) rootView.findViewById(R.id.fragment_hardware_printer_list);
        tv_printer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id) {
                // The chosen index is stored directly as clip_to, so the order of these labels
                // defines the codes: 0 Inactive, 1 InvoiceAndReport, 2 Kitchen, 3 Bar.
                ArrayList<String> outTypeName = new ArrayList<>();

                outTypeName.add(getResources().getString(R.string.Inactive));
                outTypeName.add(getResources().getString(R.string.InvoiceAndReport));
                outTypeName.add(getResources().getString(R.string.Kitchen));
                outTypeName.add(getResources().getString(R.string.Bar));
                new MaterialDialog.Builder(getActivity())
                        .title(getResources().getString(R.string.Save))
                        .negativeText(getResources().getString(R.string.Delete))
                        .neutralText(getResources().getString(R.string.Back))
                        .items(outTypeName)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                //zmenit navazane tiskarny na vypnute
                                new Update(Printers.class)
                                        .set("active = ?", false)
                                        .where("clip_to =?", which)
                                        .execute();
                                // Every printer already holding the chosen code was just
                                // deactivated, so this one ends up the only active printer with
                                // it. For example, choosing Kitchen (index 2) turns off all
                                // printers with clip_to 2, then gives this printer clip_to 2 and
                                // active true.
                                printers.get(position).setClip_to(which);
                                printers.get(position).setActive(true);
                                try {
                                    // The backoffice sync runs before the local save; a
                                    // BackofficeException is reported to Sentry and the save still
                                    // happens.
                                    printers.get(position).syncWithBackoffice(getActivity().getApplicationContext(), base);
                                } catch (BackofficeException e) {
                                    Sentry.captureException(e);
                                }
                                printers.get(position).save();
                                // Rebuilds the list so that it shows the saved role.
                                setData();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //vypne a smaze tiskarnu
                        if (printers.get(position).getClip_to() == 0) {
                            // The printer is marked inactive, saved and synced before its local
                            // row is deleted; a failed sync is reported and the delete still runs.
                            printers.get(position).setActive(false);
                            printers.get(position).save();
                            try {
                                printers.get(position).syncWithBackoffice(getActivity().getApplicationContext(), base);
                            } catch (BackofficeException e) {
                                Sentry.captureException(e);
                            }
                            printers.get(position).delete();
                        } else {
                            //zmenit navazane tiskarny na vypnute
                            new Update(Printers.class)
                                    .set("active = ?", false)
                                    .where("clip_to =?", which)
                                    .execute();

                            printers.get(position).setActive(false);
                            printers.get(position).save();
                            try {
                                printers.get(position).syncWithBackoffice(getActivity().getApplicationContext(), base);
                            } catch (BackofficeException e) {
                                Sentry.captureException(e);
                            }
                            printers.get(position).delete();
                            setData();
                        }
                        // Reloads the list after either branch so that the deleted printer
                        // disappears.
                        setData();
                    }
                }).show();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onCreateView and is skipped. Any later resume, such as
        // returning from PrintWizardActivity, makes the host display its restart menu item, so the
        // host must be a MainBackofficeActivity.
        if (firstVisit) {
            firstVisit = false;
        } else {
            ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_ITEM_RESTART());
        }
    }

    /**
     * Base callbacks that have no effect on this screen are left as no-ops.
     */
    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void CancalInvoice(boolean success) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void PaymentSuccess(JsonObject paymentInfo, PaymentsInOrders paymentsInOrders) {

    }

    @Override
    public void PaymentFailure(String ex, PaymentsInOrders request) {
        // Clears both progress flags because either terminal client can report a failure, then
        // shows the error text.
        gpeProgress = false;
        comgateProgress = false;
        tv_payment_terminal_no_content.setText(ex);
    }

    @Override
    public void paymentMessage(String message) {
        // Only the Comgate flag is cleared here; a pending GPE request stays blocked.
        comgateProgress = false;
        tv_payment_terminal_no_content.setText(message);
    }

    @Override
    public void FinishOrder(Object transaction) {

    }

    @Override
    public void FinishTransaction(Object transaction) {

    }

    @Override
    public void OrderPrinted(Orders order, int type, String printerName) {

    }

    @Override
    public void TransactionNotSend(Object transaction, String message) {
    }

    @Override
    public void FinishEET(Orders order) {
    }

    @Override
    public void SendMessage(String message) {
        // A NullPointerException while showing the toast, as when the fragment has no activity, is
        // reported to Sentry instead of crashing.
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Sentry.captureException(e);
        }
    }

    @Override
    public void GPEResponse(PaymentsInOrders request) {
        // A GPE request that ends here produces no output and only releases the busy flag.
        gpeProgress = false;
    }

    @Override
    public void GPEMessage(String message, boolean printPaper) {
        try {
            // With printPaper the message is a receipt: the flag is released, the text is split on
            // the control character with code 28, and each segment starting with 't' is printed
            // without that letter. Characters 4 to 11 of the first segment go to fixGPEString as
            // its second argument. For example, segments X, tABC and Y print only ABC.
            if (printPaper) {
                gpeProgress = false;
                String[] paragraph = message.split(Character.toString((char)28));
                for (String string : paragraph) {
                    if (string.charAt(0) == 't') {
                        String string1 = string.substring(1);
                        base.PrintText(Utils.fixGPEString(string1, paragraph[0].substring(4, 12)));
                    }
                }
            } else {
                // Without printPaper each message is appended as a new line under the earlier
                // ones, which is why the request handlers clear the text first.
                tv_payment_terminal_no_content.setText(tv_payment_terminal_no_content.getText() + "\n" + message);
            }
        } catch (Exception e) {
            // An empty segment or a first segment shorter than 12 characters throws above; the raw
            // message is then reported and shown instead.
            Sentry.captureMessage("GPE failure" + message);
            tv_payment_terminal_no_content.setText(message);
        }
    }

    @Override
    public void needTeyaVerify(DeviceVerificationResponse deviceVerificationResponse) {
        // Kept in a field so that verified() can dismiss it once verification succeeds.
        verifyDialog = new VerifyDialog(getActivity(), teyaPay, deviceVerificationResponse);
        verifyDialog.show();
    }

    @Override
    public void verified() {
        // Needs needTeyaVerify to have run first, since that call sets verifyDialog.
        verifyDialog.dismiss();
        teyaPay.selectStore();
    }

    @Override
    public void selectStore(StoresResponse storesResponse) {
        final List<StoresStoreResponse> stores = storesResponse.getStores();
        ArrayList<String> names = new ArrayList<>();
        // Names are added in the order of the stores, so the index the user picks maps back to the
        // same store.
        for (StoresStoreResponse store : stores) {
            names.add(store.getName());
        }
        new MaterialDialog.Builder(getActivity())
                .title("Vyberte provozovnu")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Asks Teya for the terminals of the chosen store; the reply arrives in
                        // selectTerminal.
                        teyaPay.selectTerminal(stores.get(which).getStoreId());
                    }
                }).show();
    }

    @Override
    public void selectTerminal(TerminalsResponse terminalsResponse) {
        final List<TerminalsTerminalResponse> terminals = terminalsResponse.getTerminals();
        ArrayList<String> names = new ArrayList<>();
        // Built in list order, so the picked index matches the terminal whose id is saved.
        for (TerminalsTerminalResponse terminal : terminals) {
            names.add(terminal.getName());
        }
        new MaterialDialog.Builder(getActivity())
                .title("Vyberte terminál")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Saving the terminal id ends pairing; a later tap on the edit button
                        // finds it and offers to unpair.
                        new TeyaPreferences(getActivity()).saveTerminalId(terminals.get(which).getTerminalId());
                        tv_payment_terminal_no_content.setText(text);
                    }
                }).show();
    }

    @Override
    public void message(String message) {
        // Teya status text replaces whatever the status view showed before.
        tv_payment_terminal_no_content.setText(message);
    }

    /* **************************************
    * WEIGHT
    * ************************************ */

    protected void weightStart() {
        // The first reading appears after 100 ms; from then on the runnable keeps rescheduling
        // itself.
        weightHandler.postDelayed(weightRunnable, 100);
    }

    protected void weightStop() {
        // Removes the pending post, which ends the self-rescheduling chain.
        weightHandler.removeCallbacks(weightRunnable);
    }

}
