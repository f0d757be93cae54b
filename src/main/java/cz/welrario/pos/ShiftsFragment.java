/*
 * Shows the cash-register shift state and lets the user open or close a shift with one button,
 * using an amount typed on an on-screen keypad. On creation it looks up the local open shift
 * (endTime 0), sets the headings, disables the button, and starts a background task that runs
 * base's shift sync and order fetch. SyncWithBackoffice then counts pending orders, shows them,
 * and re-enables the button. The toggle sends shiftOpen or shiftClose through Retrofit. On success
 * it saves the Shifts row with the server id. On failure it saves the row with cloud id 0 and
 * needSync set, and marks the back office offline.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.ListViewAdapterLineModel;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.LineModel;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.GpTomPay;

import io.sentry.core.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself with Base and with both payment helpers. Among the callbacks in this class,
 * only SyncWithBackoffice has a body; the rest are empty.
 */
public class ShiftsFragment extends Fragment implements Base.BaseInterfaceCheckOrders, Base.BaseInterface , ComgatePay.ComgatePayInterface, GpTomPay.PayInterface {

    /**
     * Single loading dialog shared by the status check, the shift toggle and both network
     * callbacks; each path that shows it also dismisses it.
     */
    public LoadingDialog pDialog;

    private SharedPreferences prefs;

    public String date = null;
    private Base base;
    JSONParser jParser = new JSONParser();
    View rootView = null;

    /**
     * Open shift found in onCreateView, or the one created when a shift is opened here.
     * SyncWithBackoffice uses it to choose the phone warnings and the button label.
     */
    Shifts shift = null;

    /**
     * Raw keypad input as a string of digits and points, for example "1","2",".","5" gives "12.5".
     * It is parsed into a number only in shiftToggle.
     */
    private String bufferPrice = "";

    /**
     * The one button that opens or closes a shift; its label and enabled state change during the
     * status check.
     */
    private Button cashdesk_calc_add;

    protected ComgatePay comgatePay;

    protected GpTomPay gpTomPay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shifts, container, false);
        setHasOptionsMenu(true);
        pDialog = new LoadingDialog(getActivity());
        String url_update_order = Base.BASE_URL_EET;
        this.base = new Base(getActivity(), "ShiftsFragment");
        this.base.setOnExecuteListnerCheckOrders(this);
        this.base.setOnExecuteListner(this);

        // A local row whose endTime is still 0 counts as open; executeSingle gives null when there
        // is none, which puts the screen in the closed state.
        this.shift = new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();

        TextView headline = (TextView) rootView.findViewById(R.id.headline);
        TextView subheadline = (TextView) rootView.findViewById(R.id.subheadline);
        this.cashdesk_calc_add = (Button) rootView.findViewById(R.id.cashdesk_calc_add);

        if (this.shift == null){
            headline.setText(getResources().getString(R.string.ShiftIsClosed));
            subheadline.setText(getResources().getString(R.string.ShiftOpenedByEnterAmountInDrawer));
            this.cashdesk_calc_add.setText(getActivity().getResources().getString(R.string.OpenShift));
        }else{
            long time = shift.getStartTime();
            // Pattern gives day and month joined by a dot, then the year and 24-hour time after
            // spaces.
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM yyyy HH:mm");
            Date mdate = new Date(time);
            headline.setText(getResources().getString(R.string.ShiftIsOpened));
            subheadline.setText(getResources().getString(R.string.OpenedAt) + " " + timeFormat.format(mdate));
            this.cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
        }

        // Both payment helpers report back to this fragment; they are used only when a shift is
        // closed in InitCall.
        this.comgatePay = new ComgatePay(getActivity());
        this.comgatePay.setOnEventListner(this);

        this.gpTomPay = new GpTomPay(getActivity());
        this.gpTomPay.setOnEventListner(this);
        // The GP tom terminal is prepared only when it reports itself active; the close path
        // checks the same flag before calling closing().
        if(this.gpTomPay.isActive()){
            this.gpTomPay.prepare();
        }

        Button c0= (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        c0.setOnClickListener(calcHandler);

        Button c1= (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        c1.setOnClickListener(calcHandler);

        Button c2= (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        c2.setOnClickListener(calcHandler);

        Button c3= (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        c3.setOnClickListener(calcHandler);

        Button c4= (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        c4.setOnClickListener(calcHandler);

        Button c5= (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        c5.setOnClickListener(calcHandler);

        Button c6= (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        c6.setOnClickListener(calcHandler);

        Button c7= (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        c7.setOnClickListener(calcHandler);

        Button c8= (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        c8.setOnClickListener(calcHandler);

        Button c9= (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        c9.setOnClickListener(calcHandler);

        Button cp= (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        cp.setOnClickListener(calcHandler);

        Button imageButton3= (Button) rootView.findViewById(R.id.imageButton3);
        imageButton3.setOnClickListener(calcHandler);

        this.cashdesk_calc_add.setOnClickListener(calcHandler);

        // Overrides the label set above: the button stays disabled until SyncWithBackoffice runs,
        // so a shift cannot be toggled before the back-office check finishes.
        this.cashdesk_calc_add.setEnabled(false);
        this.cashdesk_calc_add.setText(R.string.CheckWithBackoffice);

        // A new task instance is started on each view creation, because an AsyncTask can only be
        // executed once.
        new checkStatusOfShift().execute();

        return rootView;
    }

    /**
     * Shared by all keypad buttons and the toggle button; each press vibrates for 50 ms, then the
     * view id selects the action.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Vibrator v1 = (Vibrator)MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);
            switch (v.getId()) {
                case R.id.imageButton3:
                    // Backspace: drops the last character, for example "12.5" becomes "12."; an
                    // empty buffer stays empty.
                    if (bufferPrice != "" && bufferPrice.length() > 0) {
                        bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                    } else {
                        bufferPrice = "";
                    }
                    reloadCashdeskCalc();
                    break;
                // Clears the whole amount after a beep.
                case R.id.cashdesk_amountclear:
                    ((MainBackofficeActivity)getActivity()).beep();
                    clear();
                    break;
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    reloadCashdeskCalc();
                    break;
                // The point is appended like a digit with no check, so the buffer can hold more
                // than one point.
                case R.id.cashdesk_calc_point:
                    addCashdeskCalcNumber(".");
                    reloadCashdeskCalc();
                    break;
                // The toggle button beeps, then opens or closes the shift using the current
                // buffer.
                case R.id.cashdesk_calc_add:
                    ((MainBackofficeActivity)getActivity()).beep();
                    shiftToggle();
                    break;
            }
        }

    };

    /**
     * Appends with no length or format check; validation happens only when shiftToggle parses the
     * buffer.
     */
    private void addCashdeskCalcNumber(String num){
        this.bufferPrice += num;
    }

    private void clear(){
        this.bufferPrice = "";
        reloadCashdeskCalc();
    }

    /**
     * Re-reads the amount view each time and appends base's currency symbol. An empty buffer is
     * shown as "0" followed by the symbol.
     */
    private void reloadCashdeskCalc() {

        TextView cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        if (this.bufferPrice.isEmpty()) {
            this.bufferPrice = "";
            cashdesk_calc_amount.setText("0 "+this.base.getBasedCurrency().getCurrency_symbol());
        } else {
            cashdesk_calc_amount.setText(bufferPrice + " "+this.base.getBasedCurrency().getCurrency_symbol());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item, so this screen shows no options of its own.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the request body from the typed amount, the logged employee's cloud id if someone is
     * logged in, and the current time. It then chooses open or close by querying the database
     * again.
     */
    private void shiftToggle() {
        pDialog.show(getContext().getResources().getString(R.string.PleaseWait));
        double finalAmount = 0;

        // An empty buffer or a string that is not a number, such as "" or "1.2.3", throws here and
        // leaves the amount at 0.
        try {
            finalAmount = Double.parseDouble(this.bufferPrice);
        }catch (NumberFormatException e){}

        JsonObject params = new JsonObject();
        params.addProperty("amount", finalAmount);

        if(((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null ) {
            params.addProperty("employee_id", ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getCloudId());
        }

        // One timestamp is used both for the "time" sent to the server and for the start or end
        // time saved locally, so the two match.
        long milis = System.currentTimeMillis();
        params.addProperty("time",this.base.getMysqlDateTime(milis));

        WelrarioAPI interfaceService = this.base.getInterfaceService();
        // Re-queried at press time rather than taken from the shift field. null means no open
        // shift, so a shiftOpen call is made; otherwise shiftClose is made for this row.
        final Shifts shifts = new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();

        if( shifts == null) {
            InitCall(interfaceService.shiftOpen(this.base.auth_token, this.base.device_id, params), finalAmount, shifts, milis);
        }else{
            InitCall(interfaceService.shiftClose(this.base.auth_token,this.base.device_id,params),finalAmount, shifts, milis);
        }
    }

    /**
     * shifts is null when opening and holds the open row when closing. finalAmount and milis are
     * the values already sent in the request, so the local row records the same data.
     */
    private void InitCall(Call<JsonObject> call, final double finalAmount, final Shifts shifts, final Long milis){
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject result = response.body();
                    Bundle args = new Bundle();

                    // err 0 means success. A null body, or a missing "err" or "id" key, throws a
                    // NullPointerException that the outer catch turns into an offline flag.
                    if (result.get("err").getAsInt() == 0) {
                        if (shifts == null) {
                            // A new local row takes the id returned by the server, then the
                            // activity receives it as the current shift and switches to the
                            // cashdesk view.
                            shift = new Shifts();
                            shift.setCloudId(result.get("id").getAsLong());
                            shift.setAmountOnOpen(finalAmount);
                            shift.setEmployee_open(((MainBackofficeActivity) getActivity()).getLoggedEmployee());
                            shift.setStartTime(milis);
                            shift.setLocal(true);
                            shift.save();
                            args.putLong("shift_id", shift.getCloudId());
                            ((MainBackofficeActivity) getActivity()).setCurrentShift(shift);
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());


                        } else {
                            // Closing updates the existing row in place with the closing employee,
                            // amount and end time, so it no longer matches the endTime=0 query.
                            shifts.setEmployee_close(((MainBackofficeActivity) getActivity()).getLoggedEmployee());
                            shifts.setAmountOnClose(finalAmount);
                            shifts.setEndTime(milis);
                            shifts.setLocal(true);
                            shifts.save();

                            try{
                                // The comgate closing step runs only when a used PaymentOptions
                                // row with cloudId 15 exists. Any exception is reported to Sentry
                                // so the shift close still finishes.
                                PaymentOptions option = new Select().from(PaymentOptions.class).where("used AND cloudId =?",15).executeSingle();
                                if(option != null){
                                    comgatePay.closing();
                                }
                            }catch (Exception e){
                                Sentry.captureException(e);
                            }

                            // The terminal closing step runs under the same isActive check used at
                            // creation.
                            if(gpTomPay.isActive()){
                                gpTomPay.closing();
                            }

                            args.putLong("shift_id", shifts.getCloudId());
                            ((MainBackofficeActivity) getActivity()).setCurrentShift(null);

                            ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.ShiftIsClosed));
                            // After a close, the sales screen replaces this fragment and receives
                            // the closed shift's cloud id as "shift_id".
                            Fragment fragment = new salesFragment();
                            fragment.setArguments(args);
                            FragmentTransaction tx = getFragmentManager().beginTransaction();
                            tx.replace(R.id.frame_container, fragment, "salesFragment");
                            tx.commit();

                        }
                    }else{
                        // The server refused the request: its "msg" text is shown, the back office
                        // is marked offline, and no local row is written.
                        Toast.makeText(getActivity(),result.get("msg").getAsString(),Toast.LENGTH_SHORT).show();
                        ((MyApplication)getActivity().getApplication()).setBackoffice_online(false);
                    }
                }catch(NullPointerException e) {
                    ((MyApplication)getActivity().getApplication()).setBackoffice_online(false);
                }
                // Reached after the success branch, the refusal branch and a caught
                // NullPointerException, so the dialog opened in shiftToggle is closed.
                pDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The request did not complete, so the back office is marked offline and the same
                // open or close happens locally, with the row flagged needSync.
                Bundle args = new Bundle();
                ((MyApplication)getActivity().getApplication()).setBackoffice_online(false);
                if (shifts == null) {

                    shift = new Shifts();
                    // The server gave no id, so the row keeps cloud id 0, and 0 is what is passed
                    // as "shift_id".
                    shift.setCloudId(0L);
                    shift.setAmountOnOpen(finalAmount);
                    shift.setEmployee_open(((MainBackofficeActivity) getActivity()).getLoggedEmployee());
                    shift.setStartTime(milis);
                    shift.setLocal(true);
                    shift.setNeedSync(true);
                    shift.save();
                    args.putLong("shift_id", shift.getCloudId());
                    ((MainBackofficeActivity) getActivity()).setCurrentShift(shift);
                    ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());

                } else {
                    // Unlike the success branch, setLocal is not called here; the row is saved
                    // with needSync set.
                    shifts.setEmployee_close(((MainBackofficeActivity) getActivity()).getLoggedEmployee());
                    shifts.setAmountOnClose(finalAmount);
                    shifts.setEndTime(milis);
                    shifts.setNeedSync(true);
                    shifts.save();

                    // The sales screen receives 0 because the closed shift has no server id.
                    args.putLong("shift_id", 0);
                    ((MainBackofficeActivity) getActivity()).setCurrentShift(null);

                    ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.ShiftIsClosed));
                    Fragment fragment = new salesFragment();
                    fragment.setArguments(args);
                    FragmentTransaction tx = getFragmentManager().beginTransaction();
                    tx.replace(R.id.frame_container, fragment, "salesFragment");
                    tx.commit();

                }

                pDialog.dismiss();
                // Cancels the failed call after the dialog is dismissed.
                call.cancel();

            }
        });
    }


    /**
     * Runs base's shift sync and order fetch off the main thread, while the dialog and a
     * notification show that a check is in progress.
     */
    class checkStatusOfShift extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            pDialog.show(getContext().getResources().getString(R.string.PleaseWait));
            ((MyApplication) getActivity().getApplicationContext()).showNotificationIcon(16, R.drawable.ic_cloud_queue_white_24dp, "Kontrola směny", "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Runs on the background thread; the return value is fixed at 0 and is not read by
            // onPostExecute.
            base.checkSyncShifts();
            base.getOrdersFromBo();
            return 0;
        }

        /**
         * Only removes the notification. The dialog is dismissed in SyncWithBackoffice, which also
         * re-enables the button.
         */
        @Override
        protected void onPostExecute(Integer imageOrders) {
            ((MyApplication) getActivity().getApplicationContext()).cancelNotificationIcon(16);
        }
    }

    /**
     * Counts three kinds of unfinished orders from the local database and shows them in a list or
     * in snackbars depending on the layout. It then re-enables the toggle button with the open or
     * close label. The status argument is not read.
     */
    @Override
    public void SyncWithBackoffice(boolean status) {
        ArrayList<LineModel> line = new ArrayList<>();

        // Orders with status 2.
        List<Orders> statusOrders2 = new Select().from(Orders.class).where("status = 2").execute();

        // Orders that still need sending to EET, have an empty fik, and have status 1 or 3.
        List<Orders> needSendToEet = new Select().from(Orders.class).where("need_send_to_eet AND fik=='' AND (status==1 OR status==3)").execute();

        // Orders flagged need_send_to_bo with any non-zero status.
        List<Orders> needSendToBo = new Select().from(Orders.class).where("(need_send_to_bo) AND status !=0").execute();

        // The is_phone resource is false on larger layouts, which get the warning panel and list;
        // phones get snackbars instead.
        if(!getResources().getBoolean(R.bool.is_phone)) {
            // The warning panel is only made visible here and is never hidden again in this
            // method.
            if (statusOrders2.size() > 0 || needSendToBo.size() > 0 || needSendToEet.size() > 0) {
                ((LinearLayout) rootView.findViewById(R.id.transactionsNotComplete)).setVisibility(View.VISIBLE);
            }

            // The order of these three rows must match the positions handled by the click listener
            // below.
            line.add(new LineModel(getActivity().getResources().getString(R.string.WarningShiftOrders), "" + statusOrders2.size()));
            line.add(new LineModel(getActivity().getResources().getString(R.string.WarningShiftEET), "" + needSendToEet.size()));
            line.add(new LineModel(getActivity().getResources().getString(R.string.WarningShiftBackoffice), "" + needSendToBo.size()));

            ListView main = (ListView) rootView.findViewById(R.id.infoOfShifts);
            ListViewAdapterLineModel transactions = new ListViewAdapterLineModel(getActivity(), R.layout.listview_doubleline, line);
            transactions.notifyDataSetChanged();
            main.setAdapter(transactions);


            // Position 0 (status-2 orders) opens the orders screen. Positions 1 and 2 (EET and
            // back-office counts) both open the restart item.
            main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    switch (position) {
                        case 0:
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS());
                            break;
                        case 1:
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_RESTART());
                            break;
                        case 2:
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_RESTART());
                            break;
                    }
                }
            });
            // The button is enabled once the check has finished, whatever the counts are.
            this.cashdesk_calc_add.setEnabled(true);
            if (this.shift == null) {
                this.cashdesk_calc_add.setText(getActivity().getResources().getString(R.string.OpenShift));
            } else {
                this.cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                if(statusOrders2.size() > 0 || needSendToEet.size() > 0 || needSendToBo.size() > 0){
                    this.cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                }
            }
        }else{
            //for phone
            if(this.shift != null) {
                // On phones, warnings appear only while a shift is open, with one snackbar for
                // each non-zero count.
                if (statusOrders2.size() > 0) {
                    ((MainBackofficeActivity) getActivity()).showSnackBar(getActivity().getResources().getString(R.string.WarningShiftOrders) + " " + statusOrders2.size());
                }
                if (needSendToEet.size() > 0) {
                    ((MainBackofficeActivity) getActivity()).showSnackBar(getActivity().getResources().getString(R.string.WarningShiftEET) + " " + needSendToEet.size());
                }
                if (needSendToBo.size() > 0) {
                    ((MainBackofficeActivity) getActivity()).showSnackBar(getActivity().getResources().getString(R.string.WarningShiftBackoffice) + " " + needSendToBo.size());
                }
            }

            if (this.shift == null) {
                this.cashdesk_calc_add.setText(getActivity().getResources().getString(R.string.OpenShift));
            } else {
                this.cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                if(statusOrders2.size() > 0 || needSendToEet.size() > 0 || needSendToBo.size() > 0){
                    this.cashdesk_calc_add.setText(getResources().getString(R.string.CloseShift));
                }
            }
            // On phones the button is enabled after its label is set, so the user can act on the
            // warnings.
            this.cashdesk_calc_add.setEnabled(true);


        }
        // Closes the dialog shown in checkStatusOfShift.onPreExecute.
        pDialog.dismiss();
    }
    /**
     * The interface callbacks from here on are required by the implemented listeners and do
     * nothing in this fragment.
     */
    @Override
    public void FinishTransaction(Object transaction) {
    }

    @Override
    public void FinishOrder(Object order) {

    }

    @Override
    public void UpdateOrder(Orders order) {
    }

    @Override
    public void UpdateCustomer(Customers customer) {}

    @Override
    public void TransactionNotSend(Object order, String text) {
    }

    @Override
    public void SendMessage(String tag) {
    }

    @Override
    public void CancalInvoice(boolean status) {
    }

    @Override
    public void OrderPrinted(Orders order,int printer_id, String message) {
    }

    /**
     * Payment results from the comgate and GP tom helpers are ignored here; this fragment only
     * triggers their closing steps.
     */
    @Override
    public void PaymentSuccess(JsonObject result, PaymentsInOrders order) {

    }

    @Override
    public void PaymentSuccess(PaymentsInOrders order) {

    }

    @Override
    public void paymentMessage(String message) {

    }
    @Override
    public void FinishEET(Orders order) {}

    @Override
    public void PaymentInProcess(boolean active) {}

    /**
     * A payment failure needs no handling, because no payment is started from this screen.
     */
    @Override
    public void PaymentFailure(String order, PaymentsInOrders po) {}

    /**
     * Empty methods with no override annotation; the code shown here never calls them.
     */
    public void ReorderItem() {}
    public void BarcodeCheck(String code){}
}
