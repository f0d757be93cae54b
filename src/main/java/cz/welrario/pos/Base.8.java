package cz.welrario.pos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Base extends AppCompatActivity {

    public static int STATUS_CREATE;
    public static long pref_last_invoice_id;
    BaseInterface onExecuteListner;
    protected LoadingDialog pDialog;
    private Context context;

    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();


    class sendOrderToBo extends AsyncTask<Long, String, String> {

        private final Orders order;

        public sendOrderToBo(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... Long) {
            // Orders still in STATUS_CREATE are never sent. The task returns here without locking,
            // flagging or saving the order.
            if (order.getStatus() == Base.STATUS_CREATE) {
                return null;
            }

            // The lock flag is saved before the payload is built. A second task started for the
            // same order then takes the else branch and only marks it pending, so it never builds
            // a second request for that order.
            if (!order.isLocked()) {
                order.setLocked(true);
                order.save();

                // dataItemsInInvoice is a static list shared by every task in this class. Each of
                // the three tasks clears it, and none of them fills it.
                dataItemsInInvoice.clear();

                //seznam vsech polozek patricici pod order
                Iterator iterator = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).where("dependent_item IS NULL").execute().iterator();
                JsonObject requestObject = new JsonObject();
                JsonObject order1 = new JsonObject();
                JsonObject eet = new JsonObject();
                JsonArray items = new JsonArray();
                JsonArray dependantItems = new JsonArray();
                JsonArray coupons = new JsonArray();
                JsonArray payments = new JsonArray();

                // The query above returns only top-level items (dependent_item IS NULL). Their
                // children are nested under each parent below, so no item appears twice in
                // "items".
                while (iterator.hasNext()) {
                    ItemsInOrder item = (ItemsInOrder) iterator.next();
                    JsonObject item_item1 = new JsonObject();
                    item_item1.addProperty("tax_id", item.getTax().getCloudId());
                    item_item1.addProperty("id", item.getCloudId());
                    item_item1.addProperty("tax_rate", item.getTax().getTax());
                    if (item.getItem() != null) {
                        item_item1.addProperty("item_id", String.valueOf(item.getItem().getCloud_id()));
                    } else {
                        // Items without a linked catalog item send item_id as the number 0, while
                        // linked items send their cloud id as a string.
                        item_item1.addProperty("item_id", 0);
                    }
                    item_item1.addProperty("note", item.getNote());
                    item_item1.addProperty("price", item.getPrice());
                    item_item1.addProperty("amount", item.getAmount());
                    item_item1.addProperty("discount_reason", item.getDiscountReason());
                    item_item1.addProperty("discount", String.valueOf(item.getDiscount()));
                    item_item1.addProperty("price_before_discount", String.valueOf(item.getPrice_before_discount()));
                    item_item1.addProperty("discount_in_amount", item.getDiscount_in_amount());
                    item_item1.addProperty("shipping_to_printer", item.getShippingToPrinter());
                    item_item1.addProperty("printer_id", item.getPrinter());
                    item_item1.addProperty("name", String.valueOf(item.getName()));

                    // The key is left out entirely unless the linked item has a positive liability
                    // tender.
                    if ((item.getItem() != null && item.getItem().getLiability_tender() > 0)) {
                        item_item1.addProperty("liability_tender_id", item.getItem().getLiability_tender());
                    }

                    // This runs one extra query per top-level item. Children are matched by the
                    // parent's local id, not its cloud id.
                    JsonArray dependent_items = new JsonArray();
                    for (ItemsInOrder dependent_item : new Select().from(ItemsInOrder.class)
                            .where("orders=" + order.getId())
                            .where("dependent_item=" + item.getId())
                            .execute()) {

                        JsonObject dependent_items_item = new JsonObject();
                        dependent_items_item.addProperty("id", dependent_item.getCloudId());

                        dependent_items_item.addProperty("tax_id", dependent_item.getTax().getCloudId());
                        dependent_items_item.addProperty("tax_rate", dependent_item.getTax().getTax());
                        if (dependent_item.getItem() != null) {
                            dependent_items_item.addProperty("item_id", String.valueOf(dependent_item.getItem().getCloud_id()));
                        } else {
                            dependent_items_item.addProperty("item_id", 0);
                        }
                        dependent_items_item.addProperty("note", dependent_item.getNote());
                        dependent_items_item.addProperty("price", dependent_item.getPrice());
                        dependent_items_item.addProperty("amount", dependent_item.getAmount());
                        dependent_items_item.addProperty("discount_reason", dependent_item.getDiscountReason());
                        dependent_items_item.addProperty("discount", String.valueOf(dependent_item.getDiscount()));
                        dependent_items_item.addProperty("price_before_discount", String.valueOf(dependent_item.getPrice_before_discount()));
                        dependent_items_item.addProperty("discount_in_amount", dependent_item.getDiscount_in_amount());
                        dependent_items_item.addProperty("shipping_to_printer", dependent_item.getShippingToPrinter());
                        dependent_items_item.addProperty("printer_id", item.getPrinter());
                        dependent_items_item.addProperty("name", String.valueOf(dependent_item.getName()));

                        if ((dependent_item.getItem() != null && dependent_item.getItem().getLiability_tender() > 0)) {
                            dependent_items_item.addProperty("liability_tender_id", dependent_item.getItem().getLiability_tender());
                        }

                        dependent_items.add(dependent_items_item);

                    }
                    item_item1.add("dependent_item", dependent_items);

                    items.add(item_item1);
                }


                // Each coupon is sent only as its cloud id, in string form.
                for (Coupons coupon : new Select().from(Coupons.class).where("orders = ?", order.getId()).execute()) {
                    JsonObject coupons_item = new JsonObject();
                    coupons_item.addProperty("coupon_id", String.valueOf(coupon.getCloudId()));
                    coupons.add(coupons_item);
                }

                for (PaymentsInOrders payment : new Select().from(PaymentsInOrders.class).where("orders = ?", order.getId()).execute()) {
                    JsonObject payment_item = new JsonObject();
                    // A NullPointerException from a payment's relations (payment type or currency)
                    // drops only that payment from "payments" and reports it to Sentry. The order
                    // and its other payments are still sent.
                    try {

                        long date = payment.getDate();
                        SimpleDateFormat date_formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date date_out = new Date(date);

                        payment_item.addProperty("id", Utils.isStringNullSet(String.valueOf(payment.getCloud_id()), "0"));
                        payment_item.addProperty("payment_id", String.valueOf(payment.getPayment().getCloudId()));
                        payment_item.addProperty("amount", String.valueOf(payment.getAmount()));
                        payment_item.addProperty("amount_received", String.valueOf(payment.getReceivedAmount()));
                        payment_item.addProperty("amount_tip", String.valueOf(payment.getTipAmount()));
                        payment_item.addProperty("currency_id", String.valueOf(payment.getCurrency().getCloudId()));
                        payment_item.addProperty("aid_identifier", Utils.isStringNullSet(payment.getAid_identifier(), ""));
                        payment_item.addProperty("receipt_number", Utils.isStringNullSet(payment.getReceiptNumber(), ""));
                        payment_item.addProperty("authorization_code", Utils.isStringNullSet(payment.getAuthorization_code(), ""));
                        payment_item.addProperty("batch_number", Utils.isStringNullSet(payment.getBatch_number(), ""));
                        payment_item.addProperty("card_number", Utils.isStringNullSet(payment.getCard_number(), ""));
                        payment_item.addProperty("card_type", Utils.isStringNullSet(payment.getCard_type(), ""));
                        payment_item.addProperty("date", Utils.isStringNullSet(date_formatter2.format(date_out), ""));
                        payment_item.addProperty("terminal_id", Utils.isStringNullSet(payment.getTerminal_id(), ""));
                        payment_item.addProperty("transaction_id", Utils.isStringNullSet(payment.getTransaction_id(), ""));
                        payment_item.addProperty("presentation_mode", Utils.isStringNullSet(payment.getPresentationMode(), ""));
                        payment_item.addProperty("sequence_number", Utils.isStringNullSet(payment.getSequenceNumber(), ""));
                        payment_item.addProperty("merchant_id", Utils.isStringNullSet(payment.getMerchantId(), ""));
                        payment_item.addProperty("transaction_type", Utils.isStringNullSet(payment.getTransactionType(), ""));
                        payment_item.addProperty("print_text", Utils.isStringNullSet(payment.getPrintText(), ""));
                        payment_item.addProperty("request", Utils.isStringNullSet(payment.getRequest(), ""));
                        payment_item.addProperty("response", Utils.isStringNullSet(payment.getResponse(), ""));
                        payment_item.addProperty("status_code", Utils.isStringNullSet(payment.getStatusCode(), ""));
                        // Booleans are sent as 1 or 0, not as JSON true or false.
                        payment_item.addProperty("reversal", payment.getReversal() ? 1 : 0);
                        payment_item.addProperty("pin_ok", payment.isPinOk() ? 1 : 0);

                        payments.add(payment_item);

                    } catch (NullPointerException e) {
                        Sentry.captureMessage("PaymentsInOrders send error " + e.getMessage());
                    }
                }

                // Any exception while filling order1 is only logged. The request is still
                // assembled and sent, carrying whatever order keys were added before the failure.
                try {
                    long date = order.getDate_of_created();
                    // The pattern has no zone field, so times are formatted in the device's
                    // default time zone and sent without an offset.
                    SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date date_out = new Date(date);

                    long last_changed = order.getDate_of_last_changed();
                    SimpleDateFormat date_last_changed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date last_changed_out = new Date(last_changed);

                    long date_paid = order.getDate_of_paid();
                    SimpleDateFormat date_formatter3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date date_paid_out = new Date(date_paid);


                    Shifts shift = order.getShift();
                    // shift_id, employee_id, customer_id and table_id are sent only when the
                    // relation exists; otherwise the key is absent.
                    if (shift != null) {
                        order1.addProperty("shift_id", order.getShift().getCloudId());
                    }

                    if (order.getEmployee() != null) {
                        order1.addProperty("employee_id", (order.getEmployee().getCloudId()));
                    }

                    order1.addProperty("invoice_id", String.valueOf(order.getInvoiceId()));

                    // The cloud id is sent only once it is positive. Before that the order is
                    // identified by its uuid alone.
                    if (order.getCloudId() > 0) {
                        order1.addProperty("id", String.valueOf(order.getCloudId()));
                    }

                    order1.addProperty("uuid", String.valueOf(order.getUuid()));
                    order1.addProperty("note", String.valueOf(order.getRealName()));
                    order1.addProperty("total_accepted", order.getCostTotal());

                    if (order.getPayment_option() != null) {
                        order1.addProperty("payment_id", order.getPayment_option().getCloudId());
                        if (order.getPayment_option().getCash_tender()) {
                            // "rounded" is the difference between the rounded and the exact total,
                            // sent only for cash tenders. For example, a total of 99.6 rounded to
                            // 100 gives 0.4.
                            order1.addProperty("rounded", order.getRoundedCost() - order.getCostTotal());
                        }
                    }

                    order1.addProperty("date_of_created", String.valueOf(date_formatter.format(date_out)));
                    // date_of_paid and date_of_pickup are sent only for positive timestamps.
                    // date_of_created and date_of_last_changed are always sent, so a zero there
                    // formats as the epoch in the device time zone.
                    if (date_paid > 0) {
                        order1.addProperty("date_of_paid", String.valueOf(date_formatter3.format(date_paid_out)));
                    }

                    if (order.getDate_of_pickup() > 0) {
                        order1.addProperty("date_of_pickup", String.valueOf(date_formatter.format(new Date(order.getDate_of_pickup()))));
                    }

                    order1.addProperty("date_of_last_changed", String.valueOf(date_last_changed.format(last_changed_out)));
                    order1.addProperty("discount", String.valueOf(order.getDiscount()));
                    order1.addProperty("discount_reason", String.valueOf(order.getDiscount_reason()));
                    order1.addProperty("status_id", order.getStatus());

                    // "eet" is 1 exactly when getNeed_send_to_eet() is true, and 0 otherwise.
                    order1.addProperty("eet", order.getNeed_send_to_eet() ? 1 : 0);
                    order1.addProperty("street", order.getStreet());
                    order1.addProperty("city", order.getCity());
                    order1.addProperty("postcode", order.getPostcode());
                    order1.addProperty("city", order.getEmail());
                    order1.addProperty("city", order.getPhone());
                    order1.addProperty("delivery_note", order.getNote());
                    order1.addProperty("city", order.getCity());
                    order1.addProperty("city", order.getCity());
                    // The eet object is filled only when fik or pkp is non-empty. Otherwise an
                    // empty "eet" object is sent.
                    if (!order.getFik().isEmpty() || !order.getPkp().isEmpty()) {
                        eet.addProperty("fik", order.getFik());
                        eet.addProperty("bkp", order.getBkp());
                        eet.addProperty("pkp", order.getPkp());
                        eet.addProperty("rezim", order.getRezim());
                        eet.addProperty("dic_popl", order.getDic_popl());
                        eet.addProperty("id_provoz", order.getId_provoz());
                        eet.addProperty("id_pokl", order.getId_pokl());
                    }
                    if (order.getNeed_send_to_eet()) {
                        order1.addProperty("eet", 1);
                    }
                    if (order.getCustomer() != null) {
                        order1.addProperty("customer_id", (order.getCustomer().getCustomerId()));
                    }

                    if (order.getTable() != null) {
                        order1.addProperty("table_id", (order.getTable().getCloud_id()));
                    }
                } catch (Exception e) {
                    Log.e("orderdata", e.getMessage());
                    Log.e("orderdata", e.toString());
                }

                Log.e("orderdata", order1.toString());

                requestObject.add("order", order1);
                requestObject.add("items", items);
                requestObject.add("coupons", coupons);
                requestObject.add("payments", payments);
                requestObject.add("eet", eet);
                // This reads the static value at the moment the task runs, so a later change to
                // pref_last_invoice_id does not affect a request already built.
                requestObject.addProperty("last_invoice_id", pref_last_invoice_id);

                // The pending flag is saved before the request goes out, so the order stays marked
                // for sending even if the process ends during sendOrderToBO.
                order.setNeed_send_to_bo(true);
                order.save();
                Log.e("OrdersModel", requestObject.toString() + ": odesilani na bo");
                sendOrderToBO(order, requestObject);

            } else {
                //pokud je zamknuty, pouze to zaevidujeme
                order.setNeed_send_to_bo(true);
                order.save();
                Log.e("OrdersModel", order.getId() + ": waiting");
                // A locked order gets no request. It is only flagged as pending, and the listener
                // is told the transaction finished.
                onExecuteListner.FinishTransaction(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {


            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(8);


            pDialog.dismiss();
        }
    }

    /**
     * Sends a deposit and its elements. Notification 7 is shown while the task runs and cleared
     * when it finishes.
     */
    class sendDepositToBo extends AsyncTask<Long, String, String> {

        private final Deposit deposit;

        public sendDepositToBo(Deposit deposit) {
            this.deposit = deposit;
        }


        /**
         * Notification 7 is shared with sendDeprecationToBo, so whichever of the two tasks
         * finishes first removes it.
         */
        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(7,
                    R.drawable.ic_cloud_queue_white_24dp,
                    context.getResources().getString(R.string.SavingInBackoffice),
                    "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... Long) {
            dataItemsInInvoice.clear();
            Iterator iterator = new Select().from(DepositElement.class).where("deposit=" + deposit.getId()).execute().iterator();

            JSONObject info = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                info.put("type", deposit.getDepositType());
                // context must be a MainBackofficeActivity, because a ClassCastException here is
                // not caught. With no logged-in employee, putting null removes the key from the
                // org.json object.
                info.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);
                info.put("name", deposit.getNote());
            } catch (JSONException e) {
            }

            // elements that fail to convert are skipped, the rest is still sent
            while (iterator.hasNext()) {
                DepositElement item = (DepositElement) iterator.next();
                try {
                    JSONObject item_item = new JSONObject();
                    item_item.put("id", item.getElement().getCloudId());
                    item_item.put("note", item.getNote());
                    item_item.put("quantity", item.getAmount());
                    item_item.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);

                    items.put(item_item);
                } catch (JSONException e1) {
                }
            }


            // The pending flag is saved before the request is sent.
            deposit.setNeedSendToBo(true);
            deposit.save();

            JsonObject requestObject = new JsonObject();
            // Both arrays are added as JSON text strings inside the Gson object, not as nested
            // objects, so the receiver has to parse "deposits" and "info" a second time.
            requestObject.addProperty("deposits", items.toString());
            requestObject.addProperty("info", info.toString());

            sendDepositToBoRetrofit(deposit, requestObject);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(7);
        }
    }

    /**
     * Sends an order's items in the same shape as a deposit, under the keys "deposits" and "info".
     */
    class sendDeprecationToBo extends AsyncTask<Long, String, String> {

        private final Orders order;

        public sendDeprecationToBo(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(7,
                    R.drawable.ic_cloud_queue_white_24dp,
                    context.getResources().getString(R.string.SavingInBackoffice),
                    "");
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... Long) {
            // The creation time is replaced with the current time, and the change is persisted by
            // the save below.
            order.setDate_of_created(System.currentTimeMillis());

            dataItemsInInvoice.clear();
            // Unlike sendOrderToBo, this query has no dependent_item filter, so dependent items
            // are listed flat next to their parents.
            Iterator iterator = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute().iterator();

            JSONObject info = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                info.put("type", order.getStatus());
                // When context is not a MainBackofficeActivity, employee_id is simply left out and
                // the rest of info is still filled.
                try {
                    info.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);
                } catch (ClassCastException e) {
                }
                info.put("name", order.getName());
            } catch (JSONException e) {
            }

            // items that fail to convert are skipped, the rest is still sent
            while (iterator.hasNext()) {
                ItemsInOrder item = (ItemsInOrder) iterator.next();
                try {
                    JSONObject item_item = new JSONObject();
                    item_item.put("id", item.getItem().getCloud_id());
                    item_item.put("note", item.getNote());
                    item_item.put("quantity", item.getAmount());
                    try {
                        item_item.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);
                    } catch (ClassCastException e) {
                    }
                    items.put(item_item);
                } catch (JSONException e) {
                }
            }


            // The order is taken out of the eet queue and marked for back-office sending, and both
            // flags are saved before the request.
            order.setNeed_send_to_eet(false);
            order.setNeed_send_to_bo(true);
            order.save();

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("deposits", items.toString());
            requestObject.addProperty("info", info.toString());

            sendDeprecationToBoRetrofit(order, requestObject);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(7);
        }
    }

}
