package cz.welrario.pos;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class CashdeskFragment extends Fragment implements  BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {
    static Button gotopayTablet;

    static Menu menu;
    static SearchView searchView;
    static boolean subcategory = false;
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<ButtonsKeeper>();
    static ArrayList<Items> items = new ArrayList<Items>();
    static View rootView = null;
    private Base base;

    protected PaymentDialog paymentDialog;

    private ArrayList<ButtonsKeeper> btnkeeper;

    //used for google tab manager
    TabLayout tabLayout;

    private Orders order;
    private int cashdesk_calc_type;

    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;
    private TextView cashdesk_optional_amount;

    protected Activity mActivity;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (activity instanceof Activity){
            mActivity= (Activity) activity;
        }
    }

    /**
     * Finishes, hands off or starts payment for the current order, or opens a new order when there
     * is none. Each of the first three branches changes the order status, closes it, resets the
     * screen and returns. An order already at status 6 skips them and goes on to the checks below.
     */
    public void paymentDialog()
    {
        if(order != null){


            if(order.getStatus() == 7){
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsApproved), Toast.LENGTH_LONG).show();
                order.setStatus(2);
                closeOrder(order);
                resetData();
                return;
            } else if (order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != 1 && order.getStatus()!= 6) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OnDelivery), Toast.LENGTH_LONG).show();
                order.setStatus(6);
                closeOrder(order);
                resetData();
                return;
            } else if (order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == 1 && order.getStatus()!= 6) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsReady), Toast.LENGTH_LONG).show();
                order.setStatus(6);
                closeOrder(order);
                resetData();
                return;
            }

            // An order with a dependent order and no items of its own cannot be paid; the user is
            // asked to pick items from it first.
            if(!order.hasItemInOrder() && order.getDependentOrder() != null){
                Toast.makeText(getActivity(), getResources().getString(R.string.ClickOnItemForReturnItOrClickOnTextOverThat), Toast.LENGTH_LONG).show();
                return;
            }

            // Any item with liability_tender 2 in this order requires a customer on the order.
            // Payment stops at the first such item found while no customer is set.
            for (Items item: new Select().from(Items.class).where("liability_tender = ?", 2).<Items>execute()) {
                ItemsInOrder item_in_order = new Select().from(ItemsInOrder.class).where("item = ?", item.getId()).where("orders = ?", order.getId()).executeSingle();
                if(item_in_order != null && order.getCustomer() == null){
                    Toast.makeText(getActivity(), getContext().getResources().getString(R.string.AddCreditToCustomerNeedCustomer), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The order is saved so that the id put into the intent points to a stored row.
            order.save();
            initPayment(null);
            // The pay button is disabled once the payment screen has been started.
            gotopayTablet.setEnabled(false);
        } else {
            openOrder();
            initViewIII();
        }
    }
    protected void initPayment(PaymentOptions payment) {
        order.save();
        Intent intent = new Intent(getActivity(),PaymentDialog.class);
        intent.putExtra("order_id", order.getId());
        if(payment != null){
            intent.putExtra("payment_id", payment.getId());
        }else{
            // 0 is sent when no payment option is chosen in advance.
            intent.putExtra("payment_id", 0);
        }
        intent.setFlags(0);
        // Request code 20 identifies this screen's result in onActivityResult.
        startActivityForResult(intent, 20);
    }

    /**
     * True only for text that parses as an int. "12.5", "", null and "2147483648" (above the int
     * range) all give false; "-7" and "+7" give true.
     */
    public static boolean isNumeric(String originalString) {
        try {
            Integer.parseInt(originalString);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds the amount line from the input buffers. For price "120", multiple "3", discount "10"
     * it shows "120 x 3 - 10%". An empty price shows "0". Calc types 2 and 3 add their part even
     * when that buffer is empty. All three buffers must be non-null here.
     */
    private void reloadCashdeskOptional(){

        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        if(bufferPrice.isEmpty()){
            cashdesk_optional_amount.setText("0");
        }else{
            cashdesk_optional_amount.setText(bufferPrice);
        }

        if (cashdesk_calc_type == 2 || !bufferMultiple.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " x " + bufferMultiple);
        }
        if (cashdesk_calc_type == 3 ||  !bufferDiscount.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " - "+ bufferDiscount +"%");
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //This is so we dont get  duplicate menus when returning from detail activity
        menu.clear();

        if(isAdded()) {
            if (getActivity().getResources().getBoolean(R.bool.is_phone))
                inflater.inflate(R.menu.menu_action_activity, menu);
            else
                inflater.inflate(R.menu.menu_action_tablet, menu);
        }

        //get menu item
        MenuItem item = menu.findItem(R.id.setCurrency);
        item.setTitle(base.getCurrencyMode().getName());

        // The currency menu item is hidden once more than one exchange rate is stored.
        if(new Select().from(ExchangeRates.class).orderBy("name ASC").execute().size() > 1) {
            menu.findItem(R.id.setCurrency).setVisible(false);
        }

        // This is boiler plate code for setting up the selectable search
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        if (getResources().getBoolean(R.bool.is_phone)) {
            searchView.setIconifiedByDefault(true);
        } else {
            searchView.setIconifiedByDefault(false);
        }

        if(!base.isPref_use_items()){
            menu.findItem(R.id.search).setVisible(false);
        }


        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
            public boolean onQueryTextChange(String newText) {
                // Search starts at two characters; a single character changes nothing.
                if(newText.length() >= 2) {
                    if (getResources().getBoolean(R.bool.is_phone))
                        tabLayout.getTabAt(2).select();
                    else {
                        rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    }

                    // Accents are split off by NFD and then removed with all other non-ASCII, so
                    // "Káva" becomes "kava". The words are then searched separately.
                    newText = Normalizer .normalize(newText, Normalizer.Form.NFD) .replaceAll("[^\\p{ASCII}]", "") .toLowerCase();
                    String[] fooArray = newText.split(" ");

                    List<Buttons> listibutt = null;
                    if(newText != null)
                        listibutt = new Select().from(Buttons.class).search(fooArray).limit(100).execute();
                    else
                        listibutt = new Select().from(Buttons.class).execute();

                    // The same keeper list is refilled, with at most 100 matches.
                    btnkeeper.clear();
                    for (Buttons b : listibutt) {
                        btnkeeper.add(new ButtonsKeeper(b.getCloud_id(), b.getName(), b.getAscii(), b.getTab(), b.getItem(), b.getColor(), b.isimage(), b.getImage(), b.getOrdinal_number()));
                    }
                    subcategory = true;
                    setDataAdapter();
                }else if(newText.length() == 0){
                    subcategory = false;
                    fillItemsBox(null);
                    try{
                        setDataAdapter();
                    }catch (NullPointerException e){
                    }
                }

                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        // Kept in a static field so it can be reached outside this instance.
        CashdeskFragment.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On tablets the category tabs are rebuilt on every resume, and the item grid is shown
        // instead of the amount panel.
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            for (Tabs b : base.getAllCategories()) tabs.add(new ButtonsKeeper(b.getCloud_id(), b.getName(),null, b, null, b.getColor(), b.isimage(), b.getImage(), b.getOrdinal_number()));
            if(rootView.findViewById(R.id.cashdesk_optional).getVisibility() == View.VISIBLE){
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A customer id left in preferences is attached to the order once and then reset to 0. If
        // no order can be opened, the id stays and is tried again on the next resume.
        Long customerId = sp.getLong("pref_customer_id", 0);
        if(customerId != 0){
            if (openOrder()) {
                order.setCustomer(Customers.load(Customers.class, customerId));
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("pref_customer_id", 0);
                edit.commit();
            }
        }

        if(((MainBackofficeActivity)getActivity()).getOrder() != null){
            openOrder();
            if (order != null) {
                initViewIII();
            }
        }

        // Every resume returns the grid to the top level.
        subcategory = false;
        fillItemsBox(null);
        initView();
        setDataAdapter();
    }

    /**
     * Ziskanie kuponu podla zadaneho kodu
     * @param code kod kuponu
     */
    public void getCoupon(final String code){
        // The coupon code is looked up in the background.
        new setLoyaltyOffNextPurchase().execute(code);
    }

    public void getProductByScanner(String barcode) {
        barcodeCheck(barcode, true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
