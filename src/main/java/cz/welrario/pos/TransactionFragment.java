/*
 * Shows one day's paid, returned and cancelled orders as a searchable list read from the local
 * ActiveAndroid database, and can download that day's orders from the backoffice. The first load
 * uses today; choosing a day from the menu sets both the server date string and the local epoch
 * time, refreshes the local list, and, if the backoffice is online, starts GetOrders. GetOrders
 * posts the date through Retrofit, saves each returned order through Base and reloads the list.
 * Tapping an order stores its id under "invoice_id" in the default shared preferences and opens
 * TransactionDetailFragment. On tablets the fragment splits the two panes 40/60 and widens the
 * list pane again when destroyed.
 */
package cz.welrario.pos;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.OrderListAdapter;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives order clicks from the adapter and Base callbacks; only FinishOrder, OrderPrinted and
 * OnItemClicked do anything here.
 */
public class TransactionFragment extends Fragment implements OrderListAdapter.OrdersInterface, Base.BaseInterface {

    private static final String SETTINGS = null;
    private SharedPreferences prefs;
    /**
     * The adapter, list and list view are static, so every instance of this fragment shares them,
     * and each setDataAdapter call clears and refills the same list.
     */
    static OrderListAdapter orderListAdapter;
    /**
     * Day string sent to the server; it starts zero-padded from onCreateView, but getDate builds
     * it without padding months or days below ten.
     */
    public String date = null;
    static ArrayList<Orders> orders = new ArrayList<>();
    static ListView orderListview;
    /**
     * Epoch milliseconds of some moment in the chosen day; the query compares only local calendar
     * days, so any time inside that day selects the same orders.
     */
    public long dateSql;
    private Base base;
    LoadingDialog pDialog;
    JSONParser jParser = new JSONParser();
    View rootView = null;
    /**
     * Set in onDestroy; the Retrofit callbacks check it so that a reply arriving after the
     * fragment is gone does not touch the dialog or views.
     */
    private boolean isDestroyed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.order_fragment, container, false);

        FragmentActivity context = getActivity();
        pDialog = new LoadingDialog(context);

        setHasOptionsMenu(true);

        Object url = Base.BASE_URL_EET;
        // Base must be built and this fragment registered before setDataAdapter, which reads
        // Base's status constants and currency.
        base = new Base(getActivity(), "TransactionFragment");
        base.setOnExecuteListner(this);


        // Both the server date and the local query start on the current day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date = sdf.format(new Date());
        dateSql = System.currentTimeMillis();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // On tablets the list pane gets weight 0.4 and the detail pane 0.6; onDestroy sets them
        // back to 1 and 0.
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout frameContainer = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f);
            frameContainer.setLayoutParams(params);
            FrameLayout second = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f);
            second.setLayoutParams(params2);
        }


        // The first load reads only the local database; no download starts until a day is chosen.
        orders.clear();
        initView();
        setDataAdapter();

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only the
        // transaction menu shows.
        menu.clear();
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_transactions, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setQueryHint(getActivity().getResources().getString(R.string.UUIDTransaction));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Filters on every keystroke through the static adapter, which setDataAdapter replaces
            // on each reload, so the filter always applies to the list currently shown.
            @Override
            public boolean onQueryTextChange(String query) {
                // Filter the order list by the typed text
                orderListAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.daterange:
                getDate();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens a date picker; confirming it loads that day locally and may start a download.
     */
    public void getDate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Datum");
        final DatePicker input = new DatePicker(getActivity());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.Download),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // DatePicker months are zero-based, hence the added one.
                        String myDate = input.getYear() + "-" + (input.getMonth() + 1) + "-"
                                + input.getDayOfMonth();
                        date = myDate;

                        MyApplication backoffice = (MyApplication) getActivity().getApplication();
                        // The download starts only when the backoffice reports online, but the
                        // local refresh below runs either way, so offline the user still sees what
                        // is stored for that day.
                        if(backoffice.isBackoffice_online(getActivity(), getActivity().getResources().getString(R.string.TransactionsCannotBeDownloadedBecauseBo))) {
                            new GetOrders().execute();
                        }

                        input.getDayOfMonth();
                        input.getYear();
                        Calendar cal = Calendar.getInstance();
                        // Midnight local time of the chosen day; the milliseconds field is not
                        // reset, but the day comparison ignores it.
                        cal.set(input.getYear(), input.getMonth(), input.getDayOfMonth(), 0, 0, 0);
                        dateSql = cal.getTimeInMillis();

                        // The list is refreshed at once from local data; if a download was
                        // started, its reply reloads the list again after saving.
                        orders.clear();
                        initView();
                        setDataAdapter();

                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.Back),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

        alert.show();

    }


    public void setDataAdapter() {

        List<Orders> ordersformDB;

        orders.clear();

        // Epoch milliseconds are divided by 1000 for SQLite's unixepoch, and both sides are
        // converted to local days; for example, a dateSql of 1700000000000 becomes 1700000000, and
        // any order whose date_of_last_changed falls on that same local day matches. Newest
        // changes come first.
        ordersformDB = new Select().from(Orders.class).where("status IN ("+base.STATUS_PAID+","+base.STATUS_RETURN+","+base.STATUS_CANCEL+") AND date(date(date_of_last_changed/1000, 'unixepoch', 'localtime'))=date(" +dateSql/1000+ ", 'unixepoch', 'localtime')").orderBy("date_of_last_changed DESC").execute();
        for (Orders c : ordersformDB) {
            orders.add(c);
        }

        // Exactly one of the list and the empty view is visible, depending on whether the query
        // found orders.
        if(orders.size() == 0){
            orderListview = (ListView) rootView.findViewById(R.id.orderListview);
            orderListview.setVisibility(View.GONE);
            TextView empty_view = (TextView) rootView.findViewById(R.id.empty_view);
            empty_view.setVisibility(View.VISIBLE);

        }else{
            orderListview = (ListView) rootView.findViewById(R.id.orderListview);
            orderListview.setVisibility(View.VISIBLE);
            TextView empty_view = (TextView) rootView.findViewById(R.id.empty_view);
            empty_view.setVisibility(View.GONE);

        }
        // create an adapter from the orders list
        orderListAdapter = new OrderListAdapter(getActivity(),
                                                 R.layout.listview_orderlist, orders,
                                                 base.getBasedCurrency());

        orderListAdapter.notifyDataSetChanged();

        // Assign adapter to ListView
        orderListview.setAdapter(orderListAdapter);

        orderListAdapter.setOnItemClickListner(this);


    }

    /**
     * Only looks up the list view; setDataAdapter does the same lookup itself.
     */
    public void initView() {
        orderListview = (ListView) rootView.findViewById(R.id.orderListview);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives the list pane the full width and collapses the detail pane.
        if(!getResources().getBoolean(R.bool.is_phone)) {
            //maximize table
            FrameLayout frameContainer = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            frameContainer.setLayoutParams(params);
            //maximize table
            FrameLayout second = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            second.setLayoutParams(params2);
        }
        isDestroyed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void FinishTransaction(Object obj) {

    }

    @Override
    public void FinishOrder(Object obj) {
        // cancel notification
        if(Orders.class.equals(obj.getClass())){
            Orders item = (Orders) obj;
            try {
                MyApplication s = (MyApplication) getActivity().getApplicationContext();
                s.cancelStatus(item.getId().intValue());
            }catch (ClassCastException ignored){}
            catch (NullPointerException ignored){}
        }
    }

    @Override
    public void TransactionNotSend(Object obj, String message) {

    }

    @Override
    public void CancalInvoice(boolean payment) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void OrderPrinted(Orders order, int printing_step, String message) {
        // The order is saved before the host is told to close it; the cast requires the host to be
        // MainBackofficeActivity.
        order.save();
        ((MainBackofficeActivity) getActivity()).closeTransaction(order);
    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void OnItemClicked(Orders order) {
        goToDetail(order);
    }

    private void goToDetail(Orders orderItem )

    {
        // The order id reaches the detail screen only through the "invoice_id" preference, written
        // with commit() so it is stored before the new fragment is created. On phones the detail
        // replaces the list, and Back returns to it.
        if (getResources().getBoolean(R.bool.is_phone)) {
            SharedPreferences sharedPref = android.preference.PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("invoice_id", orderItem.getId());
            editor.commit();

            Fragment newFragment = new TransactionDetailFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, newFragment);
            transaction.addToBackStack("TransactionFragment");
            transaction.commit();
        }else{
            SharedPreferences sharedPref = android.preference.PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("invoice_id", orderItem.getId());
            editor.commit();

            Fragment newFragment = new TransactionDetailFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.second_pane, newFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void FinishEET(Orders order) {

    }


    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    /**
     * Wraps the download with a status notification and a loading dialog. doInBackground only
     * enqueues the Retrofit call, which returns at once, so onPostExecute removes notification 19
     * right after enqueueing, while the dialog stays until a Retrofit callback dismisses it.
     */
    class GetOrders extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            MyApplication s = ((MyApplication) getActivity().getApplicationContext());
            s.showNotificationIcon( 19, R.drawable.ic_cloud_queue_white_24dp, "Stahování transakcí", "");

            super.onPreExecute();
            pDialog.show(getActivity().getResources().getString(R.string.PleaseWait));
        }

        /**
         * requests the orders of the selected date from the backoffice
         */
        protected String doInBackground(String... args) {

            // The auth token is null if it was never stored; it is passed as is.
            prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            String auth_token = prefs.getString("pref_auth_token", null);
            String android_id = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            JsonObject post_data = new JsonObject();
            // The request body is a single "date" property holding the current date string.
            post_data.addProperty("date", String.valueOf(date));

            getOrders(auth_token, android_id, post_data);


            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            MyApplication s = ((MyApplication) getActivity().getApplicationContext());
            s.cancelNotificationIcon(19);
        }
    }

    private void getOrders(String auth_token, String android_id, JsonObject post_data)
    {
        // Retrofit runs the call on its own thread and delivers onResponse and onFailure on the
        // Android main thread, so the view updates below run on the UI thread.
        Call<JsonObject> call_orders = base.getInterfaceService().getOrders(auth_token, android_id, post_data);

        call_orders.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();

                try {

                    // An err of 0 means success; each element of "data" is saved through Base. Any
                    // other value skips saving but still refreshes the list.
                    int err = jsonResponse.get("err").getAsInt();
                    if(err == 0) {
                        JsonArray array = jsonResponse.get("data").getAsJsonArray();


                        for (int i = 0; i < array.size(); i++) {

                            JsonElement e = array.get(i);
                            base.saveOrderByJson(e, true, false);
                        }
                    }

                    // Saving happens even after the fragment is destroyed; only the UI work is
                    // skipped.
                    if(isDestroyed){
                        return;
                    }
                    pDialog.dismiss();
                    setDataAdapter();
                    initView();

                }catch(NullPointerException ex){
                    MyApplication s = ((MyApplication) MyApplication.getAppContext());
                    s.setBackoffice_online(false);
                    if(isDestroyed){
                        return;
                    }
                    pDialog.dismiss();
                    setDataAdapter();
                    initView();

                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                MyApplication s = ((MyApplication) MyApplication.getAppContext());
                s.setBackoffice_online(false);
                call.cancel();
                if(isDestroyed){
                    return;
                }
                pDialog.dismiss();
            }
        });
    }
}
