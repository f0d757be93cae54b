/*
 * Fetches a customer's current data from the server and copies it into the local Customers model.
 * reloadCredit builds a Retrofit call from the auth token, device id and the model's customer id,
 * then hands it to CallApi, which answers through onFinishOk or onFinishFailed on this controller.
 * On success the response fields are written into the model, with JSON nulls replaced by defaults;
 * the model is saved and then the listener is told. On failure an error dialog is shown and the
 * listener is still told, so it must be set before any reply arrives.
 */
package cz.welrario.pos.customers.controller;

import android.content.Context;

import com.google.gson.JsonObject;

import cz.welrario.pos.BaseController;
import cz.welrario.pos.Constant;
import cz.welrario.pos.api.CallApi;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.welrarioDialog.WelrarioDialog;
import cz.welrario.pos.utils.JsonUtils;

import java.text.Normalizer;

import retrofit2.Call;

public class CustomerController extends BaseController implements CallApi.CallApiInterface {
    protected CustomerControllerInterface onEventListner;

    public CustomerController(Context context) {
        super(context);
    }

    public interface CustomerControllerInterface {
        void customerCreditReloaded();
    }

    public void setOnEventListner(CustomerControllerInterface listner){
        this.onEventListner = listner;
    }

    /**
     * The call runs asynchronously; since this controller registers itself as the CallApi
     * listener, the result arrives later in onFinishOk or onFinishFailed.
     */
    public void reloadCredit(){
        // setup query
        Call<JsonObject> query = getInterfaceService().reloadCredit(getAuthToken(), getDeviceId_2(), getModel().getCustomerId());
        CallApi api = new CallApi(context);
        api.setOnEventListner(this);
        api.call(query); // response will be catched bellow
    }

    /**
     * Casts the model held by the base controller, so a model that is not a Customers throws
     * ClassCastException here.
     */
    protected Customers getModel(){
        return (Customers) this.model;
    }

    @Override
    public void onFinishOk(Context sender, JsonObject response) {
        Customers model =  getModel();

        model.setFullName(response.get("invoice_name").getAsString());
        model.setNote(JsonUtils.ifNullString(response.getAsJsonObject().get("note"), ""));
        model.setAvatar(Constant.pref_url_cdn + response.getAsJsonObject().get("image_src").getAsString());
        // NFD splits accented letters into a base letter plus combining marks, and the regex drops
        // every non-ASCII char, so "Čapek" becomes "Capek".
        model.setAscii(   Normalizer.normalize(response.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).
                replaceAll("[^\\p{ASCII}]", ""));
        // validate customer_discount
        if(response.getAsJsonObject().get("customer_discount").isJsonNull()){
            model.setDefault_discout(0);
        }else{
            model.setDefault_discout(response.getAsJsonObject().get("customer_discount").getAsInt());
        }
        // validate credit
        if(response.getAsJsonObject().get("credit").isJsonNull()){
            model.setCredit(0.00);
        }else{
            model.setCredit(response.getAsJsonObject().get("credit").getAsDouble());
        }

        model.setContact( JsonUtils.ifNullString(response.getAsJsonObject().get("delivery_telephone"), "") );
        model.setDelivery_address( JsonUtils.ifNullString(response.getAsJsonObject().get("delivery_address"), "")  );
        model.setBilling_address( JsonUtils.ifNullString(response.getAsJsonObject().get("billing_address"), "")  );
        model.setBarcode( JsonUtils.ifNullString(response.getAsJsonObject().get("barcode"), "")  );
        model.setEmail( JsonUtils.ifNullString(response.getAsJsonObject().get("delivery_email"), "")  );


        // Saving comes before the listener call, so the listener reads stored values.
        model.save();

        onEventListner.customerCreditReloaded();
    }

    @Override
    public void onFinishFailed(Context sender, String errorMessage) {
        WelrarioDialog dialog = new WelrarioDialog(sender, errorMessage, 1);
        dialog.show();

        // The listener is told on failure too, so the caller's wait ends on either outcome.
        onEventListner.customerCreditReloaded();
    }
}
