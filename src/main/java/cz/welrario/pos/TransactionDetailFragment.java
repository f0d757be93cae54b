/*
 * Shows one stored sales order and offers printing, a payment list, cancellation and returns for
 * it. onCreateView reads the order id from the default shared preferences, loads the Orders row
 * and wires the floating buttons. initTransation then fills the header, status colors, the item
 * list with its total footer and the summary rows, and it runs again whenever the phone toggle, a
 * finished transaction or a cancel callback needs a redraw. Cancelling and returning require a
 * manager PIN for logged employees whose group is not 1, and they share the static order and the
 * cancelReason field across dialogs and listeners. Base reports back through the BaseInterface
 * callbacks, and ReturnDialog through fullReturn and partialReturn, which clone the order and open
 * CashdeskFragment.
 */
package cz.welrario.pos;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;

import cz.welrario.pos.adapter.ItemInOrderAdapter;
import cz.welrario.pos.adapter.ListViewAdapterLineModel;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.PaymentsDialog;
import cz.welrario.pos.dialog.ReturnDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.LineModel;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.PosEventLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionDetailFragment extends Fragment implements Base.BaseInterface, ReturnDialog.DialogReturnInterface {

    /**
     * Id of the order to show; onCreateView fills it from the "invoice_id" preference, and
     * initTransation uses it to query the order's items.
     */
    long order_id = 0;
    /**
     * Static, so every instance of this fragment and all of its listeners and callbacks share the
     * order last loaded by onCreateView.
     */
    static Orders order;
    /**
     * Header date format, day.month.year with 24-hour time; the summary rows in initTransation use
     * a separate year-first format.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Paid time of the order; it stays null when reading it throws, and the header date is then
     * shown blank.
     */
    Date resultdate;
    private Base base;
    View rootView = null;
    String name;
    /**
     * Static backing list for the item adapter; initTransation clears and refills it on every
     * redraw.
     */
    static ArrayList<ItemsInOrder> VariantsInOrder = new ArrayList<ItemsInOrder>();
    static ItemInOrderAdapter VariantsInOrderListAdapter;


    private LoadingDialog pDialog;
    private Toolbar toolbar;


    protected ReturnDialog returnDialog;


    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        // Reads the shared static order. Only STATUS_PAID gets the transaction menu. Statuses 3 and
        // 4 call invalidateOptionsMenu in initTransation so this runs again and the menu is
        // dropped.
        if (this.order.getStatus() == Constant.STATUS_PAID) {
            inflater.inflate(R.menu.menu_transaction, menu);
        }
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.activity_transaction, container, false);
        pDialog = new LoadingDialog(getActivity());
        Object url = base.BASE_URL_EET;
        // Base is built with this fragment as its listener, so its results arrive through the
        // BaseInterface callbacks such as FinishTransaction and CancalInvoice.
        base = new Base(this.getActivity(), "TransactionDetailFragment");
        base.setOnExecuteListner(TransactionDetailFragment.this);
        SharedPreferences userData = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference gives 0.
        this.order_id = userData.getLong("invoice_id", 0);

        this.toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The return dialog reports the user's choice back through fullReturn or partialReturn.
        returnDialog = new ReturnDialog(this.getActivity());
        returnDialog.setOnEventListner(TransactionDetailFragment.this);

        this.order = new Select().from(Orders.class).where("id = ?", order_id).executeSingle();

        // With no matching row, none of the order buttons are wired and initTransation is not
        // called.
        if (this.order != null) {
            try {
                // A NullPointerException here is swallowed, which leaves resultdate null and the
                // header date blank.
                this.resultdate = new Date(this.order.getDate_of_paid());
            } catch (NullPointerException e) {
                // Date if not paid
            }
            FloatingActionButton printInvoice = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_print);
            printInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<PaymentsInOrders> list = new Select().from(PaymentsInOrders.class).execute();
                    // The print flag is stored on the order before the order is handed to Base for
                    // printing.
                    order.setNeed_print(true);
                    order.save();
                    base.PrintInvoice(order, false);

                }
            });
            FloatingActionButton showPayments = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_payments);
            showPayments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentsDialog dialog = new PaymentsDialog(order, getActivity(), base);
                    dialog.setTitle(getActivity().getResources().getString(R.string.PaymentsInOrder));
                    dialog.show();

                }
            });
            final FloatingActionButton returnButton = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_return);
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnItems();
                }
            });
            final FloatingActionButton cancelButton = (FloatingActionButton) rootView.findViewById(R.id.transaction_detail_cancel);
            // Cancel is offered while no FIK is stored, and also for orders in STATUS_ORDER; this
            // code only ever makes it visible and never hides it.
            if (order.getFik().isEmpty()) {
                cancelButton.setVisibility(View.VISIBLE);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelItems();
                }
            });
            // Returns are offered only for paid orders.
            if (order.getStatus() == base.STATUS_PAID) {
                returnButton.setVisibility(View.VISIBLE);
            }
            if (order.getStatus() == base.STATUS_ORDER) {
                cancelButton.setVisibility(View.VISIBLE);
            }
            // The first draw uses the item view, because detailTransaction starts false.
            initTransation(detailTransaction);
        }
        // On phones a single list switches between items and summary, and this button toggles it;
        // the back arrow replaces the drawer icon until onDestroyView restores it.
        if (getResources().getBoolean(R.bool.is_phone)) {
            FloatingActionButton moreDetails = (FloatingActionButton) rootView.findViewById(R.id.detail);
            moreDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toogleView();
                }
            });
            this.toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            MainBackofficeActivity.getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return rootView;
    }

    /**
     * Summary rows (label and value), cleared and rebuilt by initTransation on every call.
     */
    private ArrayList<LineModel> transactionData = new ArrayList<LineModel>();
    /**
     * On phones false shows the items and true shows the summary rows; tablets always show both.
     */
    private boolean detailTransaction = false;
    private View itemsFooter;

    /**
     * Removes the previously attached footer before adding the new one, because initTransation
     * runs many times on the same ListView and would otherwise stack footers. Passing null only
     * removes the old one, and a new footer is added as not selectable.
     */
    private void setItemsFooter(ListView list, View footer) {
        if (itemsFooter != null) {
            list.removeFooterView(itemsFooter);
        }
        itemsFooter = footer;
        if (footer != null) {
            list.addFooterView(footer, null, false);
        }
    }


    /**
     * Flips the phone view and redraws at once. For example, from the items (false) a tap shows
     * the summary (true) with no footer, and a second tap rebuilds the items and their total
     * footer.
     */
    private void toogleView() {
        if (detailTransaction) {
            detailTransaction = false;
        } else {
            detailTransaction = true;
        }
        initTransation(detailTransaction);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        it.getItemId();
        return true;
    }

    private void cancelItems() {
        // Cancel modal: its custom layout holds a note field and the confirm button, and the
        // neutral button only closes it.
        final MaterialDialog modal_storno = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.modal_storno, false)
                .build();
        View view = modal_storno.getCustomView();
        Button button = (Button) view.findViewById(R.id.button);
        // Kept in a field because removeListener reads the reason later, after the manager PIN is
        // entered.
        cancelReason = (TextView) view.findViewById(R.id.note);
        button.setText(R.string.CancelTransaction);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is closed later by CancalInvoice or FinishTransaction.
                pDialog.show(getActivity().getResources().getString(R.string.FinishingReceipt));
                try {
                    // Employees in group 1 cancel directly, and any other logged employee must
                    // confirm with a manager PIN, which removeListener checks. With no logged
                    // employee the direct path is taken.
                    if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null
                            && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .customView(R.layout.manager_pin_layout, false).build();
                        lockScrener = new LockScrener(dialog, removeListener, getActivity());
                        lockScrener.getLockDialog().show();

                    } else {
                        // Status and reason are saved before syncing, so the stored row already
                        // carries the cancellation when it is sent.
                        order.setStatus(base.STATUS_CANCEL);
                        order.setCancel_reason(String.valueOf(cancelReason.getText().toString()));
                        order.save();
                        try {
                            order.syncWithBackoffice(getActivity().getApplication(), base);
                        } catch (OrderException e) {
                            // Both failure types redraw through CancalInvoice, which also closes
                            // the loading dialog.
                            e.printStackTrace();
                            CancalInvoice(true);
                        } catch (BackofficeException e) {
                            e.printStackTrace();
                            CancalInvoice(true);
                        }
                    }
                } catch (NullPointerException e){

                }
                // The modal closes whether the cancel finished, failed or is waiting on the PIN
                // dialog.
                modal_storno.dismiss();
            }
        });
        modal_storno.show();
    }

    private void returnItems() {
        // A return puts a new order into the cash desk, so an order already open there must be
        // finished first; the user is sent to the cash desk view instead.
        if (((MainBackofficeActivity) getActivity()).getOrder() != null) {
            Toast.makeText(getActivity(), R.string.FinishAOpenOrder, Toast.LENGTH_LONG).show();
            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK_DETAIL());
            return;
        }
        // Same PIN rule as in cancelItems: employees outside group 1 need a manager, and
        // returnListener checks the PIN.
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null
                && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();
            lockScrener = new LockScrener(dialog, returnListener, getActivity());
            lockScrener.getLockDialog().show();

        } else {
            initReturnDialog();
        }

    }

    /**
     * PIN confirm handler for cancelling: it plays a short alarm tone, then looks up an employee
     * with manager = 1 and the entered PIN.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // If the tone cannot be created, the RuntimeException is ignored and the PIN check
                // still runs.
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                toneG.startTone(93, 200);
            } catch (final RuntimeException e) {

            }
            // Any employee row matching both conditions authorizes the cancel; executeSingle takes
            // one match.
            Employees loggeduser = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (loggeduser != null) {
                order.setStatus(base.STATUS_CANCEL);
                order.setCancel_reason(String.valueOf(cancelReason.getText().toString()));
                order.save();
                // The event records the manager's cloud id rather than the cashier's, together
                // with the order total and the reason.
                PosEventLogger.log("ORDER_CANCEL", order.getCloudId(), loggeduser.getCloudId(), order.getCostTotal(), order.getCancel_reason(), null);
                try {
                    order.syncWithBackoffice(getActivity().getApplication(), base);
                } catch (OrderException e) {
                    // Only a BackofficeException redraws through CancalInvoice; an OrderException
                    // is just printed.
                    e.printStackTrace();
                } catch (BackofficeException e) {
                    e.printStackTrace();
                    CancalInvoice(true);
                }
                // The PIN dialog closes only on a correct PIN; a wrong one leaves it open for
                // another try.
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            // The PIN is cleared after every attempt, so the next entry starts empty.
            lockScrener.clearPin();
        }
    };
    /**
     * PIN confirm handler for returns; when a manager matches, it opens the return dialog.
     */
    View.OnClickListener returnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                toneG.startTone(93, 200);
            } catch (final RuntimeException e) {

            }
            Employees loggeduser = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (loggeduser != null) {
                initReturnDialog();
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };
    /**
     * Note field of the cancel modal, set by cancelItems and read by removeListener.
     */
    private TextView cancelReason;

    /**
     * Replaced before each PIN dialog is shown; both listeners read the PIN from whichever
     * instance is current at click time.
     */
    LockScrener lockScrener;


    /**
     * Shows the dialog whose choice comes back through fullReturn or partialReturn.
     */
    protected void initReturnDialog() {
        returnDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Same phone toolbar setup as in onCreateView.
        if (getResources().getBoolean(R.bool.is_phone)) {
            this.toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            MainBackofficeActivity.getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        super.onCreate(savedInstanceState);

    }


    Menu menu;

    /**
     * Rebuilds the screen from the static order: header texts, EET and cloud icons, status colors,
     * the item list and the summary rows. transactionData and VariantsInOrder are cleared first
     * and the adapters are recreated, so repeated calls do not pile up rows.
     */
    public void initTransation(boolean detaailView) {
        transactionData.clear();

        TextView name = (TextView) rootView.findViewById(R.id.textView59);
        TextView date = (TextView) rootView.findViewById(R.id.date);
        TextView invoiceID = (TextView) rootView.findViewById(R.id.textView37);
        TextView status = (TextView) rootView.findViewById(R.id.textView41);

        LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);
        ImageView eetDone = (ImageView) rootView.findViewById(R.id.eet);
        ImageView eetWait = (ImageView) rootView.findViewById(R.id.eetwait);
        ImageView cloudDone = (ImageView) rootView.findViewById(R.id.cloud);
        ImageView cloudWait = (ImageView) rootView.findViewById(R.id.cloudwait);

        // The EET done icon needs a stored FIK longer than five characters; otherwise the waiting
        // icon shows only if the order is flagged for sending. Neither icon is hidden here.
        if (order.getFik() != null && !order.getFik().isEmpty() && order.getFik().length() > 5) {
            eetDone.setVisibility(View.VISIBLE);
        } else if (order.getNeed_send_to_eet()) {
            eetWait.setVisibility(View.VISIBLE);
        }
        // A positive cloud id marks the order as synced; otherwise the waiting icon shows if it is
        // flagged for the backoffice.
        if (order.getCloudId() > 0) {
            cloudDone.setVisibility(View.VISIBLE);
        } else if (order.getNeed_send_to_bo()) {
            cloudWait.setVisibility(View.VISIBLE);
        }

        name.setText(order.getName());
        invoiceID.setText("Účet: " + order.getInvoiceId());
        // Blank when onCreateView could not read the paid time.
        date.setText(this.resultdate != null ? sdf.format(this.resultdate) : "");
        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar.setTitle(order.getName());
        }
        // Status codes 0 to 4 map to new, paid, saved, returned and cancelled. Any other value
        // leaves the status text and colors unchanged.
        switch (order.getStatus()) {
            case 0:
                status.setText(getActivity().getResources().getString(R.string.New));
                break;
            case 1:
                status.setText(getActivity().getResources().getString(R.string.Paid));
                header.setBackground(getResources().getDrawable(R.color.accent));
                if (getResources().getBoolean(R.bool.is_phone)) {
                    toolbar.setBackground(getResources().getDrawable(R.color.accent));
                }
                break;
            case 2:
                // This label is a fixed literal, unlike the other cases, which use string
                // resources; the toolbar is recolored here even on tablets.
                status.setText("Uloženo");
                header.setBackground(getResources().getDrawable(R.color.primary));
                toolbar.setBackground(getResources().getDrawable(R.color.primary));
                break;
            case 3:
                status.setText(getActivity().getResources().getString(R.string.ReturnTransation));
                getActivity().invalidateOptionsMenu();

                header.setBackground(getResources().getDrawable(R.color.md_red_600));
                if (getResources().getBoolean(R.bool.is_phone)) {
                    toolbar.setBackground(getResources().getDrawable(R.color.md_red_600));
                }
                break;
            case 4:
                // The cancel reason is appended after a separator, giving "label | reason".
                status.setText(getActivity().getResources().getString(R.string.Cancel) + " | " + order.getCancel_reason());
                getActivity().invalidateOptionsMenu();
                header.setBackground(getResources().getDrawable(R.color.divider));
                if (getResources().getBoolean(R.bool.is_phone)) {
                    toolbar.setBackground(getResources().getDrawable(R.color.divider));
                }
                break;
        }

        // Cleared before the refill so redraws do not duplicate items; the adapters built below
        // wrap this same list.
        VariantsInOrder.clear();
        List<ItemsInOrder> VariantsInOrderList = new Select().from(ItemsInOrder.class).where("orders=?", this.order_id).execute();
        for (ItemsInOrder item : VariantsInOrderList) {
            VariantsInOrder.add(item);
        }
        ListView VariantsList = (ListView) rootView.findViewById(R.id.listView6);


        // For each tax marked used whose base in this order is nonzero, two rows are added: the
        // tax amount, then its base. For example, three used taxes of which one has a zero base
        // give four rows.
        List<Taxes> vatList = new Select().from(Taxes.class).where("used =?", true).execute();
        for(Taxes taxe : vatList){
            if(order.getZakladTotalByTax(taxe) != 0){
                transactionData.add(new LineModel(taxe.getName(), order.getTaxTotalByTax(taxe) + " " + base.getCurrency()));
                transactionData.add(new LineModel(taxe.getName() + " " + getActivity().getResources().getString(R.string.TaxBase), order.getZakladTotalByTax(taxe) + " " + base.getCurrency()));
            }
        }
        // The overall tax row is skipped when the total tax is zero.
        if (order.getTaxTotal() != 0) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.TaxTotal), order.getTaxTotal() + " " + base.getCurrency()));
        }

        long date_of_created = order.getDate_of_created();
        SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date createdDate = new Date(date_of_created);
        transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfCreated), datetime.format(createdDate)));

        long date_of_last_changed = order.getDate_of_last_changed();
        SimpleDateFormat datetime1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date lastChangedDate = new Date(date_of_last_changed);
        transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfLastChanged), datetime1.format(lastChangedDate)));

        long date_of_paid = order.getDate_of_paid();
        SimpleDateFormat datetime2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date paidDate = new Date(date_of_paid);
        // The paid row is always added, even when the header date is blank.
        transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfPaid), datetime2.format(paidDate)));

        if (order.getPayment_option() != null) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.PaymentType), order.getPayment_option().getName()));
        }
        // FIK, BKP and EET date rows appear only when Base reports EET ready; empty values and a
        // zero EET date are skipped.
        if (base.isEETReady()) {
            if (!order.getFik().isEmpty()) {
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.FIK), order.getFik()));
            }
            if (!order.getBkp().isEmpty()) {
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.BKP), order.getBkp()));
            }
            if (order.getEet_date() != 0) {
                long date_of_eet = order.getEet_date();
                SimpleDateFormat datetime3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date eetDate = new Date(date_of_eet);
                transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DateOfEET), datetime3.format(eetDate)));
            }
        }
        if (order.getEmployee() != null) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.Cashier), order.getEmployee().getFullname()));
        }
        if (order.getCustomer() != null) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.Customer), order.getCustomer().getFullName()));
        }
        // The discount is shown as a percentage; a value of 10 gives "10%".
        if (order.getDiscount() != 0) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DiscountOnOrder), order.getDiscount() + "%"));
        }
        if (!order.getDiscount_reason().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.DiscountReason), order.getDiscount_reason()));
        }
        if (!order.getInvoiceId().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.NumberTransaction), order.getInvoiceId()));
        }
        if (!order.getCancel_reason().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.CancelReason), order.getCancel_reason()));
        }
        if (!order.getName().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.NameOfOrder), order.getName()));
        }
        if (!order.getRealName().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.NoteOfOrder), order.getRealName()));
        }
        if (!order.getUuid().isEmpty()) {
            transactionData.add(new LineModel(getActivity().getResources().getString(R.string.UUIDTransaction), order.getUuid()));
        }
        // Phones reuse listView6 for whichever view is chosen: summary mode removes the footer,
        // and item mode adds the total footer.
        if (getResources().getBoolean(R.bool.is_phone)) {
            if (detaailView) {
                ListViewAdapterLineModel adapterLineModel = new ListViewAdapterLineModel(getActivity(), R.layout.listview_doubleline, transactionData);
                adapterLineModel.notifyDataSetChanged();
                setItemsFooter(VariantsList, null);
                VariantsList.setAdapter(adapterLineModel);
            } else {
                // A new adapter is created on each redraw over the shared static list, using the
                // application context.
                VariantsInOrderListAdapter = new ItemInOrderAdapter(MyApplication.getAppContext(), R.layout.grid_item_in_invoice_in_transactions, VariantsInOrder, base.getBasedCurrency());
                VariantsInOrderListAdapter.notifyDataSetChanged();

                View footer = getActivity().getLayoutInflater().inflate(R.layout.transaction_footer,
                        null);
                TextView currencyView = (TextView) footer.findViewById(
                        R.id.transaction_total);
                // The footer total uses the based currency's symbol, while the summary rows above
                // use base.getCurrency().
                currencyView.setText(order.getCostTotal() + " " + base.getBasedCurrency().getCurrency_symbol());
                setItemsFooter(VariantsList, footer);
                VariantsList.setAdapter(VariantsInOrderListAdapter);
            }
        }else {
            // Tablets show the summary in listView7 beside the items in listView6, so both lists
            // are rebuilt on each call.
            ListView lineData = (ListView) rootView.findViewById(R.id.listView7);
            ListViewAdapterLineModel adapterLineModel = new ListViewAdapterLineModel(getActivity(), R.layout.listview_doubleline, transactionData);
            adapterLineModel.notifyDataSetChanged();
            lineData.setAdapter(adapterLineModel);

            VariantsInOrderListAdapter = new ItemInOrderAdapter(MyApplication.getAppContext(), R.layout.grid_item_in_invoice_in_transactions, VariantsInOrder, base.getBasedCurrency());
            VariantsInOrderListAdapter.notifyDataSetChanged();

            View footer = getActivity().getLayoutInflater().inflate(R.layout.transaction_footer,
                    null);
            TextView currencyView = (TextView) footer.findViewById(
                    R.id.transaction_total);
            currencyView.setText(order.getCostTotal() + " " + base.getBasedCurrency().getCurrency_symbol());
            setItemsFooter(VariantsList, footer);
            VariantsList.setAdapter(VariantsInOrderListAdapter);
        }
    }

    @Override
    public void FinishOrder(Object order) {
        FinishTransaction(this.order);
    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void UpdateOrder(Orders order) {
        ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void FinishEET(Orders order) {
        FinishTransaction(this.order);
    }

    @Override
    public void FinishTransaction(Object order) {
        if (Orders.class.equals(order.getClass())) {
            Orders order1 = (Orders) order;
            pDialog.dismiss();
            order1.setLocked(false);
            order1.save();
            try {
                ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order1.getId().intValue());
            } catch (ClassCastException e) {

            } catch (NullPointerException e) {

            }

            initTransation(detailTransaction);
        }
    }

    @Override
    public void CancalInvoice(boolean stornoDone) {
        // Closes the loading dialog and redraws in the current mode, whatever stornoDone says.
        pDialog.dismiss();
        initTransation(detailTransaction);
    }

    @Override
    public void OrderPrinted(Orders order, int numberPrinted, String printerId) {

    }

    @Override
    public void SendMessage(String message) {
        // Shows Base messages as a short toast.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void TransactionNotSend(Object order, String error) {

    }

    @Override
    public void BarcodeCheck(String ean) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getResources().getBoolean(R.bool.is_phone)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            MainBackofficeActivity.getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            toolbar.setBackground(getResources().getDrawable(R.color.primary));
        }
    }

    @Override
    public void fullReturn() {
        ((MainBackofficeActivity) getActivity()).setOrder(base.createCloneOrder(order, 0, true, true));
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout leftLayout = (FrameLayout) getActivity().findViewById(
                    R.id.frame_container);
            leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            FrameLayout rightLayout = (FrameLayout) getActivity().findViewById(
                    R.id.second_pane);
            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }
        Fragment fragment = new CashdeskFragment();
        FragmentManager frgManager1 = getFragmentManager();
        FragmentTransaction fragmentTransaction = frgManager1.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void partialReturn() {
        ((MainBackofficeActivity) getActivity()).setOrder(base.createCloneOrder(order, 0, true, false));
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout leftLayout = (FrameLayout) getActivity().findViewById(
                    R.id.frame_container);
            leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            FrameLayout rightLayout = (FrameLayout) getActivity().findViewById(
                    R.id.second_pane);
            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }

        Fragment fragment = new CashdeskFragment();
        FragmentManager frgManager1 = getFragmentManager();
        FragmentTransaction fragmentTransaction = frgManager1.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.commit();
    }
}
