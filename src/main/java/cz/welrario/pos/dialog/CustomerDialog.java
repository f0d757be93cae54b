/*
 * Lets the user pick a customer from those stored locally, or create one on the server and then
 * store it locally. init runs once from the constructor. It loads customers that have an email
 * into the list behind the adapter. A text watcher filters that list and swaps it for a
 * quick-create button when nothing matches. Picking a row, quick-creating from the search text, or
 * completing the newCustomer form all end by calling updateCustomer on the listener and then
 * dismissing the search dialog, whose dismiss listener calls closeCustomerDialog. The listener
 * must be set, and show() must have run, before any of these paths fire.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CustomersListAdapter;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Row clicks arrive here from CustomersListAdapter through ListInterface; context, materialDialog
 * and dialog are inherited from CustomDialog.
 */
public class CustomerDialog extends CustomDialog implements CustomersListAdapter.ListInterface {

    /** Custom dialog events */
    protected CustomerDialogInterface onEventListner;
    /**
     * Supplies email validation, the API service, the auth token, the device id and the logged-in
     * employee used by both create flows.
     */
    protected Base base;

    /**
     * Progress dialog shown while a create request runs; the request callbacks and the search
     * dialog's dismiss listener hide it.
     */
    protected LoadingDialog pDialog;

    /**
     * Backing list handed to the adapter; init fills it from customersList, and the adapter's
     * filter narrows what is shown.
     */
    protected ArrayList<Customers> paymentDialogCustomers = new ArrayList<>();

    /**
     * Orders instance
     */
    protected Orders order;

    /**
     * All customers
     */
    protected List<Customers> customersList;

    /**
     * Interface for comunication with Customers Dialog
     */
    public interface CustomerDialogInterface {
        /**
         * Called from the search dialog's dismiss listener, so it fires on every dismissal,
         * including after a pick or a create.
         */
        void closeCustomerDialog();
        /**
         * Receives the chosen or newly created customer, always before the search dialog is
         * dismissed, so it precedes closeCustomerDialog on those paths.
         */
        void updateCustomer(Customers customer);
    }

    /**
     * Default constructor set context
     *
     * @param context
     */
    public CustomerDialog(Context context, Base base) {
        super(context);
        this.base = base;
        // Created before init so the handlers wired there always have a loading dialog to show or
        // hide.
        pDialog = new LoadingDialog(context);
        init();
    }

    /**
     * Add event listener to interface Customer Dialog Interface
     *
     * @param onEventListner
     */
    public void setOnEventListner(CustomerDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    @Override
    public void OnAvatarClicked(long position) {

    }

    @Override
    public void OnItemClicked(long position) {

        // The value from the adapter is passed to Customers.load as the row id; the listener gets
        // the customer before dismissal triggers closeCustomerDialog.
        onEventListner.updateCustomer(Customers.load(Customers.class, position));
        // Relies on show() having assigned the inherited dialog field.
        dialog.dismiss();
    }

    @Override
    public MaterialDialog show(){

        // Stores the shown dialog in the inherited field that the click and response handlers
        // later dismiss.
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    /**
     * Build the dialog content
     */
    protected void init() {

        // false leaves the layout unwrapped by a scroll view.
        materialDialog.customView(R.layout.customer_search_modal_activity, false);

        /** Button to cancel modal */
        materialDialog.neutralText(context.getResources().getString(R.string.Back));

        /** Dialog can't be cancelled by user */
        materialDialog.cancelable(false);
        materialDialog.canceledOnTouchOutside(false);

        /** Handle dismiss for dialog */
        materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
            // Also hides the loading dialog if the search dialog closes while a request is still
            // pending.
            public void onDismiss(DialogInterface dialog) {
                onEventListner.closeCustomerDialog();
                pDialog.dismiss();
            }
        });

        // Local dialog used to reach the custom view and the window; it shadows the inherited
        // dialog field, which show() assigns separately.
        final MaterialDialog dialog = materialDialog.build();
        dialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final View                  customView = dialog.getCustomView();
        final EditText              searchCustomer = (EditText) customView.findViewById(R.id.searchCustomer);
        final ListView              customer_listview   = (ListView) customView.findViewById(R.id.customer_listview);
        final ImageView             createCustomerButton = (ImageView) customView.findViewById(R.id.create_customer);
        final Button                save_and_pick_button = (Button) customView.findViewById(R.id.saveAndPickButton);


        // Empties the backing list so it holds only the rows from the query below.
        paymentDialogCustomers.clear();

        // Customers sorted by name whose email differs from the bound empty-string parameter;
        // under SQL rules, rows with a NULL email also fail this comparison.
        customersList = new Select().from(Customers.class).where("email!=?","").orderBy("fullname ASC").execute();

        for (Customers customer : customersList) {
            paymentDialogCustomers.add(customer);
        }

        // Quick-create path: the button is visible only when the filter finds no match, and it
        // treats the search text as the new customer's email.
        save_and_pick_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The whole search text must pass base.isValidEmail; otherwise a toast asks for a
                // correct e-mail and nothing is sent.
                if(!base.isValidEmail(searchCustomer.getText().toString())){
                    Toast.makeText(context,"Zadejte správně e-mail",Toast.LENGTH_SHORT).show();
                    return;
                }


                JsonObject customerJson = new JsonObject();
                // The same text becomes both name and email, so the typed address doubles as the
                // display name.
                customerJson.addProperty("invoice_name", searchCustomer.getText().toString());
                customerJson.addProperty("invoice_email", searchCustomer.getText().toString());
                customerJson.addProperty("id", "new");

                final WelrarioAPI interfaceService = base.getInterfaceService();

                pDialog.show(context.getResources().getString(R.string.PleaseWait));
                // Asynchronous; Retrofit on Android delivers the callbacks on the main thread, so
                // they may touch views.
                Call<JsonObject> call = interfaceService.createCustomer(base.getAuthToken(), base.getDeviceId_2(), customerJson);

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Null when the server answers with a non-success status; the resulting
                        // NullPointerException lands in the catch below.
                        JsonObject jsonObject = response.body();

                        try {

                            // Only an err of 0 counts as success. A missing err field throws into
                            // the catch, while a non-zero err just hides the loading dialog with
                            // no message.
                            if (jsonObject.get("err").getAsInt() == 0) {

                                JsonElement jsonData = jsonObject.get("data").getAsJsonObject().getAsJsonObject();

                                Customers c = new Customers();

                                c.setCustomerId(jsonData.getAsJsonObject().get("id").getAsInt());
                                c.setFullName(searchCustomer.getText().toString());
                                c.setEmail(searchCustomer.getText().toString());
                                c.setDefault_discout(0);
                                // Strips diacritics for the ascii field: NFD splits Š into S plus
                                // a combining mark, and the regex drops every non-ASCII char, so
                                // Šárka becomes Sarka.
                                String ascii = Normalizer.normalize(searchCustomer.getText().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                                c.setAscii(ascii);
                                // Saved locally before notifying, so the listener receives a
                                // stored row.
                                c.save();

                                onEventListner.updateCustomer(c);

                                // Dismisses the search dialog shown by show(), which in turn fires
                                // closeCustomerDialog.
                                CustomerDialog.this.dialog.dismiss();
                            }
                        } catch (NullPointerException ex) {

                            // Any null along the response chain is reported with the offline-mode
                            // message.
                            Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                        }
                        // Reached after success, after a non-zero err and after the caught null
                        // case.
                        pDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        /** Hide on fail */
                        pDialog.dismiss();
                        // Only hides the loading dialog; unlike newCustomer, no message is shown
                        // on a transport failure.
                        call.cancel();
                    }
                });
            }
        });

        /**
         *  Button to create new customer
         */
        createCustomerButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full form as a second dialog on top of the search dialog.
                        newCustomer();
                    }
                }
        );

        final CustomersListAdapter adapter = new CustomersListAdapter(context, R.layout.customer_list_search, paymentDialogCustomers);
        adapter.notifyDataSetChanged();
        customer_listview.setAdapter(adapter);
        // Registers this class so OnItemClicked receives the picks.
        adapter.setOnItemClickListner(this);


        /** Text change listener */
        searchCustomer.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filtering runs asynchronously; the listener reacts once the results are
                // published.
                adapter.getFilter().filter(s.toString(), new Filter.FilterListener() { // filter the list when text changes
                    @Override
                    public void onFilterComplete(int count) {
                        // Uses the adapter's filtered count: a query matching nobody shows only
                        // the quick-create button, and any match brings the list back.
                        if (adapter.getCount() == 0) {
                            save_and_pick_button.setVisibility(View.VISIBLE);
                            customer_listview.setVisibility(View.GONE);
                        } else {
                            save_and_pick_button.setVisibility(View.GONE);
                            customer_listview.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Builds a separate form for a full customer record. On success it saves the customer locally,
     * notifies the listener and closes both the form and the search dialog.
     */
    protected void newCustomer(){

        // true wraps the long form in a scroll view.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.CreateCustomer)
                .neutralText(context.getResources().getString(R.string.Back))
                .customView(R.layout.dialog_new_customer, true)
                .build();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

        final View customView = dialog.getCustomView();
        final TextView fullname = (TextView) customView.findViewById(R.id.fullname);
        final TextView email = (TextView) customView.findViewById(R.id.email);
        final TextView discount = (TextView) customView.findViewById(R.id.discount);
        final TextView billing_ico = (TextView) customView.findViewById(R.id.billing_ico);
        final TextView billing_dic = (TextView) customView.findViewById(R.id.billing_dic);
        final TextView billing_street = (TextView) customView.findViewById(R.id.billing_street);
        final TextView billing_city = (TextView) customView.findViewById(R.id.billing_city);
        final TextView billing_postcode = (TextView) customView.findViewById(R.id.billing_postcode);

        final TextView delivery_name = (TextView) customView.findViewById(R.id.delivery_name);
        final TextView delivery_street = (TextView) customView.findViewById(R.id.delivery_street);
        final TextView delivery_city = (TextView) customView.findViewById(R.id.delivery_city);
        final TextView delivery_postcode = (TextView) customView.findViewById(R.id.delivery_postcode);
        final TextView delivery_telephone = (TextView) customView.findViewById(R.id.delivery_telephone);

        final Button addButton = (Button) customView.findViewById(R.id.add);

        final CheckBox customer_address_info = (CheckBox) customView.findViewById(R.id.customer_address_info);
        final LinearLayout customer_address_info_wrapper = (LinearLayout) customView.findViewById(R.id.customer_address_info_wrapper);

        /** Show discount field when no employee is logged in or the employee is in group 1 */
        if (base.getLoggedEmployee() == null || base.getLoggedEmployee().getGroup() == 1) {
            // Otherwise the field keeps the visibility set by its layout; its text is sent either
            // way.
            discount.setVisibility(View.VISIBLE);
        }
        customer_address_info.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE removes the address block from the layout; its fields are still read and
                // sent below.
                customer_address_info_wrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only emptiness is checked here, not the email format as in the quick-create
                // path.
                if(email.getText().toString().isEmpty()){
                    Toast.makeText(context,context.getResources().getString(R.string.EmailIsNeed),Toast.LENGTH_SHORT).show();
                    return;
                }

                JsonObject customerJson = new JsonObject();
                customerJson.addProperty("invoice_name", fullname.getText().toString());
                customerJson.addProperty("invoice_email", email.getText().toString());
                // Sent as raw text; only the local copy is parsed into a number.
                customerJson.addProperty("customer_discount", discount.getText().toString());
                customerJson.addProperty("ic", billing_ico.getText().toString());
                customerJson.addProperty("dic", billing_dic.getText().toString());
                customerJson.addProperty("invoice_street", billing_street.getText().toString());
                customerJson.addProperty("invoice_city", billing_city.getText().toString());
                customerJson.addProperty("invoice_postcode", billing_postcode.getText().toString());
                customerJson.addProperty("delivery_name", delivery_name.getText().toString());
                customerJson.addProperty("delivery_street", delivery_street.getText().toString());
                customerJson.addProperty("delivery_city", delivery_city.getText().toString());
                customerJson.addProperty("delivery_postcode", delivery_postcode.getText().toString());
                customerJson.addProperty("delivery_telephone", delivery_telephone.getText().toString());
                customerJson.addProperty("id", "new");

                final WelrarioAPI interfaceService = base.getInterfaceService();

                pDialog.show(context.getResources().getString(R.string.PleaseWait));
                Call<JsonObject> call = interfaceService.createCustomer(base.getAuthToken(), base.getDeviceId_2(), customerJson);

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject jsonObject = response.body();
                        try {
                            // Same success and null handling as the quick-create path.
                            if (jsonObject.get("err").getAsInt() == 0) {

                                JsonElement jsonData = jsonObject.get("data").getAsJsonObject().getAsJsonObject();

                                Customers c = new Customers();

                                c.setCustomerId(jsonData.getAsJsonObject().get("id").getAsInt());
                                c.setFullName(fullname.getText().toString());
                                c.setEmail(email.getText().toString());
                                try {
                                    // Parses the trimmed text, e.g. " 15 " gives 15; empty or
                                    // non-numeric text throws NumberFormatException and falls back
                                    // to 0.
                                    c.setDefault_discout(Integer.valueOf(discount.getText().toString().trim()));
                                } catch (NullPointerException | NumberFormatException ex) {
                                    c.setDefault_discout(0);
                                }

                                // The ascii value comes from the full name here, not from the
                                // email.
                                String ascii = Normalizer.normalize(fullname.getText().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                                c.setAscii(ascii);
                                c.save();

                                onEventListner.updateCustomer(c);

                                // Closes the form first, then the search dialog, which fires
                                // closeCustomerDialog.
                                dialog.dismiss();

                                CustomerDialog.this.dialog.dismiss();
                            }
                        } catch (NullPointerException ex) {

                            Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                        }
                        pDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        /** Hide on fail */
                        pDialog.dismiss();
                        // Unlike the quick-create path, a transport failure shows the offline
                        // message.
                        Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                        call.cancel();
                    }
                });
            }
        });
        dialog.show();
    }
}
