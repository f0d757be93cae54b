/*
 * Lists the customers stored in the local ActiveAndroid table, sorted by name, and lets the user
 * filter them live, view one, pick one, or create a new one on the server. onCreate sets up the
 * toolbar, the Base helper and the customer display bus, then calls initCustomerList to refill the
 * static customers list and bind it to the adapter. The search field in the toolbar filters
 * through that adapter, so initCustomerList must have run before the menu is used. Picking a row
 * stores its id in the default shared preferences and closes the screen. Creating a customer posts
 * a JSON object, saves the returned id locally and rebuilds the list.
 */
package cz.welrario.pos;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.CustomersListAdapter;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchCustomers extends AppCompatActivity implements Base.BaseInterface, CustomersListAdapter.ListInterface, CustomerDisplayBus.CustomerDisplayBusInterface {


    /**
     * These three fields are static, so they are shared by every instance of this screen;
     * initCustomerList clears and refills customers and replaces the adapter on each call.
     */
    static ListView customerslist;
    static CustomersListAdapter customerListAdapter;
    static ArrayList<Customers> customers = new ArrayList<>();
    JSONParser jParser = new JSONParser();
    ArrayAdapter<String> myAdapter;

    FloatingActionButton addCustomer;

    private Base base;

    protected CustomerDisplayBus customerDisplayBus;

    /**
     * Runs on each focus change: it keeps the screen on and locks the orientation from the
     * is_phone bool resource, portrait when it is true and landscape otherwise.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int currentapiVersion = Build.VERSION.SDK_INT;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    View decorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.customers);

        decorView = getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.CustomersList);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Base gets this activity and an empty string, and this activity is registered as its
        // listener so that Base's callbacks further down arrive here.
        base = new Base(this, "");
        base.setOnExecuteListner(this);

        // The bus is built with the single CustomerDisplay row from the local table; hello is sent
        // only if connectSecondaryDisplay left the bus connected.
        customerDisplayBus = new CustomerDisplayBus(this, base, new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.connectSecondaryDisplay(false);
        if(customerDisplayBus.isConnected()){
            customerDisplayBus.hello();
        }
        
        // Must run during onCreate: the search listener set up in onCreateOptionsMenu calls
        // customerListAdapter, which this method creates.
        initCustomerList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);


        // Every change to the query text filters the adapter at once, so submitting has nothing
        // left to filter and only hides the soft keyboard; both handlers return true to mark the
        // event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchText) {
                customerListAdapter.getFilter().filter(searchText);
                System.out.println("on text chnge text: " + searchText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }
        });
        return true;
    }

    /**
     * Also called again after a customer is created, so it rewires the add button and builds a
     * fresh adapter over the same static list each time.
     */
    public void initCustomerList(){
        addCustomer = (FloatingActionButton) findViewById(R.id.btn_add_customer);
        addCustomer.setOnClickListener(handlerAddCustomer);

        // Clearing first stops repeated calls from appending the same rows twice.
        customers.clear();
        // Rows are read from the local table only, in ascending order of the fullname column; the
        // server is not queried here.
        List<Customers> c =  new Select().from(Customers.class).orderBy("fullname ASC").execute();
        for(Customers single: c){
            customers.add(single);
        }
        customerslist = (ListView)findViewById(R.id.customerslist);
        customerListAdapter = new CustomersListAdapter(getApplicationContext(), R.layout.customer_list, customers);
        customerListAdapter.notifyDataSetChanged();

        customerslist.setAdapter(customerListAdapter);
        // Registering this activity routes row and avatar taps to OnItemClicked and
        // OnAvatarClicked.
        customerListAdapter.setOnItemClickListner(this);

    }

    /**
     * Back closes the screen without writing pref_customer_id, so any previously stored selection
     * stays unchanged.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every menu selection that reaches this method closes the screen; the item id is read but
     * never compared with anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        finish();
        return true;
    }

    /**
     * Builds the new-customer dialog, binds its input fields, and sends the form to the server
     * when Add is pressed.
     */
    View.OnClickListener handlerAddCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final MaterialDialog dialogNewCustomer = new MaterialDialog.Builder(SearchCustomers.this)
                    .title(R.string.CreateCustomer)
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.dialog_new_customer, true)
                    .build();
            View v1 = dialogNewCustomer.getCustomView();
            final TextView fullname = (TextView) v1.findViewById(R.id.fullname);
            final TextView barcode = (TextView) v1.findViewById(R.id.barcode);
            final TextView email = (TextView) v1.findViewById(R.id.email);
            final TextView discount = (TextView) v1.findViewById(R.id.discount);

            final TextView billing_ico = (TextView) v1.findViewById(R.id.billing_ico);
            final TextView billing_dic = (TextView) v1.findViewById(R.id.billing_dic);
            final TextView billing_street = (TextView) v1.findViewById(R.id.billing_street);
            final TextView billing_city = (TextView) v1.findViewById(R.id.billing_city);
            final TextView billing_postcode = (TextView) v1.findViewById(R.id.billing_postcode);


            final TextView delivery_name = (TextView) v1.findViewById(R.id.delivery_name);
            final TextView delivery_street  = (TextView) v1.findViewById(R.id.delivery_street);
            final TextView delivery_city = (TextView) v1.findViewById(R.id.delivery_city);
            final TextView delivery_postcode = (TextView) v1.findViewById(R.id.delivery_postcode);
            final TextView delivery_telephone = (TextView) v1.findViewById(R.id.delivery_telephone);

            Button add = (Button) v1.findViewById(R.id.add);

            CheckBox customer_address_info = (CheckBox) v1.findViewById(R.id.customer_address_info);
            final LinearLayout customer_address_info_wrapper  = (LinearLayout) v1.findViewById(R.id.customer_address_info_wrapper);

            // The discount field is made visible only when no employee is logged in or the logged
            // employee's group is 1; in every other case it keeps the visibility set in the
            // layout.
            if((base.getLoggedEmployee() == null) || (base.getLoggedEmployee().getGroup() == 1)){
                discount.setVisibility(View.VISIBLE);
            }

            // Checking the box shows the address section and unchecking it hides it with GONE, so
            // the hidden section takes up no space.
            customer_address_info.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    customer_address_info_wrapper.setVisibility((isChecked)? View.VISIBLE: View.GONE);
                }
            });

            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The keys are the field names sent to the server, and every value, the
                    // discount included, goes as raw text; id is sent as the literal "new".
                    JsonObject newCustomer = new JsonObject();
                    newCustomer.addProperty("invoice_name", fullname.getText().toString());
                    newCustomer.addProperty("invoice_email", email.getText().toString());
                    newCustomer.addProperty("customer_discount", discount.getText().toString());
                    newCustomer.addProperty("ic", billing_ico.getText().toString());
                    newCustomer.addProperty("dic", billing_dic.getText().toString());
                    newCustomer.addProperty("invoice_street", billing_street.getText().toString());
                    newCustomer.addProperty("invoice_city",  billing_city.getText().toString());
                    newCustomer.addProperty("invoice_postcode", billing_postcode.getText().toString());
                    newCustomer.addProperty("delivery_name", delivery_name.getText().toString());
                    newCustomer.addProperty("delivery_street", delivery_street.getText().toString());
                    newCustomer.addProperty("delivery_city", delivery_city.getText().toString());
                    newCustomer.addProperty("delivery_postcode", delivery_postcode.getText().toString());
                    newCustomer.addProperty("delivery_telephone", delivery_telephone.getText().toString());
                    newCustomer.addProperty("barcode", barcode.getText().toString());
                    newCustomer.addProperty("id", "new");

                    base.getInterfaceService().createCustomer(
                            base.auth_token,
                            base.device_id,
                            newCustomer).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // The body can be null, for example on a non-success response; the
                            // resulting NullPointerException is caught below and shown as the
                            // offline toast.
                            JsonObject resp = response.body();

                            try {
                                // Only err 0 is handled as success; any other value does nothing
                                // and leaves the dialog open.
                                if(resp.get("err").getAsInt() == 0){
                                    JsonElement customerJson = resp.get("data").getAsJsonObject().getAsJsonObject();
                                    Customers c = new Customers();
                                        // The server's new id comes from the data object; only the
                                        // name, email, discount and ascii fields are saved
                                        // locally, and they are taken from the dialog's inputs,
                                        // not from the response.
                                        c.setCustomerId(customerJson.getAsJsonObject().get("id").getAsInt());
                                        c.setFullName(fullname.getText().toString());
                                        c.setEmail(email.getText().toString());
                                        try{
                                            // The discount is trimmed before parsing, so "15 "
                                            // becomes 15; empty or non-numeric text throws
                                            // NumberFormatException and the discount falls back to
                                            // 0.
                                            c.setDefault_discout(Integer.valueOf(discount.getText().toString().trim()));

                                        }catch (NullPointerException | NumberFormatException e){
                                            c.setDefault_discout(0);
                                        }
                                        // NFD splits accented letters into a base letter plus
                                        // combining marks, and the regex then removes every
                                        // non-ASCII character, so "Šťastný" is stored as
                                        // "Stastny".
                                        c.setAscii(Normalizer.normalize(fullname.getText().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                                        c.save();
                                    // Reloading the list makes the new customer appear at its
                                    // sorted place before the dialog closes.
                                    initCustomerList();
                                    dialogNewCustomer.dismiss();
                                }
                            }catch (NullPointerException e){
                                // missing body or fields means the cash desk is offline
                                Toast.makeText(SearchCustomers.this, getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A transport failure only cancels the call; no message is shown and
                            // the dialog stays open with its input intact.
                            call.cancel();
                        }
                    });

                }
            });
             // Shown only after all listeners are wired, so the first tap on Add already sends the
             // form.
             dialogNewCustomer.show();
        }
    };

    /**
     * Loads the customer from the local table by row id and shows its stored details read-only;
     * the add-credit button is always hidden on this screen, and the credit is shown with Base's
     * currency.
     */
    @Override
    public void OnAvatarClicked(long id) {

        final Customers c = Customers.load(Customers.class, id);

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(c.getFullName())
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.dialog_customer, true)
                .build();

        View v = dialog.getCustomView();
        TextView note = (TextView) v.findViewById(R.id.note);
        TextView discount = (TextView) v.findViewById(R.id.discount);
        TextView barcode = (TextView) v.findViewById(R.id.barcode);
        TextView billing_address = (TextView) v.findViewById(R.id.billing_address);
        TextView delivery_address = (TextView) v.findViewById(R.id.delivery_address);
        TextView credit = (TextView) v.findViewById(R.id.credit_status);
        Button addCredit  = (Button)v.findViewById(R.id.addCredit);
        addCredit.setVisibility(View.GONE);
        note.setText(c.getNote());
        barcode.setText(c.getBarcode());
        discount.setText(String.valueOf(c.getDefault_discout()));
        billing_address.setText(c.getBilling_address());
        delivery_address.setText(c.getDelivery_address());
        credit.setText(c.getCredit()+" "+base.getCurrency());
        dialog.show();
    }

    /**
     * commit writes the preference synchronously, so the chosen id is stored under
     * pref_customer_id before finish closes the screen.
     */
    @Override
    public void OnItemClicked(long id) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferences.putLong("pref_customer_id", id);
        preferences.commit();
        finish();
    }

    /**
     * The Base callbacks from here through UpdateCustomer have empty bodies; this screen does not
     * respond to any of them.
     */
    @Override
    public void ReorderItem() {

    }

    @Override
    public void OrderPrinted(Orders o, int count, String printer) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void FinishOrder(Object response) {

    }

    @Override
    public void FinishTransaction(Object response) {

    }

    @Override
    public void FinishEET(Orders response) {

    }

    @Override
    public void TransactionNotSend(Object error, String order_id) {

    }

    @Override
    public void CancalInvoice(boolean success) {

    }

    @Override
    public void UpdateCustomer(Customers c) {

    }

    /**
     * The bus is disconnected only if it is connected, and before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if(customerDisplayBus.isConnected()){
            customerDisplayBus.disconnect();
        }
        super.onDestroy();
    }

    /**
     * The remaining interface callbacks also have empty bodies, so messages, display requests and
     * barcode checks sent to this screen are ignored.
     */
    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void customerDisplayMessage(String message) {

    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void customerDisplayRequest() {

    }
}
