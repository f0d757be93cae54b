/*
 * Runs a polling loop that lets the Qerko payment service read open orders from the local database
 * and settle them. Every second, if no exchange is in flight, updateThread sends an empty poll.
 * Each server response names a method. The matching handler answers it with a JSON reply that
 * carries the command's uuid, and sendPool sends that reply as the next poll. The inProcess flag
 * gates the loop: sendPool sets it, and it is cleared when a command needs no reply, when a
 * handler finds nothing to answer, or sixty seconds after a failed call. Payment commands split,
 * lock, pay and close orders through the ActiveAndroid models and announce changes with a
 * QERKO_UPDATE broadcast.
 */
package cz.welrario.pos.qerko;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.api.QerkoAPI;
import cz.welrario.pos.api.ServiceQerkoGenerator;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started service whose fields are shared by the tick runnable, the Retrofit callback and the
 * command handlers.
 */
public class QerkoService extends Service {

    /**
     * Supplies the API key, currency mode and logged-in employee, and is handed to orders created
     * by a split.
     */
    protected Base base;
    protected Context context;
    /**
     * Retrofit interface built once in onCreate; only its poll call is used.
     */
    protected QerkoAPI qerkoAPI;
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;
    /**
     * Created with the service instance, so it uses the Looper of the thread that constructs the
     * service; the polling tick is posted on it.
     */
    protected Handler customHandler = new Handler();
    /**
     * Set when sendPool enqueues a request and cleared when the exchange ends; while it is set the
     * tick does not send a new empty poll.
     */
    protected boolean inProcess = false;
    /**
     * uuid of the server command currently being answered; handlers copy it into their reply, and
     * paymentClosed leaves it unchanged.
     */
    protected String uuid = "";
    /**
     * Authorization value, built once in onCreate, so a changed API key takes effect only when the
     * service is created again.
     */
    protected String key = "";
    /**
     * Point-of-sale identifier sent with every poll.
     */
    protected String posId = "YOUR_QERKO_POS_ID";

    /**
     * Source tag set on coupons created from a Qerko discount that is not an order discount.
     */
    protected final static String COUPON_SOURCE_QERKO = "qerko";

    public QerkoService() {
    }

    /**
     * Prepares the API client and the bearer key; inProcess starts false so the first tick may
     * poll.
     */
    @Override
    public void onCreate() {
        this.inProcess = false;
        this.context = this;
        this.base = new Base(this, "");
        qerkoAPI = ServiceQerkoGenerator.createService(QerkoAPI.class);
        key = "Bearer " + this.base.getQerkoApiKey();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing inProcess lets polling resume even if an earlier request never finished.
        this.inProcess = false;
        // A zero delay sends the first poll at once; the runnable then reschedules itself.
        customHandler.postDelayed(updateThread, 0);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.inProcess = false;
        // Removing the pending tick stops the loop; otherwise the runnable would keep rescheduling
        // itself.
        customHandler.removeCallbacks(updateThread);
    }

    /**
     * Tick run every second on customHandler.
     */
    private Runnable updateThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // An empty body asks the server for its next command without answering anything.
            if (!inProcess) {
                // zaskrtnnout pool
                sendPool(new JsonObject());
            }

            // Rescheduled unconditionally, so the tick keeps running while a request is pending
            // and simply skips the poll.
            customHandler.postDelayed(this, 1000);
        }

    };

    /**
     * Answers getBill for the order with status 2 whose uuid is uid, which is the bill id this
     * service sent earlier. A missing order gets no reply, and inProcess is cleared so the tick
     * resumes empty polling. log is not read.
     */
    protected void getBill(String uid, String log) {
        JsonObject response = new JsonObject();
        JsonObject result = new JsonObject();
        response.addProperty("uuid", this.uuid);
        response.addProperty("calledMethod", "getBill");
        Orders order = new Select().from(Orders.class).where("status=? AND uuid=?", 2, uid).executeSingle();

        if (order == null) {
            this.inProcess = false;
            return;
        }

        JsonObject discount = new JsonObject();
        JsonArray items = new JsonArray();

        // The discount offer is filled only for a positive order discount; percent carries
        // getDiscount as text.
        if (order.getDiscount() > 0) {
            discount.addProperty("additionalData", "order_discount");
            discount.addProperty("name", order.getDiscount_reason());
            discount.addProperty("percent", String.valueOf(order.getDiscount()));
        }

        // Each order line becomes one bill item. id is the local row id, which paymentStart later
        // uses to find the line again, and price is getFinalPrice.
        List<ItemsInOrder> itemsIns = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
        JsonObject item = new JsonObject();
        for (ItemsInOrder i : itemsIns) {
            item = new JsonObject();
            item.addProperty("additionalData", "");
            item.addProperty("id", String.valueOf(i.getId())); // externi id itemu mozna getId
            item.addProperty("minQuantity", "1");
            item.addProperty("name", i.getName());
            item.addProperty("price", String.valueOf(i.getFinalPrice()));
            item.addProperty("quantity", String.valueOf(i.getAmount()));
            items.add(item);
        }

        result.addProperty("additionalData", "getTableContents");
        result.addProperty("created", order.getDate_of_created());
        result.addProperty("currency", "CZK");
        result.addProperty("denyDiscounts", false);
        result.addProperty("allowTip", true);
        result.addProperty("allowPartialPayment", true);
        result.addProperty("id", order.getUuid());
        result.addProperty("name", order.getName());

        // An empty discount object means no discount, so the key is left out rather than sent
        // empty.
        if (discount.size() > 0) {
            result.add("discountOffer", discount);
        }

        result.add("items", items);

        response.add("result", result);
        // The reply is itself the next poll, so sending it sets inProcess again.
        sendPool(response);
    }

    /**
     * Answers getTableContents. id is the table's cloud id as sent by getTableList, and the reply
     * lists every status-2 order on that table in the same bill shape getBill uses.
     */
    protected void getTableContents(String id, String log) {
        JsonObject json = new JsonObject();
        JsonObject obj = new JsonObject();
        JsonArray a;
        json.addProperty("uuid", this.uuid);
        json.addProperty("calledMethod", "getTableContents");

        Tables tables = new Select().from(Tables.class).where("cloud_id=?", id).executeSingle();

        if (tables == null) {
            this.inProcess = false;
            return;
        }

        // error nemuze byt pri neexistujcim stole, protoze v seznamu je ten stol.

        List<Orders> orders = new Select().from(Orders.class).where("status=? AND tables=?", 2, tables.getId()).execute();

        // A table with no orders is answered with an empty result array, so the server still gets
        // its reply.
        if (orders.size() == 0) {
            a = new JsonArray();
            json.add("result", a);
            sendPool(json);
            return;
        }


        JsonArray array = new JsonArray();

        // One bill object per order; a and discount are recreated on each pass so items and
        // discounts do not carry over between orders.
        for (Orders order : orders) {
            JsonObject tableObject = new JsonObject();
            a = new JsonArray();
            JsonObject discount = new JsonObject();

            if (order.getDiscount() > 0) {
                discount.addProperty("additionalData", "order_discount");
                discount.addProperty("name", order.getDiscount_reason());
                discount.addProperty("percent", String.valueOf(order.getDiscount()));
            }

            List<ItemsInOrder> itemsIns = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
            JsonObject item = new JsonObject();
            for (ItemsInOrder i : itemsIns) {
                item = new JsonObject();
                item.addProperty("additionalData", "");
                item.addProperty("id", String.valueOf(i.getId())); // externi id itemu mozna getId
                item.addProperty("minQuantity", "1");
                item.addProperty("name", i.getName());
                item.addProperty("price", String.valueOf(i.getFinalPrice()));
                item.addProperty("quantity", String.valueOf(i.getAmount()));
                a.add(item);
            }

            tableObject.addProperty("additionalData", "getTableContents");
            tableObject.addProperty("created", order.getDate_of_created());
            tableObject.addProperty("currency", "CZK");
            tableObject.addProperty("denyDiscounts", false);
            tableObject.addProperty("allowTip", true);
            tableObject.addProperty("allowPartialPayment", true);
            tableObject.addProperty("id", order.getUuid());
            tableObject.addProperty("name", order.getName());

            if (discount.size() > 0) {
                tableObject.add("discountOffer", discount);
            }

            tableObject.add("items", a);
            array.add(tableObject);
        }

        json.add("result", array);

        sendPool(json);
    }

    /**
     * Answers getTableList with every activated table in ordinal_number order; with no tables the
     * result is an empty array.
     */
    protected void getTableList() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", this.uuid); // uuid prijde z requestu kazdyho
        json.addProperty("calledMethod", "getTableList");

        // pokud nemam zadny tabulky tak co posilam?
        JsonArray array = new JsonArray();
        JsonObject table = new JsonObject();

        List<Tables> tables = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();

        for (Tables t : tables) {
            table = new JsonObject();

            // The cloud id is what getTableContents later receives back as its argument.
            table.addProperty("id", String.valueOf(t.getCloud_id()));
            table.addProperty("name", t.getName());
            table.addProperty("store", t.getCategory().getName());

            array.add(table);
        }

        json.add("result", array);
        sendPool(json);
    }

    /**
     * Sends one poll carrying json, which is either empty or a handler's reply, and dispatches on
     * the command the server returns.
     */
    protected void sendPool(JsonObject json) {

        SentryLogcatAdapter.e("qerko REQUEST", json.toString());

        // Every request carries the bearer key and posId; the response body is the server's next
        // command.
        Call<JsonObject> request = qerkoAPI.poll(
                this.key,
                this.posId,
                json
        );

        // Set before the call completes so the tick does not fire another poll while this one is
        // pending.
        this.inProcess = true;

        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject obj = response.body();

                    SentryLogcatAdapter.e("qerko RESPONSE", obj.toString());

                    switch (obj.get("method").getAsString()) {
                        case "noop":
                            break;
                        case "getTableList":
                            uuid = obj.get("uuid").getAsString();
                            getTableList();
                            return; // musi returnout jinak by to nastavino InProcess na false
                        // args[0] is the table cloud id.
                        case "getTableContents":
                            uuid = obj.get("uuid").getAsString();
                            getTableContents(obj.get("args").getAsJsonArray().get(0).getAsString(), null);
                            return; // musi returnout jinak by to nastavino InProcess na false
                        // args[0] is the order uuid that was sent as the bill id.
                        case "getBill":
                            uuid = obj.get("uuid").getAsString();
                            getBill(obj.get("args").getAsJsonArray().get(0).getAsString(), null);
                            return; // musi returnout jinak by to nastavino InProcess na false
                        // args[0] is the payment object with idBill, id, items, parts, discount
                        // and the tip amounts.
                        case "paymentStart":
                            uuid = obj.get("uuid").getAsString();

                            paymentStart(obj.get("args").getAsJsonArray());
                            return;
                        // args[0] is the Qerko payment id stored as the order's external id, and
                        // args[1] is its state; uuid is not updated because no reply is sent.
                        case "paymentClosed":
                            paymentClosed(
                                    obj.get("args").getAsJsonArray().get(0).getAsString(),
                                    obj.get("args").getAsJsonArray().get(1).getAsString()
                            );

                            break;
                        // args[0] is the payment id; the reply carries the receipt lines and the
                        // tax summary.
                        case "paymentProcessed":
                            uuid = obj.get("uuid").getAsString();
                            paymentProcessed(obj.get("args").getAsJsonArray().get(0).getAsString());

                            return;
                        // Unknown methods are reported to Sentry and then treated like noop.
                        default:
                            Sentry.captureMessage("Qerko method not init " + obj.get("method").getAsString());
                    }

                    // Reached only by noop, paymentClosed and unknown methods, which send no
                    // reply, so the next tick may poll again.
                    inProcess = false;

                } else {
                    // On an HTTP error inProcess stays true, so polling pauses for a minute before
                    // it is cleared.
                    pleaseWait();
                    Toast.makeText(context, response.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure pauses polling in the same way.
                pleaseWait();
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears inProcess after sixty seconds; until then every tick skips the poll. Each call
     * schedules its own reset.
     */
    protected void pleaseWait() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inProcess = false;
            }
        }, 60 * 1000); // 60 sekund
    }

    /**
     * Answers paymentProcessed with the receipt for the order whose external id is the Qerko
     * payment id. Item lines are collected before the lines noted qerkosale are deleted, so those
     * lines still appear on the receipt.
     */
    protected void paymentProcessed(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", this.uuid);
        json.addProperty("calledMethod", "paymentProcessed");

        JsonArray a = new JsonArray();
        JsonArray taxInfo = new JsonArray();
        JsonObject receiptInfo = new JsonObject();
        JsonObject result = new JsonObject();

        Orders order = new Select().from(Orders.class).where("external_id=?", id).executeSingle();

        if (order == null) {
            inProcess = false;
            return;
        }

        List<ItemsInOrder> itemsIns = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();

        JsonObject o = new JsonObject();
        for (ItemsInOrder i : itemsIns) {
            o = new JsonObject();
            o.addProperty("name", i.getName());
            o.addProperty("quantity", String.valueOf(i.getAmount()));
            o.addProperty("price", String.valueOf(i.getFinalPrice()));
            a.add(o);
        }

        // Runs before the payment lookup, so these lines are removed even when no Qerko payment is
        // found below.
        new Delete().from(ItemsInOrder.class).where("orders=" + order.getId()).where("note=?", "qerkosale").execute(); // vysekne vsechny itemy z orders, ktery jste pridaly

        // Finds this order's payment through the payment option with cloud id 17, the option
        // paymentStart attaches. Without it no receipt is sent and polling resumes.
        PaymentsInOrders po = new Select().from(PaymentsInOrders.class).as("pio").leftJoin(PaymentOptions.class).as("po").on("po.id = pio.payment").where("pio.orders=? AND po.cloudId=?", order.getId(), 17).executeSingle();

        if (po == null) {
            inProcess = false;
            return;
        }


        // The discount line uses getDiscountTotal as returned, while the coupon lines below negate
        // their amount.
        if (order.getDiscount() > 0) {
            o = new JsonObject();
            o.addProperty("name", order.getDiscount_reason());
            o.addProperty("quantity", String.valueOf(1));
            o.addProperty("price", String.valueOf(order.getDiscountTotal()));

            a.add(o);
        }

        if (order.getCoupons().size() > 0) {
            for (Coupons coupon : order.getCoupons()) {
                o = new JsonObject();
                o.addProperty("name", coupon.getName());
                o.addProperty("quantity", String.valueOf(1));
                o.addProperty("price", String.valueOf(-coupon.getAmount()));

                a.add(o);
            }
        }

        // A tip recorded by paymentStart from tipBrutto appears as its own receipt line named
        // Spropitné.
        if (po.getTipAmount() > 0) {
            o = new JsonObject();
            o.addProperty("name", "Spropitné");
            o.addProperty("quantity", String.valueOf(1));
            o.addProperty("price", String.valueOf(po.getTipAmount()));

            a.add(o);
        }

        // The tax summary below is read only after this save.
        order.save(); // pro recalculaci
        List<Taxes> taxesList = new Select().from(Taxes.class).where("used =?", true).execute();
        JsonObject tax = null;

        // Only tax rates in use that have a non-zero base on this order are listed; rate, base and
        // tax are sent as text.
        for(Taxes t : taxesList){
            if(order.getZakladTotalByTax(t) != 0){
                tax = new JsonObject();

                tax.addProperty("name", t.getLegend());
                tax.addProperty("rate", String.valueOf(t.getTax()));
                tax.addProperty("base", String.valueOf(order.getZakladTotalByTax(t)));
                tax.addProperty("tax", String.valueOf(order.getTaxTotalByTax(t)));

                taxInfo.add(tax);
            }
        }


        // ISO 8601 timestamp with zone offset
        receiptInfo.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(order.getDate_of_last_changed()));
        // The order uuid doubles as the receipt serial.
        receiptInfo.addProperty("serial", order.getUuid());

        result.add("items", a);
        result.add("taxInfo", taxInfo);
        result.add("receiptInfo", receiptInfo);

        json.add("result", result);

        sendPool(json);

    }

    /**
     * Finalises an order when Qerko reports its payment closed. A state other than PAID, a missing
     * order or a missing Qerko payment leaves everything unchanged. No reply is sent, and sendPool
     * clears inProcess after this returns.
     */
    protected void paymentClosed(String id, String state) {

        if (!state.equals("PAID")) return;

        Orders order = new Select().from(Orders.class).where("external_id=?", id).executeSingle();

        if (order == null) {
            return;
        }


        PaymentsInOrders po = new Select().from(PaymentsInOrders.class).as("pio").leftJoin(PaymentOptions.class).as("po").on("po.id = pio.payment").where("pio.orders=? AND po.cloudId=?", order.getId(), 17).executeSingle();

        if (po == null) {
            return;
        }

        // Stamps the payment with the close time and marks it as not reversed.
        po.setDate(System.currentTimeMillis());
        po.setReversal(false);
        po.save();

        // Clears the lock set by paymentStart, sets status 1, and sets need_print and
        // need_send_to_bo.
        order.setLocked(false);
        order.setStatus(1);
        order.setNeed_print(true);
        order.setNeed_send_to_bo(true);

        // If no option with cloud id 17 exists, null is passed as the order's payment option.
        PaymentOptions paymentOptions = new Select().from(PaymentOptions.class).where("cloudId = ?", 17).executeSingle();

        order.setPayment_option(paymentOptions);


        // Without a logged-in employee the order keeps its existing employee.
        if(base.getLoggedEmployee() != null){
            order.setEmployee(base.getLoggedEmployee());
        }

        order.save();

        // Tells listeners which order changed, by its local id.
        sendDataToActivity(order);
    }

    /**
     * Handles paymentStart, where args[0] describes which lines Qerko pays. If the quantities
     * cover the whole order, the order itself is paid; otherwise the paid quantities move to a new
     * order. The target gets a single Qerko payment and its discount or coupon, is locked, and is
     * reported back with state STARTED.
     */
    protected void paymentStart(JsonArray args) {
        String orderId = args.get(0).getAsJsonObject().get("idBill").getAsString(); // ID bill on ours
        // Qerko's payment id, stored as the target order's external id so that paymentProcessed
        // and paymentClosed can find the order.
        String finalId = args.get(0).getAsJsonObject().get("id").getAsString();
        JsonArray items = args.get(0).getAsJsonObject().get("items").getAsJsonArray();
        JsonArray parts = args.get(0).getAsJsonObject().get("parts").getAsJsonArray();
        JsonObject json = new JsonObject();
        JsonObject result = new JsonObject();
        JsonArray a = new JsonArray();
        JsonObject discount = new JsonObject();

        json.addProperty("uuid", this.uuid);
        json.addProperty("calledMethod","paymentStart");

        // Only an order with status 2 can be paid; otherwise nothing is replied and polling
        // resumes.
        Orders order = new Select().from(Orders.class).where("status=? AND uuid=?", 2, orderId).executeSingle();

        if (order == null) {
            this.inProcess = false;
            return;
        }

        // Qerko payments attach to the option with cloud id 17; without it the command stops and
        // the user is asked to enable Qerko.
        PaymentOptions paymentOptions = new Select().from(PaymentOptions.class).where("cloudId = ?", 17).executeSingle();
        if (paymentOptions == null) {
            this.inProcess = false;
            Toast.makeText(context, "Pro funkčnost platební metody Qerko, je třeba povolit platební metodu Qerko.", Toast.LENGTH_LONG).show();
            return;
        }


        // pokud stavnou objednavku nikdo nevida tak nastavujem ze je zamcena, ale po platbe je i stavajici
        Orders targetOrder;

        // Sums the requested quantities; items of 1 and 2 give 3. Only this total is compared with
        // getTotalItemsCount, so when the sums match the whole order is paid whichever lines were
        // named.
        double itemsQty = 0;
        for (int i = 0; i < items.size(); i++) {
            itemsQty += items.get(i).getAsJsonObject().get("quantity").getAsDouble();
        }

        if (itemsQty != order.getTotalItemsCount()) {
            // The split order copies the source's created date, discount, employee and table, and
            // starts with status 2 like its source.
            targetOrder = new Orders(this, base);
            targetOrder.setStatus(2);
            targetOrder.setDate_of_created(order.getDate_of_created()); // new or old
            targetOrder.setDiscount(order.getDiscount());
            targetOrder.setDiscount_reason(order.getDiscount_reason());
            targetOrder.setDate_of_last_changed(System.currentTimeMillis());
            targetOrder.setEmployee(order.getEmployee());
            targetOrder.setTable(order.getTable());

            targetOrder.setExternalId(finalId);
            targetOrder.save();

            // Each requested item id is the local row id sent in the bill items; a missing line
            // ends the command with no reply and polling resumes.
            for (int i = 0; i < items.size(); i++) {
                JsonObject jsonItem = items.get(i).getAsJsonObject();
                ItemsInOrder item = new Select().from(ItemsInOrder.class).where("id=?", jsonItem.get("id").getAsLong()).executeSingle();

                if (item == null) {
                    inProcess = false;
                    return;
                }

                // The copy takes the line's pre-discount price, its discount fields and the
                // quantity Qerko pays.
                ItemsInOrder newItem = new ItemsInOrder();
                newItem.setItem(item.getItem());
                newItem.setName(item.getProductName());
                newItem.setPrice(item.getPrice_before_discount());
                newItem.setDiscount(item.getDiscount());
                newItem.setDiscount_in_amount(item.getDiscount_in_amount());
                newItem.setNameOfDiscount(item.getNameOfDiscount());
                newItem.setOrders(targetOrder);
                newItem.setAmount(jsonItem.get("quantity").getAsDouble());
                newItem.setTax(item.getTax());
                newItem.save();

                // The quantity moves rather than duplicates: a line of 3 with 1 paid leaves 2 on
                // the source order, and a fully paid line is deleted.
                item.setAmount(item.getAmount() - newItem.getAmount());

                if (item.getAmount() == 0) {
                    item.delete();
                } else {
                    item.save();
                }

            }
        } else {
            // Whole order paid, so there is no split and the order itself is the target.
            targetOrder = order;
        }

        // Existing Qerko payments are removed first, so a repeated paymentStart leaves a single
        // Qerko payment row instead of adding another; payments made another way stay.
        new Delete().from(PaymentsInOrders.class).where("orders=? AND payment IN (SELECT id FROM PaymentOptions WHERE cloudId=?)", targetOrder.getId(), 17).execute();

        // Built here but saved only at the end, after the amounts it needs have been taken from
        // the order.
        PaymentsInOrders payments = new PaymentsInOrders();
        payments.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", 17).executeSingle());
        payments.setReversal(false);
        // tipBrutto arrives as a string and is parsed as a double; a non-numeric value throws
        // here.
        payments.setTipAmount(Double.parseDouble(args.get(0).getAsJsonObject().get("tipBrutto").getAsString()));
        payments.setCurrency(base.getCurrencyMode());
        payments.setOrder(targetOrder);
        payments.setDate(System.currentTimeMillis());

        // Coupons are rebuilt from this request, so earlier ones on the target are dropped first.
        new Delete().from(Coupons.class).where("orders=?", targetOrder.getId()).execute();

        // A JSON null discount clears the order discount; a discount object either keeps the order
        // discount or becomes a coupon.
        if (!args.get(0).getAsJsonObject().get("discount").isJsonNull()) {
            JsonObject receivedDiscount = args.get(0).getAsJsonObject().get("discount").getAsJsonObject();

            // If additionalData is present with another value, neither branch applies and the
            // target keeps the discount it already has.
            try {
                // getAsString on a JSON null throws UnsupportedOperationException and a missing key
                // yields null and a NullPointerException; both lead to the catch.
                if (receivedDiscount.get("additionalData").getAsString().equals("order_discount")) {
                    // The percent comes from the source order, not from Qerko's discount object.
                    targetOrder.setDiscount(order.getDiscount());
                    targetOrder.setDiscount_reason(order.getDiscount_reason());
                }
            } catch (UnsupportedOperationException | NullPointerException e) {
                // discount without additionalData is stored as a coupon
                Coupons coupon = new Coupons();
                // The coupon needs name and value in the discount object.
                coupon.setAddTime(System.currentTimeMillis());
                coupon.setSource(COUPON_SOURCE_QERKO);
                coupon.setName(receivedDiscount.get("name").getAsString());

                // value is parsed as a double; paymentProcessed later lists it negated on the
                // receipt.
                coupon.setAmount(Double.parseDouble(receivedDiscount.get("value").getAsString()));
                coupon.setOrder(targetOrder);
                coupon.save();
            }

        } else { // mohlo by zrusit discount
            // Qerko sent no discount, so the target is paid without an order discount.
            targetOrder.setDiscount(0);
            targetOrder.setDiscount_reason("");
        }

        // Saved before the payment amounts are taken from the order's totals.
        targetOrder.save();

        payments.setAmount(targetOrder.getCostTotal());
        // The received amount adds the tip to what is still owed; 300 owed and a tip of 30 give
        // 330.
        payments.setReceivedAmount(targetOrder.getNeedAmountToPaid() + Double.parseDouble(args.get(0).getAsJsonObject().get("tipBrutto").getAsString()));
        targetOrder.setExternalId(finalId);

        // The reply lists the target's lines after the split, so Qerko sees only what is being
        // paid.
        List<ItemsInOrder> itemsIns = new Select().from(ItemsInOrder.class).where("orders=" + targetOrder.getId()).execute();
        for (ItemsInOrder i : itemsIns) {
            JsonObject item = new JsonObject();
            item.addProperty("additionalData", "");
            item.addProperty("id", String.valueOf(i.getId())); // externi id itemu mozna getId
            item.addProperty("minQuantity", "1");
            item.addProperty("name", i.getName());
            item.addProperty("price", String.valueOf(i.getFinalPrice()));
            item.addProperty("quantity", String.valueOf(i.getAmount()));
            a.add(item);
        }

        targetOrder.save();
        // The source order is saved too, so its totals follow the moved quantities.
        order.save(); // recalc

        result.addProperty("additionalData", "");
        result.addProperty("currency", "CZK");

        if (order.getDiscount() > 0) {
            discount.addProperty("additionalData", "order_discount");
            discount.addProperty("name", order.getDiscount_reason());
            discount.addProperty("percent", String.valueOf(order.getDiscount()));
        }

        result.add("items", a);
        // idBill is the target order's uuid.
        result.addProperty("idBill", String.valueOf(targetOrder.getUuid()));
        result.addProperty("state", "STARTED"); // vzdycky startujem
        // parts, tipBrutto and tipNetto are echoed back unchanged from the request.
        result.add("parts", parts);
        result.addProperty("tipBrutto", args.get(0).getAsJsonObject().get("tipBrutto").getAsString());
        result.addProperty("tipNetto", args.get(0).getAsJsonObject().get("tipNetto").getAsString());

        // Stays locked until paymentClosed unlocks it.
        targetOrder.setLocked(true);
        targetOrder.setNeed_send_to_bo(true);
        targetOrder.save();

        payments.setEmployee(base.getLoggedEmployee());
        payments.save();

        // The broadcast carries the source order's id, even when the payment moved to a split
        // order.
        sendDataToActivity(order);

        json.add("result", result);

        sendPool(json);
    }


    /**
     * Broadcasts QERKO_UPDATE with the order's local id as text in ORDER_ID.
     */
    protected void sendDataToActivity(Orders order){
        Intent intent = new Intent("QERKO_UPDATE");
        intent.putExtra("ORDER_ID", String.valueOf(order.getId()));
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives a bound client direct access to the running service instance.
     */
    public class QerkoBinder extends Binder {
        public QerkoService getService() {
            return QerkoService.this;
        }
    }

    protected final IBinder binder = new QerkoBinder();
}
