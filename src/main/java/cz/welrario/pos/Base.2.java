package cz.welrario.pos;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Taxes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import openeet.lite.EetRegisterRequest;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Base extends AppCompatActivity {

    /**
     * Both values go with every API call as credentials. They are null until assigned.
     */
    String auth_token = null;
    String device_id = null;

    private Context context;

    /**
     * These are callbacks from network and EET work to the screen. Each method runs from a
     * Retrofit callback or directly from the EET methods.
     */
    public interface BaseInterface {
        void FinishTransaction(Object obj);
        void TransactionNotSend(Object obj, String msg);
        void FinishOrder(Object obj);
        void BarcodeCheck(String out);
        void ReorderItem();
        void FinishEET(Orders order);
        void CancalInvoice(boolean b);
        void UpdateCustomer(Customers customer);
        void UpdateOrder(Orders order);
        void OrderPrinted(Orders order, int kitchenprinter_id, String printername);
        void SendMessage(String msg);
    }
    /**
     * This is notified after checking orders against the backoffice. hasshift tells whether a
     * shift exists.
     */
    public interface BaseInterfaceCheckOrders {
        void SyncWithBackoffice(boolean hasshift);
    }

    BaseInterface onExecuteListner;
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;

    /**
     * The item is sent to the backoffice asynchronously. On success, the returned data is saved
     * locally as well.
     */
    private void sendItemToBO(final Items item, JsonObject json){

        WelrarioAPI apiService = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.welrario.cz/");
        Call<JsonObject> call = null;
        // A cloud_id of 0 means the item was never created on the backoffice, so it is created.
        // Any other value updates that record.
        if(item.getCloud_id() == 0) {
            call = apiService.createItem(auth_token, device_id, json);
        }else{
            call = apiService.updateItem(auth_token, device_id, json, item.getCloud_id());
        }
        call.enqueue(new Callback<JsonObject>(){

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject json = response.body();
                if(json.get("err").getAsInt() == 0) {
                    // The returned id is stored before saving, so the next sync updates instead of
                    // creating a duplicate.
                    item.setCloud_id(json.get("id").getAsLong());
                    item.synced();
                    item.setLocked(false);
                    item.save();
                    saveItemByJson(json.get("data").getAsJsonObject());
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                // The item is unlocked even on failure, so it can be synced again later.
                item.setLocked(false);
                item.save();
                call.cancel();
            }

        });
    }

    /**
     * The printer is registered on the backoffice, and its cloud id is stored on success.
     */
    private void syncPrinterWithBo(final Printers printer, JsonObject json){

        WelrarioAPI apiService = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.welrario.cz/");
        Call<JsonObject> call = apiService.addPrinter(auth_token, device_id, json);
        call.enqueue(new Callback<JsonObject>(){

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject json = response.body();
                // A response missing err or id ends in a catch branch that reports and returns
                // without FinishOrder. An err other than 0 reports but still reaches FinishOrder.
                try {
                    if (json.get("err").getAsInt() != 0) {
                        onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    } else {
                        printer.setCloud_id(json.get("id").getAsLong());
                        printer.save();
                    }
                } catch (IllegalArgumentException exception){
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                } catch (NullPointerException exception){
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                }

                onExecuteListner.FinishOrder(null);

            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                // Network failure still calls FinishOrder, so the caller continues after the
                // message.
                onExecuteListner.FinishOrder(null);
                call.cancel();
            }

        });
    }

    /* EET STUFFS */
    public void prepareEETData(final Orders order) throws JSONException {
        Calendar cal = Calendar.getInstance();
        double overal_price = 0;

        // On Android, ZZZZZ prints the offset with a colon, e.g. +01:00.
        String dataFromOrder = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .format(order.getDate_of_paid());

        JsonObject payload = new JsonObject();
        JsonObject jsonobject = new JsonObject();
        JSONObject eetdatas = getEETdata();
        // celk_trzba is always sent. The per-rate fields are added only for VAT payers.
        payload.addProperty("celk_trzba", order.getCostTotal());

        if (isVatPayer()) {
            // The 21, 15 and 10 rates fill slots 1, 2 and 3, and a slot is added only when its tax
            // total is non-zero. Each base is the cost total minus the tax, so 121 with 21 tax
            // gives zakl_dan1 100.
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) != 0) {
                payload.addProperty("dan1", order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()));
                payload.addProperty("zakl_dan1", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()));
            }
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) != 0) {
                payload.addProperty("dan2", order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()));
                payload.addProperty("zakl_dan2", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()));
            }
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) != 0) {
                payload.addProperty("dan3", order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()));
                payload.addProperty("zakl_dan3", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()));
            }
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()) != 0) {
                payload.addProperty("zakl_nepodl_dph", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()));
            }

            if (order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) != 0) {
                payload.addProperty("pouzit_zboz1", order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()));
            }
            if (order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) != 0) {
                payload.addProperty("pouzit_zboz2", order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()));
            }
            if (order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) != 0) {
                payload.addProperty("pouzit_zboz3", order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()));
            }
        } /* VatPayer */

        payload.addProperty("dic_popl", eetdatas.getString("dic"));
        payload.addProperty("id_provoz", eetdatas.getString("id_provoz"));
        payload.addProperty("id_pokl", eetdatas.getString("id_pokl"));
        payload.addProperty("porad_cis", order.getInvoiceId());
        payload.addProperty("uuid_zpravy", order.getUuid());
        payload.addProperty("dat_trzby", dataFromOrder);
        payload.addProperty("rezim", eetdatas.getInt("rezim"));
        // Lines of items whose liability_tender is 2 are summed per order into urceno_cerp_zuct.
        // The field is sent only when the sum is positive.
        List<Items> items_debts = new Select().from(Items.class).where("liability_tender = ?", 2).execute();
        for (Items item_debts : items_debts) {
            List<ItemsInOrder> inorders_debts = new Select().from(ItemsInOrder.class).where("item = ?", item_debts.getId()).where("orders = ?", order.getId()).execute();
            for (ItemsInOrder inorder_debts : inorders_debts) {
                overal_price = overal_price + inorder_debts.getFinalPrice();
            }
        }
        if (overal_price > 0)
            payload.addProperty("urceno_cerp_zuct", overal_price);
        // The total is reset before it is reused to sum payments of type 7 into cerp_zuct, which
        // is also sent only when positive.
        overal_price = 0;
        List<PaymentsInOrders> payment_list = new Select().from(PaymentsInOrders.class).where("payment = ?", 7).where("orders = ?", order.getId()).execute();
        for (PaymentsInOrders payment : payment_list) {
            overal_price = overal_price + payment.getAmount();
        }
        if (overal_price > 0)
            payload.addProperty("cerp_zuct", overal_price);

        jsonobject.add("eet", payload);

        // The rezim is stored on the order before either path runs, so the online and offline
        // paths leave the same value on the order.
        order.setRezim(eetdatas.getInt("rezim"));
        order.save();

        // With the backoffice online, the payload goes to the server. Otherwise BKP and PKP are
        // produced locally from the certificate.
        if (((MyApplication) context.getApplicationContext()).isBackoffice_online(null, "")) {
            sendToEET(order, jsonobject);
        } else {
            try {
                obtainOfflineEETData(order);
            } catch (FileNotFoundException f) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.EETcertNotFound));
                order.setNeed_send_to_eet(false);
                order.save();
                onExecuteListner.UpdateOrder(order);
            } catch (Exception e) {
                order.setNeed_send_to_eet(false);
                order.save();
                onExecuteListner.UpdateOrder(order);
            }
        }
    }

    /**
     * Sends the EET payload through the backoffice and copies the returned codes onto the order.
     */
    public void sendToEET(final Orders order, JsonObject eet){
        WelrarioAPI apiService = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.welrario.cz/");
        Call<JsonObject> call = apiService.sendToEET(auth_token, device_id, eet);

        call.enqueue(new Callback<JsonObject>(){

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject json = response.body();
                if(json.get("err").getAsInt() == 0) {
                    // On success, the server's porad_cis and uuid replace the local ones.
                    // need_send_to_bo marks the order for the backoffice.
                    order.setNeed_send_to_bo(true);
                    order.setInvoiceId(json.get("porad_cis").getAsString());
                    order.setUuid(json.get("uuid").getAsString());
                    if(json.get("err").getAsInt() == 0) {
                        order.setBkp(json.get("bkp").getAsString());
                        order.setFik(json.get("fik").getAsString());
                        order.setPkp(json.get("pkp").getAsString());
                        // dat_prij arrives in seconds and is stored in milliseconds, e.g. 1500
                        // becomes 1500000.
                        order.setEet_date(json.get("dat_prij").getAsLong() * 1000);
                        order.setDic_popl(json.get("dic_popl").getAsString());
                        order.setId_pokl(json.get("id_pokl").getAsString());
                        order.setId_provoz(json.get("id_provoz").getAsInt());
                        order.setRezim(json.get("rezim").getAsInt());
                    }
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                } else {
                    // A server-side error falls back to local signing. If that throws too, the
                    // backoffice is marked offline so the next order goes straight to the offline
                    // path.
                    try {
                        obtainOfflineEETData(order);
                    } catch (Exception e){
                        ((MyApplication)context.getApplicationContext()).setBackoffice_online(false);
                        onExecuteListner.SendMessage(e.getMessage());
                        order.save();
                        onExecuteListner.UpdateOrder(order);
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                ((MyApplication)context.getApplicationContext()).setBackoffice_online(false);
                try {
                    obtainOfflineEETData(order);
                } catch (Exception e){
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                }
                call.cancel();
            }

        });
    }

    /**
     * Computes BKP and PKP locally from the stored certificate when the backoffice cannot register
     * the sale.
     */
    private void obtainOfflineEETData(Orders order) throws Exception {

        // Signing runs only while the order still needs EET and has no PKP yet, so an order that
        // already holds a PKP is never re-signed. UpdateOrder is called either way. A missing
        // cert.p12 surfaces as FileNotFoundException from the FileInputStream, which callers
        // catch.
        if(order.getNeed_send_to_eet() && order.getPkp().isEmpty()) {

            JSONObject eetdatas = getEETdata();
            Calendar cal = Calendar.getInstance();

            String dataFromOrder = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                    .format(order.getDate_of_paid());
            order.setDate_of_last_changed(cal.getTimeInMillis());

            order.setRezim(eetdatas.getInt("rezim"));

            // The certificate is read from cert.p12 in the app-private "eet" directory.
            File certFile =  new File(context.getDir("eet", MODE_PRIVATE) + "/cert.p12");
            EetRegisterRequest eetRegisterRequest = EetRegisterRequest.builder()
                    .dic_popl(eetdatas.getString("dic_popl"))
                    .id_provoz(eetdatas.getString("id_provoz"))
                    .id_pokl(eetdatas.getString("id_pokl"))
                    .porad_cis(order.getInvoiceId())
                    .dat_trzby(dataFromOrder)
                    .celk_trzba(order.getCostTotal())
                    .rezim(eetdatas.getInt("rezim"))
                    .pkcs12(EetRegisterRequest.loadStream(new FileInputStream(certFile)))
                    .pkcs12password(eetdatas.getString("password"))
                    .dan1(order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()))
                    .dan2(order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()))
                    .dan3(order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()))
                    .zakl_dan1(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()))
                    .zakl_dan2(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()))
                    .zakl_dan3(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()))
                    .zakl_nepodl_dph(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()))
                    .pouzit_zboz1(order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()))
                    .pouzit_zboz2(order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()))
                    .pouzit_zboz3(order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()))
                    .overeni(false)
                    .build();

            order.setBkp(eetRegisterRequest.formatBkp());
            order.setDic_popl(eetdatas.getString("dic_popl"));
            order.setId_pokl(eetdatas.getString("id_pokl"));
            order.setId_provoz(eetdatas.getInt("id_provoz"));
            order.setRezim(eetdatas.getInt("rezim"));
            // The PKP is set just before saving. Once it is non-empty, later calls skip the
            // signing block.
            order.setPkp(eetRegisterRequest.formatPkp());
            order.save();
        }
        onExecuteListner.UpdateOrder(order);
    }
    /* end EET */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful scanner results are forwarded, and only to the fragment in
        // frame_container. super always runs.
        if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if(scanResult != null) {
                Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                f1.onActivityResult(requestCode, resultCode, intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * This must be set before any sync or EET call, because the callbacks call it without a null
     * check.
     */
    public void setOnExecuteListner(BaseInterface mOnExecuteListner) {
        onExecuteListner = mOnExecuteListner;
    }
    public void setOnExecuteListnerCheckOrders(BaseInterfaceCheckOrders mOnExecuteListner) {
        onExecuteListnerCheckOrders = mOnExecuteListner;
    }
}
