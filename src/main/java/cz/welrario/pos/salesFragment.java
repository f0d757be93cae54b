/*
 * Builds a sales report for a time range or a shift and shows it as a set of list cards. When the
 * back office is reachable, GetReport sends the range and optional shift id through getReport, and
 * its Retrofit callback refills the shared static lists and totals and binds an adapter to each
 * card. Otherwise offlineData computes a smaller report from the local Orders, PaymentOptions and
 * Taxes tables. The menu lets the user change the range, switch shift, reload or print, and
 * print() writes whatever totals and lists were loaded last.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.epson.eposprint.EposException;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.ListViewAdapterSales;
import cz.welrario.pos.adapter.ListViewAdapterSalesTaxes;
import cz.welrario.pos.adapter.RevenuesTaxesListAdapter;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Report;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TaxReport;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.translate.Localization;

import io.sentry.core.Sentry;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own listener for the range date picker and the range time picker, so the picked
 * values land in onDateSet and onTimeSet, which move the range and start a new load.
 */
public class salesFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private static final String SETTINGS = null;
    public static Context context;
    /**
     * Epoch-millisecond bounds of the report. onCreateView sets them to today or to the current
     * shift, the pickers and shift choice change them, GetReport sends them to the server, and
     * offlineData and print() read them. For a shift, dateSqlEnd holds the shift end time, and
     * print() shows the "ongoing" label unless it is above 0.
     */
    public long dateSqlStart, dateSqlEnd;
    /**
     * Static, so it holds the view of the fragment instance created last; both data paths and
     * GetReport look up every card and list through it.
     */
    static View rootView;


    static ListView revenuesTaxesListview, revenuesPaymentsListview;
    static RevenuesTaxesListAdapter revenuesTaxesListAdapter;
    static ListViewAdapterSales revenuesPaymentsListAdapter;
    /**
     * Summary rows (transactions, tax, sales, returns and so on). Like the other static lists, it
     * is shared by all instances and is cleared and rebuilt only by offlineData or a successful
     * server response.
     */
    static ArrayList<Report> report = new ArrayList();
    /**
     * One row per payment option, followed by an extra gratuity row for any option whose
     * tip_collected is above 0. print() prints it.
     */
    static ArrayList<Report> payments = new ArrayList();
    /**
     * The first entry is a header row holding the column titles, so after any load the list has at
     * least one element and print() prints the titles as its first four-column line.
     */
    static ArrayList<TaxReport> taxes = new ArrayList();

    /**
     * Per-item, per-category, per-supplier, printer, shift and pay-in/pay-out rows come only from
     * the server response. offlineData does not touch them, so after an offline load they still
     * hold the last server data.
     */
    static ArrayList<Report> items = new ArrayList();
    static ArrayList<Report> deprecated = new ArrayList();
    static ArrayList<Report> categories = new ArrayList();
    static ArrayList<Report> suppliers = new ArrayList();
    static ArrayList<Report> shift = new ArrayList();
    static ArrayList<Report> printers = new ArrayList();
    static ArrayList<Report> payinspayouts = new ArrayList();
    static ArrayList<Orders> ordersData = new ArrayList<>();
    public String date = null;
    boolean scaleIsConnected = false;
    JSONParser jParser = new JSONParser();
    SharedPreferences preferences;
    String printer_connectivity = null, printer_model = null;
    int printer_devtype = 0;
    /**
     * Calendars that the pickers are seeded from and write into. onCreateView sets them to the
     * start and end of today, and each picker changes only its own fields, so date and time picks
     * combine.
     */
    Calendar rangeStart = Calendar.getInstance();
    Calendar rangeEnd = Calendar.getInstance();
    /**
     * Set only when the shifts module is active and a shift was found or picked. It decides which
     * menu is shown, adds shiftId to the request and supplies the opening amount that cash tenders
     * start from.
     */
    Shifts currentShift = null;
    private LineChart chart;
    private Base base;
    private boolean isDestroyed = false;
    /**
     * Written by the Retrofit callback and onDestroyView on the main thread and read by the
     * waiting loop in GetReport on a background thread, which is why it is volatile.
     */
    private volatile boolean working = true;
    /**
     * Report totals. A server response sets every one of them, while offlineData recomputes only
     * total_collected and tax_total. print() prints them as they stand.
     */
    private double total_collected = 0, total_eet_net_sales = 0, total_net_sales = 0, returns = 0, tax_total = 0, cash_tenders = 0;
    private int transactions = 0;

    /**
     * Kept so the shift-selection callback can retitle the report item after the menu has been
     * built.
     */
    private Menu menu = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.sales_fragment, container, false);

        // Base supplies money formatting, module flags, the API service and the auth token and
        // device id used throughout the fragment.
        base = new Base(getActivity(), "SalesFragment");
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        SharedPreferences settings = getActivity().getSharedPreferences(SETTINGS, 0);

        printer_connectivity = settings.getString("printer_address", null);
        printer_model = settings.getString("printer_model", null);
        printer_devtype = settings.getInt("printer_devtype", 0);

        // Keeps the soft keyboard hidden while the report is on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Both bounds start at the current moment and are widened to whole-day limits a few lines
        // below.
        dateSqlStart = System.currentTimeMillis();
        dateSqlEnd = System.currentTimeMillis();

        // Takes today's date and moves rangeStart to midnight, so a screen opened at 14:30 reports
        // from 00:00:00 of the same day.
        Timestamp s = new Timestamp(dateSqlStart);
        rangeStart.setTime(s);
        rangeStart.set(Calendar.HOUR_OF_DAY, 0);
        rangeStart.set(Calendar.MINUTE, 0);
        rangeStart.set(Calendar.SECOND, 0);
        rangeStart.set(Calendar.MILLISECOND, 0);

        // rangeEnd goes to 23:59:59 on the same day, so the default range covers the whole current
        // day.
        rangeEnd.setTime(s);
        rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
        rangeEnd.set(Calendar.MINUTE, 59);
        rangeEnd.set(Calendar.SECOND, 59);
        rangeEnd.set(Calendar.MILLISECOND, 59);

        dateSqlStart = rangeStart.getTimeInMillis();
        dateSqlEnd = rangeEnd.getTimeInMillis();

        // With the shifts module on, the fragment needs arguments: a non-zero shift_id selects
        // that shift by cloudId, and zero selects the local shift with the latest start time.
        if (base.isActiveShiftModule()) {
            Bundle b = getArguments();

            if (b.getLong("shift_id") != 0) {
                currentShift = new Select().from(Shifts.class).where("cloudId=?", b.getLong("shift_id")).executeSingle();
            } else {
                currentShift = new Select().from(Shifts.class).where("local = 1").orderBy("startTime DESC").executeSingle();
            }

            // A shift's own bounds replace the day range. An open shift can bring an end time of
            // 0, which offlineData and print() handle.
            if (currentShift != null) {
                dateSqlStart = currentShift.getStartTime();
                dateSqlEnd = currentShift.getEndTime();
            }
        }

        // The application-wide online flag decides the source. getReport's failure paths clear
        // that flag, so a screen opened after a failed call goes straight to local data.
        if (((MyApplication) getActivity().getApplicationContext()).isBackoffice_online(getActivity(), getActivity().getResources().getString(R.string.ReportCannotDownloadFromBo))) {
            new GetReport().execute();
        } else {
            offlineData();
        }

        return rootView;

    }

    /**
     * Local fallback report. It sums status 1 and status 3 orders in the shift or range into tax
     * and sales totals, breaks status 1 orders down by used payment option and by used tax, and
     * binds the summary, payments, taxes and pay-in/pay-out lists.
     */
    private void offlineData() {
        //clean old data
        report.clear();
        payments.clear();
        salesFragment.taxes.clear();
        ordersData.clear();

        // A shift that is still open (end 0) runs until now.
        long end = dateSqlEnd > 0 ? dateSqlEnd : System.currentTimeMillis();
        List<Orders> ordersListStatus1 = new ArrayList<>();
        List<Orders> ordersListStatus3 = new ArrayList<>();

        // Shift orders are matched by the shift's local id. Unlike the range query below, this
        // lookup ignores the time bounds entirely.
        if (base.isActiveShiftModule() && currentShift != null) {
            // Without a shift found in onCreateView the day range below is used.
            ordersListStatus1 = new Select().from(Orders.class).where("status=1 AND shift = '" + currentShift.getId() + "'").execute();
            ordersListStatus3 = new Select().from(Orders.class).where("status=3 AND shift = '" + currentShift.getId() + "'").execute();
        } else {
            // Both bounds are inclusive. For example, an order last changed exactly at
            // rangeStart's midnight is counted.
            ordersListStatus1 = new Select().from(Orders.class).where("status=1 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + dateSqlEnd + "'").orderBy("date_of_last_changed DESC").execute();
            ordersListStatus3 = new Select().from(Orders.class).where("status=3 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + dateSqlEnd + "'").orderBy("date_of_last_changed DESC").execute();
        }

        // Reset before summing so repeated loads don't add onto the previous totals.
        total_collected = 0;
        tax_total = 0;
        // Only status 1 orders count as transactions, while the sums below also include status 3
        // orders.
        transactions = ordersListStatus1.size();

        for (Orders item : ordersListStatus1) {
            tax_total += item.getTaxTotal();
            total_collected += item.getCostTotal();
        }

        for (Orders item : ordersListStatus3) {
            tax_total += item.getTaxTotal();
            total_collected += item.getCostTotal();
        }

        // Offline mode produces only two summary rows, tax total and total sales, compared with
        // the six that a server response builds.
        Report tax_total_r = new Report(getActivity().getResources().getString(R.string.TaxTotal), base.showMoneyNice(tax_total), "");
        report.add(tax_total_r);

        Report revene = new Report(getResources().getString(R.string.TotalSales), base.showMoneyNice(total_collected), "");
        report.add(revene);

        ((TextView) rootView.findViewById(R.id.net_sales)).setText(String.valueOf(total_collected));
        ((TextView) rootView.findViewById(R.id.transactions)).setText(String.valueOf(transactions));

        // Every option marked used gets a row, even when no order matched and the amount shown is
        // zero.
        List<PaymentOptions> paymentOptions = new Select().from(PaymentOptions.class).where("used").execute();

        for (PaymentOptions item : paymentOptions) {
            double collected = 0;
            // Orders are matched to the payment option by its id.
            List<Orders> ordersList = new Select().from(Orders.class).where("payment_option=?", item.getId()).where("status=1 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + end + "'").orderBy("date_of_last_changed DESC").execute();
            // Unlike the totals above, this breakdown covers only status 1 orders in the time
            // range (up to now for an open shift) and does not filter by shift.
            for (Orders temp_item : ordersList) {
                collected += temp_item.getCostTotal();
            }
            Report payment = new Report(item.getName(), base.showMoneyNice(collected), "");

            payments.add(payment);
        }

        // Tax rates marked used. Each gets one row after the header row added just below.
        List<Taxes> tax_list = new Select().from(Taxes.class).where("used").execute();

        TaxReport report1 = new TaxReport(getResources().getString(R.string.TaxRate), getResources().getString(R.string.TaxBase), getResources().getString(R.string.Tax), getResources().getString(R.string.TaxSale));
        taxes.add(report1);

        // Each tax rate runs the status 1 order query again and asks every order for its gross and
        // base amounts at that rate.
        for (Taxes t : tax_list) {
            double collected = 0;
            double tax = 0;
            double base = 0;

            for (Orders item : new Select().from(Orders.class).where("status=1 AND date_of_last_changed>='" + dateSqlStart + "' AND date_of_last_changed<='" + end + "'").orderBy("date_of_last_changed DESC").<Orders>execute()) {
                collected += item.getCostTotalByTax(t);
                // Tax is gross minus base. An order with 121.00 gross and 100.00 base at a rate
                // adds 21.00 to tax and 100.00 to base.
                tax += (item.getCostTotalByTax(t) - item.getZakladTotalByTax(t));
                base += (item.getZakladTotalByTax(t));
            }

            // The local variable base shadows the Base field here, hence this.base for formatting.
            TaxReport taxReport = new TaxReport(t.getName(), this.base.showMoneyNice(base), this.base.showMoneyNice(tax), this.base.showMoneyNice(collected));
            taxes.add(taxReport);

        }

        // Adapters are rebuilt on every load rather than updated. The pay-in/pay-out card is bound
        // to whatever that static list still holds, since this method doesn't refill it.
        ListView lvSales = (ListView) rootView.findViewById(R.id.listViewReport);
        ListViewAdapterSales Sales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, report);

        Sales.notifyDataSetChanged();
        lvSales.setAdapter(Sales);


        ListView lvPayments = (ListView) rootView.findViewById(R.id.listviewPayments);
        ListViewAdapterSales Payments = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, payments);
        Payments.notifyDataSetChanged();
        lvPayments.setAdapter(Payments);

        ListView lvtaxes = (ListView) rootView.findViewById(R.id.listviewTaxes);
        ListViewAdapterSalesTaxes Taxes = new ListViewAdapterSalesTaxes(getActivity(), R.layout.listview_card_sales_tax, taxes);
        Taxes.notifyDataSetChanged();
        lvtaxes.setAdapter(Taxes);

        ListView lvPayinsPayouts = (ListView) rootView.findViewById(R.id.listviewPayInsPayOuts);
        ListViewAdapterSales PayinsPayouts = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, payinspayouts);
        PayinsPayouts.notifyDataSetChanged();
        lvPayinsPayouts.setAdapter(PayinsPayouts);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the shift and non-shift menus never stack when the menu is rebuilt.
        menu.clear();

        // With no shift the day-sale menu is used; with a shift, the report item shows the shift's
        // start and end instead.
        if (currentShift == null) {
            inflater.inflate(R.menu.menu_day_sale, menu);
        } else {
            inflater.inflate(R.menu.menu_day_sale_shift, menu);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy, HH:mm");
            String currentDateTimeString = sdf.format(new Date(currentShift.getStartTime()));
            // The ongoing label stays unless the shift has an end time above 0, in which case the
            // title becomes "start - end" in the dd.MM yyyy, HH:mm pattern.
            menu.findItem(R.id.report).setTitle(R.string.Ongoing);

            if (currentShift.getEndTime() > 0) {
                String end = sdf.format(new Date(currentShift.getEndTime()));
                menu.findItem(R.id.report).setTitle(currentDateTimeString + " - " + end);
            }
        }

        // Saved for the shift dialog's callback, which has to retitle the same item later.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the date range, time range, print and sync items; the report item lets the user
     * pick one of the last local shifts and reloads the report for it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.daterange:
                // Seeded with rangeStart's date. The range dialog returns both the start and end
                // dates to onDateSet.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, rangeStart.get(Calendar.YEAR), rangeStart.get(Calendar.MONTH), rangeStart.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");

                return true;
            case R.id.timerange:
                // 24-hour picker seeded from rangeStart's time. Both times come back in onTimeSet.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, rangeStart.get(Calendar.HOUR_OF_DAY), rangeStart.get(Calendar.MINUTE), true);
                timePickerDialog.show(getActivity().getFragmentManager(), "Timepickerdialog");

                return true;
            case R.id.print:
                print();

                return true;
            case R.id.sync:
                // Reloads the current range and shift from the server, whether or not the app is
                // marked online.
                new GetReport().execute();

                return true;
            case R.id.report:
                // Two parallel lists: labels.get(i) describes shifts.get(i), so the dialog's
                // selection index maps straight back to a shift.
                final ArrayList<Shifts> shifts = new ArrayList<Shifts>();
                final ArrayList<String> labels = new ArrayList<String>();

                // Offers at most the three most recently created local shifts (highest id first),
                // each labelled by its range or, when still open, as ongoing.
                for (Shifts s : new Select().from(Shifts.class).orderBy("id DESC").limit(3).where("local = 1").<Shifts>execute()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy, HH:mm");
                    String currentDateTimeString = sdf.format(new Date(s.getStartTime()));

                    if (s.getEndTime() > 0) {
                        String end = sdf.format(new Date(s.getEndTime()));
                        labels.add(currentDateTimeString + " - " + end);
                    } else {
                        labels.add(getActivity().getResources().getString(R.string.Ongoing));
                    }

                    shifts.add(s);
                }

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.Shifts)
                        .items(labels)
                        .canceledOnTouchOutside(true)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                Shifts s = shifts.get(which);

                                // The shift is read again by its cloudId, so currentShift becomes
                                // the first stored row with that cloud id.
                                currentShift = new Select().from(Shifts.class).where("cloudId=?", s.getCloudId()).executeSingle();

                                new GetReport().execute();

                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy, HH:mm");
                                String currentDateTimeString = sdf.format(new Date(currentShift.getStartTime()));
                                // Same titling rule as onCreateOptionsMenu: the ongoing label,
                                // replaced by "start - end" once the shift has ended.
                                menu.findItem(R.id.report).setTitle(R.string.Ongoing);

                                if (currentShift.getEndTime() > 0) {
                                    String end = sdf.format(new Date(currentShift.getEndTime()));
                                    menu.findItem(R.id.report).setTitle(currentDateTimeString + " - " + end);
                                }

                                // The shift's bounds become the report range, so print() and any
                                // later date or time pick start from them.
                                dateSqlStart = currentShift.getStartTime();
                                dateSqlEnd = currentShift.getEndTime();
                            }
                        })
                        .show();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prints the last loaded report on the invoice printer: a store header, the range, the seven
     * totals, then payments and each non-empty section. Print exceptions are sent to Sentry and
     * shown as a toast.
     */
    public void print() {

        // The localization object is handed to addStoreHeader for the receipt header.
        Localization lt = new Localization(getActivity(), base.getLanguageCode());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The ticket header settings are copied from the default preferences into static Base
        // fields on every print, so setting changes apply to the next receipt.
        Base.cPref_ticket_street = preferences.getString("pref_ticket_street", null);
        Base.cPref_ticket_name = preferences.getString("pref_ticket_name", null);
        Base.cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
        Base.cPref_ticket_city = preferences.getString("pref_ticket_city", null);
        Base.cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", null);
        Base.cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
        Base.cPref_ticket_email = preferences.getString("pref_ticket_email", "");
        Base.cPref_ticket_website = preferences.getString("pref_ticket_website", "");
        Base.cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
        Base.cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
        Base.cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");

        Base.cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
        Base.cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
        Base.cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
        Base.cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
        Base.cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);

        // The host activity must be MainBackofficeActivity; any other host fails this cast.
        MainBackofficeActivity fActivity = (MainBackofficeActivity) getActivity();
        PrintersHelper mPrinterHelper = fActivity.getPrinterForInvoice();

        // The end label stays "ongoing" unless dateSqlEnd is above 0, as for an open shift whose
        // end is 0.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy, HH:mm");
        String dateFrom = sdf.format(new Date(dateSqlStart));
        String dateTo = getActivity().getResources().getString(R.string.Ongoing);

        if (dateSqlEnd > 0) {
            dateTo = sdf.format(new Date(dateSqlEnd));
        }

        // With no printer configured, the user only gets a toast and nothing is sent.
        if (mPrinterHelper == null) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.PrinterIsNotSet), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Starts the print job. Everything added until print(null) at the end belongs to one
            // receipt.
            mPrinterHelper.startPrintPrinter();

            mPrinterHelper.setCenterAlign();
            mPrinterHelper.addStoreHeader(lt);
            mPrinterHelper.addLineDash();
            mPrinterHelper.addText("\n" + getResources().getString(R.string.Report) + ": " + dateFrom + " - " + dateTo + "\n");
            mPrinterHelper.addLineDash();

            mPrinterHelper.setLeftAlign();
            // These lines print the fields exactly as the last load left them. After an offline
            // load, net sales, returns, EET sales and cash tenders still hold earlier server
            // values or zero.
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.TotalNetSales), base.showMoneyNice(total_net_sales));
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.NumberTransactions), String.valueOf(transactions));
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.TaxTotal), base.showMoneyNice(tax_total));
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.TotalSales), base.showMoneyNice(total_collected));
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.Returns), base.showMoneyNice(returns));
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.TotalEETSales), base.showMoneyNice(total_eet_net_sales));
            mPrinterHelper.addDoubleRowText(getActivity().getResources().getString(R.string.CashTenders), base.showMoneyNice(cash_tenders));

            // The printer section is added only when the server returned printer rows; it ends
            // with a dash that the payments section below follows with one of its own.
            if (printers.size() > 0) {
                mPrinterHelper.addLineDash();
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerPrinters) + "\n");

                for (int i = 0; i < printers.size(); i++) {
                    mPrinterHelper.addDoubleRowText(printers.get(i).getName(), printers.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            mPrinterHelper.addLineDash();
            mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerPayments) + "\n");

            // Payments are printed even when the list is empty, giving just the heading between
            // two dashes.
            for (int i = 0; i < payments.size(); i++) {
                mPrinterHelper.addDoubleRowText(payments.get(i).getName(), payments.get(i).getCollected());
            }

            mPrinterHelper.addLineDash();

            // Always true after a load because of the header row, so the tax table prints whenever
            // any report was loaded.
            if (taxes.size() > 0) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerTaxes) + "\n");

                for (int i = 0; i < taxes.size(); i++) {
                    mPrinterHelper.addFourthRowText(taxes.get(i).getName(), taxes.get(i).getBase(), taxes.get(i).getTax(), taxes.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            // Pay-ins and pay-outs print only when the module is active, matching the card's
            // on-screen visibility.
            if (payinspayouts.size() > 0 && base.isActivePayinsPayoutModule()) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerPayInPayOut) + "\n");

                for (int i = 0; i < payinspayouts.size(); i++) {
                    mPrinterHelper.addDoubleRowText(payinspayouts.get(i).getName(), payinspayouts.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            // Each per-item line puts the second line before the name, so an item sold 3 times
            // prints as "3x" followed by its name and total.
            if (base.getReportByItems() && items.size() > 0) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerItems) + "\n");

                for (int i = 0; i < items.size(); i++) {
                    mPrinterHelper.addDoubleRowText(items.get(i).getSecondLine() + " " + items.get(i).getName(), items.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            // The deprecated, category and supplier sections follow the same pattern, each gated
            // by its own report setting in Base.
            if (base.getReportByDeprecated() && deprecated.size() > 0) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerDeprecated) + "\n");

                for (int i = 0; i < deprecated.size(); i++) {
                    mPrinterHelper.addDoubleRowText(deprecated.get(i).getSecondLine() + " " + deprecated.get(i).getName(), deprecated.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            if (base.getReportByCategories() && categories.size() > 0) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerCategories) + "\n");

                for (int i = 0; i < categories.size(); i++) {
                    mPrinterHelper.addDoubleRowText(categories.get(i).getSecondLine() + " " + categories.get(i).getName(), categories.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            if (base.getReportBySuppliers() && suppliers.size() > 0) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.PerSuppliers) + "\n");

                for (int i = 0; i < suppliers.size(); i++) {
                    mPrinterHelper.addDoubleRowText(suppliers.get(i).getSecondLine() + " " + suppliers.get(i).getName(), suppliers.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            // Present only when the server sent shift details; it lists expected cash, opening
            // data and either the closing figures or the in-progress placeholders.
            if (shift.size() > 0) {
                mPrinterHelper.addText(getActivity().getResources().getString(R.string.Shift) + "\n");

                for (int i = 0; i < shift.size(); i++) {
                    mPrinterHelper.addDoubleRowText(shift.get(i).getName(), shift.get(i).getCollected());
                }

                mPrinterHelper.addLineDash();
            }

            mPrinterHelper.setCenterAlign();
            // The footer prints the time of printing, not the end of the report range.
            sdf = new SimpleDateFormat("dd.MM yyyy, HH:mm");
            String printedAt = sdf.format(new Date());
            mPrinterHelper.addText("\n" + getActivity().getResources().getString(R.string.printedAt) + ": " + printedAt + "\n");
            // The paper is fed and cut before print(null) sends the buffered job.
            mPrinterHelper.endPaper();
            mPrinterHelper.cutPaper();
            mPrinterHelper.print(null);
        } catch (EposException e) {
            Sentry.captureException(e);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Sentry.captureException(e);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (PrinterHelperException e) {
            Sentry.captureException(e);
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set after the superclass call.
        isDestroyed = true;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day, int year2, int month2, int day2) {
        rangeStart.set(Calendar.YEAR, year);
        rangeStart.set(Calendar.MONTH, month);
        rangeStart.set(Calendar.DAY_OF_MONTH, day);

        rangeEnd.set(Calendar.YEAR, year2);
        rangeEnd.set(Calendar.MONTH, month2);
        rangeEnd.set(Calendar.DAY_OF_MONTH, day2);

        // Both bounds are recomputed from the calendars before GetReport reads them.
        dateSqlStart = rangeStart.getTimeInMillis();
        dateSqlEnd = rangeEnd.getTimeInMillis();

        new GetReport().execute();
    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int hourOfDay2, int minute2) {
        rangeStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
        rangeStart.set(Calendar.MINUTE, minute);
        rangeStart.set(Calendar.MILLISECOND, 0);

        rangeEnd.set(Calendar.HOUR_OF_DAY, hourOfDay2);
        rangeEnd.set(Calendar.MINUTE, minute2);
        rangeEnd.set(Calendar.MILLISECOND, 0);

        // The new bounds are stored before the reload starts, so GetReport sends the picked times.
        dateSqlStart = rangeStart.getTimeInMillis();
        dateSqlEnd = rangeEnd.getTimeInMillis();

        new GetReport().execute();
    }

    /**
     * Sends the request asynchronously. Retrofit on Android runs the callbacks on the main thread,
     * which lets them change views directly while GetReport's background thread waits on the
     * working flag.
     */
    private void getReport(JsonObject aReportData) {
        base
                .getInterfaceService()
                .getReport(base.auth_token, base.device_id, aReportData)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The body can be null, for example on an error status; that null reaches
                        // the NullPointerException handler below.
                        JsonObject jsonOBJ = response.body();

                        try {
                            // A zero err code is the only case in which the lists are cleared and
                            // refilled.
                            if (jsonOBJ.get("err").getAsInt() == 0) {
                                // Every list is cleared before anything is added, so a failure
                                // partway through leaves a partly filled report rather than mixed
                                // old and new rows.
                                report.clear();
                                payments.clear();
                                salesFragment.taxes.clear();
                                payinspayouts.clear();

                                printers.clear();
                                items.clear();
                                deprecated.clear();
                                categories.clear();
                                suppliers.clear();
                                shift.clear();

                                JsonObject data = jsonOBJ.get("data").getAsJsonObject();

                                // The summary totals come straight from the response's data
                                // object, and each field must be present and numeric.
                                total_collected = data.getAsJsonObject().get("total_collected").getAsDouble();
                                returns = data.getAsJsonObject().get("total_returns").getAsDouble();
                                tax_total = data.getAsJsonObject().get("total_tax").getAsDouble();
                                transactions = data.getAsJsonObject().get("number_of_transactions").getAsInt();
                                total_net_sales = data.getAsJsonObject().get("total_net_sales").getAsDouble();
                                total_eet_net_sales = data.getAsJsonObject().get("total_eet_net_sales").getAsDouble();

                                // Cash tenders are rebuilt from zero. They start from the shift's
                                // opening amount, then pay-in/pay-out entries adjust them and cash
                                // payment options add their collected amounts.
                                cash_tenders = 0;

                                if (currentShift != null) {
                                    cash_tenders += currentShift.getAmountOnOpen();
                                }

                                JsonArray payinpayout_array = jsonOBJ.get("payinpayout").getAsJsonArray();
                                for (int i = 0; i < payinpayout_array.size(); i++) {
                                    JsonElement element = payinpayout_array.get(i);

                                    Report payinpayout = new Report(element.getAsJsonObject().get("name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("collected").getAsDouble()), "");
                                    payinspayouts.add(payinpayout);

                                    // Entry id 3 adds its amount and ids 1, 2, 4 and 5 subtract
                                    // it; any other id only gets a row. With an opening amount of
                                    // 1000, an id 3 entry of 200 and an id 1 entry of 50 give 1150
                                    // before any payments.
                                    switch (element.getAsJsonObject().get("id").getAsInt()) {
                                        case 1:
                                            cash_tenders -= element.getAsJsonObject().get("collected").getAsDouble();

                                            break;
                                        case 2:
                                            cash_tenders -= element.getAsJsonObject().get("collected").getAsDouble();
                                            break;
                                        case 3:
                                            cash_tenders += element.getAsJsonObject().get("collected").getAsDouble();

                                            break;
                                        case 4:
                                            cash_tenders -= element.getAsJsonObject().get("collected").getAsDouble();

                                            break;
                                        case 5:
                                            cash_tenders -= element.getAsJsonObject().get("collected").getAsDouble();

                                            break;
                                    }
                                }

                                // Summary rows appear in this order: transactions, tax, sales,
                                // returns and EET sales. Cash tenders are appended only after the
                                // payments loop, so that they include cash payments.
                                Report transactions_r = new Report(getResources().getString(R.string.TotalTransactions), String.valueOf(transactions), "");
                                report.add(transactions_r);

                                Report tax_total_r = new Report(getResources().getString(R.string.TaxTotal), base.showMoneyNice(tax_total), "");
                                report.add(tax_total_r);

                                Report revene = new Report(getResources().getString(R.string.TotalSales), base.showMoneyNice(total_collected), "");
                                report.add(revene);

                                Report returns_r = new Report(getResources().getString(R.string.Returns), base.showMoneyNice(returns), "");
                                report.add(returns_r);

                                Report eet_report = new Report(getResources().getString(R.string.TotalEETSales), base.showMoneyNice(total_eet_net_sales), "");
                                report.add(eet_report);

                                ((TextView) rootView.findViewById(R.id.net_sales)).setText(base.showMoneyNice(total_net_sales));
                                ((TextView) rootView.findViewById(R.id.transactions)).setText(String.valueOf(transactions));

                                JsonArray payments_array = jsonOBJ.getAsJsonObject().get("payments").getAsJsonArray();
                                for (int i = 0; i < payments_array.size(); i++) {
                                    JsonElement element = payments_array.get(i);

                                    Report payment = new Report(element.getAsJsonObject().get("name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("collected").getAsDouble()), "");
                                    payments.add(payment);

                                    // A tip shows as a separate row, the option's name plus the
                                    // gratuity label, placed right after that option's row.
                                    if (element.getAsJsonObject().get("tip_collected").getAsDouble() > 0) {
                                        Report tip = new Report(element.getAsJsonObject().get("name").getAsString() + " (" + getResources().getString(R.string.Gratuity) + ")", base.showMoneyNice(element.getAsJsonObject().get("tip_collected").getAsDouble()), "");
                                        payments.add(tip);
                                    }

                                    // Options flagged with cash_tenders 1 add their collected
                                    // amount. Continuing the example above, 3000 in cash payments
                                    // raises cash tenders from 1150 to 4150.
                                    if (element.getAsJsonObject().get("cash_tenders").getAsInt() == 1) {
                                        cash_tenders += element.getAsJsonObject().get("collected").getAsDouble();
                                    }
                                }

                                Report cash_tenders_r = new Report(getResources().getString(R.string.CashTenders), base.showMoneyNice(cash_tenders), "");
                                report.add(cash_tenders_r);

                                JsonArray taxes_array = jsonOBJ.getAsJsonObject().get("taxes").getAsJsonArray();

                                // Header row first, matching the layout offlineData builds, so the
                                // taxes adapter and print() see the same structure from either
                                // source.
                                TaxReport t = new TaxReport(getResources().getString(R.string.TaxRate), getResources().getString(R.string.TaxBase), getResources().getString(R.string.Tax), getResources().getString(R.string.TaxSale));
                                taxes.add(t);

                                for (int i = 0; i < taxes_array.size(); i++) {
                                    JsonElement element = taxes_array.get(i);

                                    TaxReport tax = new TaxReport(element.getAsJsonObject().get("name").getAsString(),
                                            base.showMoneyNice(element.getAsJsonObject().get("base").getAsDouble()),
                                            base.showMoneyNice(element.getAsJsonObject().get("tax").getAsDouble()),
                                            base.showMoneyNice(element.getAsJsonObject().get("collected").getAsDouble()));
                                    taxes.add(tax);
                                }

                                JsonArray printers_array = jsonOBJ.get("printers").getAsJsonArray();

                                for (int i = 0; i < printers_array.size(); i++) {
                                    JsonElement element = printers_array.get(i);

                                    Report printer = new Report(element.getAsJsonObject().get("name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("collected").getAsDouble()), "");
                                    salesFragment.printers.add(printer);
                                }

                                JsonArray items_array = jsonOBJ.get("items").getAsJsonArray();
                                for (int i = 0; i < items_array.size(); i++) {
                                    JsonElement element = items_array.get(i);

                                    // The third Report argument is the quantity plus "x". The
                                    // second-line adapters show it, and print() puts it before the
                                    // name.
                                    Report item = new Report(element.getAsJsonObject().get("name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("total").getAsDouble()), element.getAsJsonObject().get("amount").getAsString() + "x");
                                    salesFragment.items.add(item);
                                }

                                JsonArray deprecated_array = jsonOBJ.get("deprecated").getAsJsonArray();
                                for (int i = 0; i < deprecated_array.size(); i++) {
                                    JsonElement element = deprecated_array.get(i);

                                    // A deprecated row whose field is JSON null makes Gson's
                                    // getAsString or getAsDouble throw
                                    // UnsupportedOperationException. Catching it here skips only
                                    // that row and keeps the rest.
                                    try {
                                        Report deprecated = new Report(element.getAsJsonObject().get("name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("total").getAsDouble()), element.getAsJsonObject().get("amount").getAsString() + "x");
                                        salesFragment.deprecated.add(deprecated);
                                    } catch (UnsupportedOperationException e) {
                                        Sentry.captureException(e);
                                    }
                                }

                                JsonArray categories_array = jsonOBJ.get("categories").getAsJsonArray();
                                for (int i = 0; i < categories_array.size(); i++) {
                                    JsonElement element = categories_array.get(i);

                                    Report category = new Report(element.getAsJsonObject().get("category_name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("total").getAsDouble()), element.getAsJsonObject().get("amount").getAsString() + "x");
                                    categories.add(category);
                                }

                                JsonArray suppliers_array = jsonOBJ.get("suppliers").getAsJsonArray();
                                for (int i = 0; i < suppliers_array.size(); i++) {
                                    JsonElement element = suppliers_array.get(i);

                                    Report supplier = new Report(element.getAsJsonObject().get("supplier_name").getAsString(), base.showMoneyNice(element.getAsJsonObject().get("total").getAsDouble()), element.getAsJsonObject().get("amount").getAsString() + "x");
                                    salesFragment.suppliers.add(supplier);
                                }

                                // Uses only the first element of the shift array. If it is JSON
                                // null (IllegalStateException) or empty
                                // (IndexOutOfBoundsException), the shift list is emptied and its
                                // card hidden.
                                try {
                                    JsonElement element = jsonOBJ.get("shift").getAsJsonArray().get(0);

                                    // Expected cash is the cash tenders value built above, so it
                                    // has to be computed after the payments loop.
                                    Report expected = new Report(getResources().getString(R.string.ExpectedCash), base.showMoneyNice(cash_tenders), "");
                                    salesFragment.shift.add(expected);

                                    Report opening = new Report(getResources().getString(R.string.Opening), element.getAsJsonObject().get("start_time").getAsString(), "");
                                    salesFragment.shift.add(opening);

                                    Report open_amount = new Report(getResources().getString(R.string.OpeningAmount), base.showMoneyNice(element.getAsJsonObject().get("start").getAsDouble()), "");
                                    salesFragment.shift.add(open_amount);

                                    Report opening_manager = new Report(getResources().getString(R.string.OpeningManager), element.getAsJsonObject().get("opening_manager").getAsString(), "");
                                    salesFragment.shift.add(opening_manager);

                                    // For a shift still in progress the closing fields are JSON
                                    // null. Reading end then throws before anything is added, so
                                    // the three in-progress placeholder rows replace the closing
                                    // rows.
                                    try {
                                        Report end_amount = new Report(getResources().getString(R.string.CloseAmount), base.showMoneyNice(element.getAsJsonObject().get("end").getAsDouble()), "");
                                        salesFragment.shift.add(end_amount);

                                        Report closing = new Report(getResources().getString(R.string.Closing), element.getAsJsonObject().get("end_time").getAsString(), "");
                                        salesFragment.shift.add(closing);

                                        Report closing_manager = new Report(getResources().getString(R.string.ClosingManager), element.getAsJsonObject().get("closing_manager").getAsString(), "");
                                        salesFragment.shift.add(closing_manager);

                                        // Variance is the closing amount minus expected cash. A
                                        // shift closed with 4100 against an expected 4150 shows
                                        // -50.
                                        Report variance = new Report(getResources().getString(R.string.Variance), base.showMoneyNice(element.getAsJsonObject().get("end").getAsDouble() - cash_tenders), "");
                                        salesFragment.shift.add(variance);
                                    } catch (UnsupportedOperationException ex) {
                                        Report end_amount = new Report(getResources().getString(R.string.CloseAmount), getResources().getString(R.string.InProgress), "");
                                        salesFragment.shift.add(end_amount);

                                        Report closing = new Report(getResources().getString(R.string.Closing), getResources().getString(R.string.InProgress), "");
                                        salesFragment.shift.add(closing);

                                        Report closing_manager = new Report(getResources().getString(R.string.ClosingManager), getResources().getString(R.string.InProgress), "");
                                        salesFragment.shift.add(closing_manager);
                                    }
                                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                                    salesFragment.shift.clear();
                                }

                                ListView lvSales = (ListView) rootView.findViewById(R.id.listViewReport);
                                CardView cardViewListViewReport = (CardView) rootView.findViewById(R.id.listViewReportCard);
                                float scale = getContext().getResources().getDisplayMetrics().density;
                                // Card height in dp is 32 plus 74 per row plus 48, converted to
                                // pixels with rounding. For 6 rows that is 524 dp, which at
                                // density 2.0 gives (int)(1048 + 0.5) = 1048 px.
                                int px = (int) (32 + report.size() * 74 + 48);
                                cardViewListViewReport.getLayoutParams().height = (int) (px * scale + 0.5f);

                                ListViewAdapterSales Sales = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, report);

                                Sales.notifyDataSetChanged();
                                lvSales.setAdapter(Sales);

                                ListView lvPayments = (ListView) rootView.findViewById(R.id.listviewPayments);
                                CardView cardViewListviewPayments = (CardView) rootView.findViewById(R.id.listviewPaymentsCard);
                                px = (int) (32 + payments.size() * 74 + 48);
                                cardViewListviewPayments.getLayoutParams().height = (int) (px * scale + 0.5f);
                                // The card is made visible first and hidden only when its list is
                                // empty, so a card hidden by an earlier empty load comes back when
                                // rows arrive.
                                cardViewListviewPayments.setVisibility(View.VISIBLE);

                                if (payments.size() == 0) {
                                    cardViewListviewPayments.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales Payments = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, payments);
                                Payments.notifyDataSetChanged();
                                lvPayments.setAdapter(Payments);

                                ListView lvTaxes = (ListView) rootView.findViewById(R.id.listviewTaxes);
                                CardView cardViewListviewTaxes = (CardView) rootView.findViewById(R.id.listviewTaxesCard);
                                px = (int) (32 + taxes.size() * 74 + 48);
                                cardViewListviewTaxes.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewTaxes.setVisibility(View.VISIBLE);

                                if (taxes.size() == 0) {
                                    cardViewListviewTaxes.setVisibility(View.GONE);
                                }

                                ListViewAdapterSalesTaxes Taxes = new ListViewAdapterSalesTaxes(getActivity(), R.layout.listview_card_sales_tax, taxes);
                                Taxes.notifyDataSetChanged();
                                lvTaxes.setAdapter(Taxes);

                                ListView lvPayInsPayOuts = (ListView) rootView.findViewById(R.id.listviewPayInsPayOuts);
                                CardView cardViewListviewPayInsPayOuts = (CardView) rootView.findViewById(R.id.listviewPayInsPayOutsCard);
                                px = (int) (32 + payinspayouts.size() * 74 + 48);
                                cardViewListviewPayInsPayOuts.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewPayInsPayOuts.setVisibility(View.VISIBLE);

                                // Pay-ins and pay-outs also stay hidden while that module is off,
                                // even when the server returned rows.
                                if (payinspayouts.size() == 0 || !base.isActivePayinsPayoutModule()) {
                                    cardViewListviewPayInsPayOuts.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales PayInsPayOuts = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, payinspayouts);
                                PayInsPayOuts.notifyDataSetChanged();
                                lvPayInsPayOuts.setAdapter(PayInsPayOuts);

                                ListView lvPrinters = (ListView) rootView.findViewById(R.id.listviewPrinters);
                                CardView cardViewListviewPrinters = (CardView) rootView.findViewById(R.id.listviewPrintersCard);
                                px = (int) (32 + printers.size() * 74 + 48);
                                cardViewListviewPrinters.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewPrinters.setVisibility(View.VISIBLE);

                                if (printers.size() == 0) {
                                    cardViewListviewPrinters.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales Printers = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, printers);
                                Printers.notifyDataSetChanged();
                                lvPrinters.setAdapter(Printers);

                                ListView lvShift = (ListView) rootView.findViewById(R.id.listviewShift);
                                CardView cardViewListviewShift = (CardView) rootView.findViewById(R.id.listviewShiftCard);
                                px = (int) (32 + shift.size() * 74 + 48);
                                cardViewListviewShift.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewShift.setVisibility(View.VISIBLE);

                                if (shift.size() == 0) {
                                    cardViewListviewShift.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales Shift = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales, shift);
                                Shift.notifyDataSetChanged();
                                lvShift.setAdapter(Shift);

                                ListView lvItems = (ListView) rootView.findViewById(R.id.listviewItems);
                                CardView cardViewListviewItems = (CardView) rootView.findViewById(R.id.listviewItemsCard);
                                px = (int) (32 + items.size() * 74 + 48);
                                cardViewListviewItems.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewItems.setVisibility(View.VISIBLE);

                                if (items.size() == 0) {
                                    cardViewListviewItems.setVisibility(View.GONE);
                                }

                                // Items, deprecated products, categories and suppliers use the
                                // second-line layout, which shows the "Nx" quantity under the
                                // name.
                                ListViewAdapterSales Items = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, items);
                                Items.notifyDataSetChanged();
                                lvItems.setAdapter(Items);

                                ListView lvProductsDeprecated = (ListView) rootView.findViewById(R.id.listviewDeprecated);
                                CardView cardViewListviewProductsDeprecated = (CardView) rootView.findViewById(R.id.listviewDeprecatedCard);
                                px = (int) (32 + deprecated.size() * 74 + 48);
                                cardViewListviewProductsDeprecated.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewProductsDeprecated.setVisibility(View.VISIBLE);

                                if (deprecated.size() == 0) {
                                    cardViewListviewProductsDeprecated.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales ProductsDeprecated = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, deprecated);
                                ProductsDeprecated.notifyDataSetChanged();
                                lvProductsDeprecated.setAdapter(ProductsDeprecated);

                                ListView lvProductsCategories = (ListView) rootView.findViewById(R.id.listviewCategories);
                                CardView cardViewListviewProductsCategories = (CardView) rootView.findViewById(R.id.listviewCategoriesCard);
                                px = (int) (32 + categories.size() * 74 + 48);
                                cardViewListviewProductsCategories.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewProductsCategories.setVisibility(View.VISIBLE);

                                if (categories.size() == 0) {
                                    cardViewListviewProductsCategories.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales ProductsCategories = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, categories);
                                ProductsCategories.notifyDataSetChanged();
                                lvProductsCategories.setAdapter(ProductsCategories);

                                ListView lvProductsSuppliers = (ListView) rootView.findViewById(R.id.listviewSuppliers);
                                CardView cardViewListviewProductsSuppliers = (CardView) rootView.findViewById(R.id.listviewSuppliersCard);
                                px = (int) (32 + suppliers.size() * 74 + 48);
                                cardViewListviewProductsSuppliers.getLayoutParams().height = (int) (px * scale + 0.5f);
                                cardViewListviewProductsSuppliers.setVisibility(View.VISIBLE);

                                if (suppliers.size() == 0) {
                                    cardViewListviewProductsSuppliers.setVisibility(View.GONE);
                                }

                                ListViewAdapterSales ProductsSuppliers = new ListViewAdapterSales(getActivity(), R.layout.listview_card_sales_second_line, suppliers);
                                ProductsSuppliers.notifyDataSetChanged();
                                lvProductsSuppliers.setAdapter(ProductsSuppliers);

                                // Releases GetReport's wait loop, so the spinner is replaced by
                                // the content just after the views are bound.
                                working = false;
                            }
                        } catch (IllegalArgumentException ex2) {
                            Sentry.captureException(ex2);
                            ((MyApplication) getActivity().getApplicationContext()).setBackoffice_online(false);
                            working = false;
                        } catch (NullPointerException ex1) {
                            Sentry.captureException(ex1);
                            working = false;
                        } catch (Exception ex) {
                            Sentry.captureException(ex);
                            working = false;
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        ((MyApplication) MyApplication.getAppContext()).setBackoffice_online(false);
                        call.cancel();
                        working = false;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Releases any GetReport still waiting, so its background thread can finish once the view
        // is gone.
        working = false;
        super.onDestroyView();
    }

    /**
     * Wraps one report load. The spinner is shown on the UI thread, the request is started and
     * waited for on a background thread, and onPostExecute swaps the spinner back for the content.
     */
    class GetReport extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The content stays hidden until onPostExecute, so partly bound cards are not shown
            // during the load.
            rootView.findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sales_fragment).setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... args) {
            // The request times carry no zone and are formatted in the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            JsonObject reportData = new JsonObject();

            reportData.addProperty("start", String.valueOf(df.format((new Date(dateSqlStart)))));
            reportData.addProperty("end", String.valueOf(df.format((new Date(dateSqlEnd)))));

            // The shift is sent by its cloud id as a string, next to the start and end bounds.
            if (currentShift != null) {
                reportData.addProperty("shiftId", String.valueOf(currentShift.getCloudId()));
            }

            // Returns at once: the call is only enqueued, and the callback later fills the lists
            // and clears working.
            getReport(reportData);

            // Wait until the callback has finished or 60 seconds have passed
            long start = System.currentTimeMillis();
            int seconds = 60;

            // Polls the volatile flag until the callback or onDestroyView clears it, or until 60
            // seconds (60,000 ms) have passed since the request was enqueued.
            while (working) {
                if (System.currentTimeMillis() - start >= seconds * 1000) {
                    break;
                }
            }

            // The result is unused; onPostExecute only toggles visibility.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after the wait ends, whether the response arrived or the
            // 60-second limit was reached.
            rootView.findViewById(R.id.progressBar4).setVisibility(View.GONE);
            rootView.findViewById(R.id.sales_fragment).setVisibility(View.VISIBLE);
        }

    }
}
