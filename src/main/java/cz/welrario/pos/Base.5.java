package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Base extends AppCompatActivity {

    SharedPreferences preferences;
    public static String cPref_ticket_operator = "";
    BaseInterface onExecuteListner;
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;
    String auth_token = null;
    String device_id = null;
    private Context context;

    public Customers saveCustomerByJson(JsonElement data) {
        Customers customer = new Select().from(Customers.class).where("customerId = ?", data.getAsJsonObject().get("id").getAsLong()).executeSingle();

        // This is an upsert keyed by the cloud id. A new row gets its customerId set once, and
        // both branches then write the same fields from the JSON.
        if (customer == null) {
            customer = new Customers();
            customer.setCustomerId(data.getAsJsonObject().get("id").getAsInt());
            customer.setFullName(data.getAsJsonObject().get("invoice_name").getAsString());
            customer.setNote(ifNullString(data.getAsJsonObject().get("note"), ""));
            customer.setAvatar("https://cdn.vendor.example/images/content-size/" + data.getAsJsonObject().get("image_src").getAsString());
            // NFD splits accented letters into a base letter plus combining marks, and the marks
            // are then dropped as non-ASCII. For example, "Čapek" becomes "Capek".
            customer.setAscii(java.text.Normalizer.normalize(data.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            // The key must be present, because Gson's get returns null for a missing key and
            // isJsonNull would then throw. A JSON null stores a discount of 0.
            if (data.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customer.setDefault_discout(0);
            } else {
                customer.setDefault_discout(data.getAsJsonObject().get("customer_discount").getAsInt());
            }
            // A JSON null credit is stored as 0.0.
            if (data.getAsJsonObject().get("credit").isJsonNull()) {
                customer.setCredit(0.0);
            } else {
                customer.setCredit(data.getAsJsonObject().get("credit").getAsDouble());
            }
            customer.setContact(data.getAsJsonObject().get("contact").getAsString());
            customer.setDelivery_address(data.getAsJsonObject().get("delivery_address").getAsString());
            customer.setBilling_address(data.getAsJsonObject().get("billing_address").getAsString());
            customer.setBarcode(ifNullString(data.getAsJsonObject().get("barcode"), ""));
            customer.setEmail(ifNullString(data.getAsJsonObject().get("invoice_email"), ""));
            customer.save();
        } else {
            customer.setFullName(data.getAsJsonObject().get("invoice_name").getAsString());
            customer.setNote(ifNullString(data.getAsJsonObject().get("note"), ""));
            customer.setAvatar("https://cdn.vendor.example/images/content-size/" + data.getAsJsonObject().get("image_src").getAsString());
            customer.setAscii(java.text.Normalizer.normalize(data.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            if (data.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customer.setDefault_discout(0);
            } else {
                customer.setDefault_discout(data.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (data.getAsJsonObject().get("credit").isJsonNull()) {
                customer.setCredit(0.0);
            } else {
                customer.setCredit(data.getAsJsonObject().get("credit").getAsDouble());
            }
            customer.setContact(data.getAsJsonObject().get("contact").getAsString());
            customer.setDelivery_address(data.getAsJsonObject().get("delivery_address").getAsString());
            customer.setBilling_address(data.getAsJsonObject().get("billing_address").getAsString());
            customer.setBarcode(ifNullString(data.getAsJsonObject().get("barcode"), ""));
            customer.setEmail(ifNullString(data.getAsJsonObject().get("invoice_email"), ""));
            customer.save();
        }

        return customer;
    }

    public void pullOrder(Long uid) {
        Call<JsonObject> call = getInterfaceService().getOrder(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // Only err == 0 is acted on; any other code is ignored without notice.
                if (body.get("err").getAsInt() == 0) {
                    // The saved order is passed straight to the listener.
                    onExecuteListner.UpdateOrder(saveOrderByJson(body.get("data").getAsJsonObject(), true, true));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }

    public void pullItem(Long uid) {
        Call<JsonObject> call = getInterfaceService().getItem(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    saveItemByJson(body.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }

    public void pullElementByItem(Long uid) {

        Call<JsonObject> call = getInterfaceService().getElementByItem(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    saveElementByItem(body.get("data").getAsJsonObject());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }

    public void pullButtonByItem(Long uid) {

        Call<JsonObject> call = getInterfaceService().getButtonByItem(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    saveButtonsByJson(body.get("data").getAsJsonArray());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });

    }

    /**
     * Přepočtení kreditu uživatele a jeho vytažení z cloudu
     */
    public void pullCustomer(Long uid) {


        Call<JsonObject> call = getInterfaceService().reloadCredit(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    // The server recalculates the credit, and the returned customer is saved
                    // locally before the listener gets it.
                    onExecuteListner.UpdateCustomer(saveCustomerByJson(body.get("data").getAsJsonObject()));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }


    public Orders createCloneOrder(Orders sourceOrder, int newStatus, boolean returnMode, boolean minus) {


        Orders returns = new Orders(context, this);
        returns.setStatus(newStatus);
        returns.setCustomer(sourceOrder.getCustomer());
        // This cast requires context to be a MainBackofficeActivity; any other context throws
        // ClassCastException.
        returns.setEmployee(((MainBackofficeActivity) context).getLoggedEmployee());
        returns.setDate_of_created(System.currentTimeMillis());
        returns.setDiscount(sourceOrder.getDiscount());
        returns.setDiscount_reason(sourceOrder.getDiscount_reason());
        returns.setName(sourceOrder.getName());
        if (returnMode) {
            // Only return mode links the clone back to its source order.
            returns.setDependentOrder(sourceOrder);
        }
        // The clone is saved before any rows are copied, so each copied row can point at its id
        // through setOrders.
        returns.save();

        // The copy takes every row of the source order. A source without rows yields an empty
        // clone that is still saved.
        List<ItemsInOrder> relatedItemsInOrder = new Select().from(ItemsInOrder.class).where("orders=?", sourceOrder.getId()).execute();
        for (ItemsInOrder row: relatedItemsInOrder) {

            ItemsInOrder nRow = new ItemsInOrder();
            nRow.setDiscount(row.getDiscount());
            nRow.setItem(row.getItem());
            nRow.setName(row.getName());
            // The copy's amount is the negated source amount only when minus is set, and zero
            // otherwise, while amountReturn is always negated. For a source row of 3, minus=true
            // gives amount -3 and amountReturn -3, and minus=false gives amount 0 and amountReturn
            // -3.
            nRow.setAmount(minus ? -row.getAmount() : 0);
            nRow.setAmountReturn(-row.getAmount());
            nRow.setNote(row.getNote());
            nRow.setNameOfDiscount(row.getNameOfDiscount());
            nRow.setOrders(returns);
            nRow.setPrice(row.getPrice());
            nRow.setTax(row.getTax());
            nRow.save();


        }
        return returns;
    }

    public boolean isVatPayer() {
        return preferences.getBoolean("pref_vat_payer", true);
    }

    public String getSalesChannelName() {
        return preferences.getString("pref_ticket_name", "Pokladna");
    }

    public boolean isEETReady() {
        return preferences.getBoolean("pref_eet", false);
    }

    public boolean isEETDefault() {
        // This is true only when EET itself is enabled, whatever the default flag says.
        return isEETReady() && preferences.getBoolean("pref_eet_default", true);
    }


    public Employees getLoggedEmployee() {
        // The default id of 0 means no employee is logged in, and the select then returns null.
        return new Select().from(Employees.class).where("id=?", preferences.getLong("system_logged_employee", 0)).executeSingle();
    }

    public List<Buttons> getBestSellers() {

        List<Buttons> popularItems = new ArrayList<Buttons>();

        // The query counts sold amounts per item across orders with status 1. It keeps items that
        // are not inventoried, may be sold over stock, or still have quantity, and returns at most
        // the 30 best by summed amount.
        List<Buttons> sortedItems = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i.id").join(ItemsInOrder.class).as("iio").on("iio.item = i.id").join(Orders.class).as("o").on("iio.orders = o.id").where("o.status=1 AND date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))>date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))-(60*60*24*30) AND (i.inventory = 0 OR (i.sell_over_stock = 1 OR i.quantity>0))").orderBy("sum(amount) DESC").groupBy("iio.item").limit(30).execute();

        // The results are copied into a new list.
        for (Iterator<Buttons> iter = sortedItems.iterator(); iter.hasNext(); ) {
            Buttons item = iter.next();
            popularItems.add(item);
       }
        return popularItems;
    }


    // Drops rows with zero amount and merges each remaining row into a matching row of the same order
    public void flattenOrder(Orders order, boolean permitDepeneded) {

            ItemsInOrder rootRow = null;
            List<ItemsInOrder> relatedItemsInOrder = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();
            for (ItemsInOrder itemInOrder : relatedItemsInOrder) {
                // Rows with a zero amount are removed outright and never merged.
                if (itemInOrder.getAmount() == 0) {
                    itemInOrder.delete();
                } else {

                    // Rows without an item are kept as they are and never merged.
                    if (itemInOrder.getItem() != null) {
                        // A root row must be a plain row of the same order with the same item,
                        // name, tax and printer, an empty note and no weighing. Without
                        // permitDepeneded, rows carrying a dependent item cannot act as a root.
                        if (permitDepeneded) {
                            rootRow = (ItemsInOrder) new Select().from(ItemsInOrder.class).where("item =?", itemInOrder.getItem().getId()).where("note =?", "")
                                    .where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false)
                                    .where("name =?", itemInOrder.getName()).where("tax =?", itemInOrder.getTax().getId())
                                    .where("discount =?", itemInOrder.getDiscount()).where("discount_in_amount =?", itemInOrder.getDiscount_in_amount())
                                    .where("discount_reason =?", itemInOrder.getNameOfDiscount()).where("printer =?", itemInOrder.getPrinter()).where("orders =?", order.getId())
                                    .where("id !=?", itemInOrder.getId()).executeSingle();
                        } else {
                            rootRow = (ItemsInOrder) new Select().from(ItemsInOrder.class).where("item =?", itemInOrder.getItem().getId()).where("note =?", "")
                                    .where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false).where("name =?", itemInOrder.getName())
                                    .where("tax =?", itemInOrder.getTax().getId()).where("discount =?", itemInOrder.getDiscount()).where("discount_in_amount =?", itemInOrder.getDiscount_in_amount())
                                    .where("discount_reason =?", itemInOrder.getNameOfDiscount()).where("printer =?", itemInOrder.getPrinter()).where("orders =?", order.getId())
                                    .where("id !=?", itemInOrder.getId()).where("dependent_item IS NULL").executeSingle();
                        }
                        if (rootRow != null) {
                            // The row is merged into the root and then deleted. For example, a
                            // root of 2 and a row of 3 leave one row with amount 5, and
                            // shipped-to-printer and return counts are summed the same way.
                            rootRow.setAmount(rootRow.getAmount() + itemInOrder.getAmount());
                            rootRow.setShippingToPrinter(rootRow.getShippingToPrinter() + itemInOrder.getShippingToPrinter());
                            rootRow.setAmountReturn(rootRow.getAmountReturn() + itemInOrder.getAmountReturn());
                            // The merged row's creation time is reset to now.
                            rootRow.setDate_of_created(System.currentTimeMillis());
                            rootRow.save();
                            itemInOrder.delete();
                        }
                    }
                }
            }

    }

    public String getPref_eet_sign() {
        return preferences.getString("pref_default_eet_sign", "Zaslat do EET");
    }

    public String getLanguageCode() {
        return preferences.getString("pref_language_code", "cs");
    }

    public boolean getPref_ask_on_item_name() {
        return preferences.getBoolean("pref_ask_on_name_of_item_in_calc", true);
    }


    public boolean isPrintButtonChecked() {
        return preferences.getBoolean("pref_print_button", true);
    }

    public boolean isAllowChangeSalesChannel() {
        return preferences.getBoolean("pref_allow_change_sales_channel", true);
    }

    public boolean isAllowShowChangeLog() {
        return preferences.getBoolean("pref_allow_show_changelog", false);
    }

    public boolean isAllowPrintNoteToReceipt() {
        return preferences.getBoolean("pref_allow_print_note_on_receipt", false);
    }

    public boolean isAllowChangeEETSet() {
        return preferences.getBoolean("pref_allow_change_eet_cert", true);
    }

    public org.json.JSONObject getEETdata() throws JSONException {
        // An unset preference yields an empty object. A malformed value throws JSONException, and
        // the setters below then leave the stored data unchanged.
        return new org.json.JSONObject(preferences.getString("pref_eet_data", "{}"));
    }

    public boolean getEETShortReceipt() {
        return preferences.getBoolean("pref_print_eet_button", false);
    }

    public boolean isEETToggle() {
        return preferences.getBoolean("pref_eet_toggle", true);
    }

    public int getDefaultScreen() {
        return preferences.getInt("pref_default_screen", 0);
    }

    public ArrayList<String> getCustomButtons() throws JSONException {
        try {
            ArrayList<String> customButtons = new ArrayList<>();
            // The preference holds a JSON array of button objects, and only those with activated
            // == 1 are returned, as their JSON text.
            JSONArray jsonArr = new JSONArray(preferences.getString("pref_custom_buttons", "[]"));

            for (int i = 0, count = jsonArr.length(); i < count; i++) {
                // An entry that is not an object or lacks "activated" is skipped alone, without
                // dropping the others.
                try {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    if (jsonObj.getInt("activated") == 1) {
                        customButtons.add(jsonArr.get(i).toString());
                    }
                } catch (JSONException e) {

                }
            }
            return customButtons;

        } catch (org.json.JSONException e) {
            return new ArrayList<>();
        }
    }

    public int getUserId() {
        int uid = 0;
        try {
            // If preferences is not yet set, the NullPointerException is swallowed and 0 is
            // returned.
            uid = preferences.getInt("pref_user_id", 0);
        } catch (NullPointerException e) {

        }
        return uid;
    }

    public void setEETDIC(String DIC) {
        try {
            // Each setter reads the whole EET object, changes one key and writes it all back, so
            // other keys are kept.
            org.json.JSONObject eetData = getEETdata();
            eetData.put("dic_popl", DIC);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            // commit writes synchronously, so a following getEETdata sees the new value.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setEETIdProvozovny(String IdProvozovny) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("id_provoz", IdProvozovny);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setEETNameOfCashdesk(String nameOfDesk) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("id_pokl", nameOfDesk);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEETPassword(String password) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("pkcs12password", password);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEETRezim(boolean mode) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("rezim", mode);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void editEET(JsonObject data) {
        new editEETASync(data).execute();

    }
    class editEETASync extends AsyncTask<Orders, String, Integer> {
        private final JsonObject data;

        public editEETASync(JsonObject data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.UploadEETsettingsToCloud));
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Orders... params) {
            addEETRetrofit(data);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            pDialog.dismiss();
        }
    }
    private void addEETRetrofit(JsonObject data) {
        Call<JsonObject> call = getInterfaceService().editEET(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();

                try {
                    // An empty message means success; otherwise the server's msg text is passed
                    // on.
                    if (body.get("err").getAsInt() == 0) {
                        onExecuteListner.SendMessage("");
                    } else {
                        onExecuteListner.SendMessage(body.get("msg").getAsString());
                    }
                } catch (NullPointerException e) {
                    onExecuteListner.SendMessage(body.get("msg").getAsString());
                }

            }


            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }
        });
    }


    public boolean isAllowReturnToHomepageOfLibraryByAddItem() {
        return preferences.getBoolean("pref_return_to_hp_of_library_by_add_item", false);
    }

    public void EmailInvoice(Orders order, String email) {
        JsonObject data = new JsonObject();
        data.addProperty("id", order.getCloudId());
        data.addProperty("email", email);
        Call<JsonObject> call = getInterfaceService().emailReceipt(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The flag is cleared on any HTTP response, including error statuses, because the
                // body is not checked.
                order.setNeed_send_email(false);
                order.save();
                onExecuteListner.UpdateOrder(order);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the flag is cleared in memory only and not saved, so the stored order
                // keeps it.
                order.setNeed_send_email(false);
                onExecuteListner.UpdateOrder(order);
                call.cancel();
            }


        });
    }

    public String getPaymentCardMerchantInfo() {
        // This falls back to the static operator string as it stands at call time.
        return preferences.getString("pref_paymentcard_merchant_info", cPref_ticket_operator);
    }


    public boolean isActiveShiftModule() {
        return preferences.getBoolean("pref_use_shifts", false);
    }

    public void getOrdersFromBo() {
        ((MyApplication) context.getApplicationContext()).showStatus(0, 1, "");
        new OrdersFromBoAsync().execute();
    }

    class OrdersFromBoAsync extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(3, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.DownloadOrders), "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            JsonObject data = new JsonObject();
            data.addProperty("status", STATUS_ORDER);
            getOrders(data);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(3);
        }
    }

    private void getOrders(JsonObject data) {
        Call<JsonObject> call = getInterfaceService().getOrders(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();

                try {
                    // Every order in the array is saved before the listener hears of success.
                    if (body.get("err").getAsInt() == 0) {
                        JsonArray jArray = body.get("data").getAsJsonArray();
                        for (int i = 0; i < jArray.size(); i++) {
                            JsonElement orderEl = jArray.get(i);
                            saveOrderByJson(orderEl, true, false);
                        }
                        onExecuteListnerCheckOrders.SyncWithBackoffice(true);
                    } else {
                        // An error code is turned into a NullPointerException so it shares the
                        // catch path below. That path marks the backoffice offline and reports a
                        // failed sync.
                        throw new NullPointerException(body.get("msg").toString());

                    }
                    ((MyApplication) context.getApplicationContext()).cancelStatus(0);
                } catch (NullPointerException e) {
                    ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                    onExecuteListnerCheckOrders.SyncWithBackoffice(false);
                    ((MyApplication) context.getApplicationContext()).cancelStatus(0);

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                onExecuteListnerCheckOrders.SyncWithBackoffice(false);
                ((MyApplication) context.getApplicationContext()).cancelStatus(0);
                call.cancel();
            }
        });
    }

    public ExchangeRates getCurrencyMode() {

        // The default id of 0 selects no rate, so the result is null until a mode is set.
        return new Select().from(ExchangeRates.class).where("id=?", preferences.getLong("pref_currency_mode", 0)).executeSingle();
    }

    public void setCurrencyMode(ExchangeRates oneRate) {
        SharedPreferences.Editor editor = preferences.edit();
        // oneRate must already be saved so that its id is set, since unboxing a null id throws.
        editor.putLong("pref_currency_mode", oneRate.getId());
        editor.commit();
    }
}
