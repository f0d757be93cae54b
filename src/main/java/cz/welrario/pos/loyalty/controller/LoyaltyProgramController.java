/*
 * Fetches a loyalty card from the server by its scanned barcode and mirrors it into the local
 * ActiveAndroid table. loadBarcode builds the authenticated request and hands it to a CallApi with
 * this controller as its callback, so the reply arrives in onFinishOk with the card JSON or in
 * onFinishFailed with a service string. onFinishOk finds the local card by its "uniq" value,
 * creates it when absent, copies the counters, links the local customer and loyalty program, saves
 * the card and passes it to the listener. Both callbacks call the listener without a null check,
 * so setOnEventListner must run before a reply can arrive.
 */
package cz.welrario.pos.loyalty.controller;

import android.content.Context;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.BaseController;
import cz.welrario.pos.api.CallApi;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.Customers;

import retrofit2.Call;

public class LoyaltyProgramController extends BaseController implements CallApi.CallApiInterface {

    /**
     * Receives either the saved card or the failure string once a request finishes.
     */
    protected LoyaltyProgramControllerInterface onEventListner;

    public LoyaltyProgramController(Context context) {
        super(context);
    }

    public void setOnEventListner(LoyaltyProgramControllerInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void loadBarcode(String barcode) {
        // The request carries the auth token and device id from BaseController along with the
        // barcode, and each scan gets its own CallApi.
        Call<JsonObject> orderSyncCall = getInterfaceService().loadLoyaltyCard(
                getAuthToken(),
                getDeviceId_2(),
                barcode);
        CallApi callApi = new CallApi(context);
        callApi.setOnEventListner(this);
        callApi.call(orderSyncCall);
    }

    @Override
    public void onFinishOk(Context context, JsonObject result) {
        // Cards are matched on the "uniq" string rather than the server id, so scanning the same
        // card again updates the existing row instead of inserting a second one.
        LoyaltyProgramCard card = new Select().from(LoyaltyProgramCard.class).where("uniq = ?", result.getAsJsonObject().get("uniq").getAsString()).executeSingle();

        if (card == null) {
            card = new LoyaltyProgramCard();
            // The server id is set only when the row is created; existing rows keep the one they
            // have.
            card.setCloudId(result.getAsJsonObject().get("id").getAsLong());
            try {
                // A JSON null customer_id makes getAsLong throw UnsupportedOperationException, and
                // a missing key makes get return null and the call throw NullPointerException;
                // either way the card is saved with no customer.
                card.setCustomer(new Select().from(Customers.class).where("customerId = ?", result.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException|NullPointerException e) {
                card.setCustomer(null);
            }
            card.setUniq(result.getAsJsonObject().get("uniq").getAsString());
            // A JSON null counter throws UnsupportedOperationException, which is swallowed, so
            // that field keeps its default on a new card; a missing key is not caught here.
            try {
                card.setRewards(result.getAsJsonObject().get("rewards").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                card.setStamps(result.getAsJsonObject().get("stamps").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                card.setDiscount(result.getAsJsonObject().get("discount").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                card.setVisits(result.getAsJsonObject().get("visits").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                // The template id is looked up against the local LoyaltyProgram cloud_id, so the
                // link ends up null both when the JSON value is null and when no local program has
                // that id.
                card.setLoyaltyProgramId(new Select().from(LoyaltyProgram.class).where("cloud_id = ?", result.getAsJsonObject().get("loyalty_card_template_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                card.setLoyaltyProgramId(null);
            }
            card.save();
        } else {
            try {
                // The update path rewrites the same counters, uniq, program and customer as the
                // create path, except the server id, so a card follows the server each time it is
                // scanned.
                card.setRewards(result.getAsJsonObject().get("rewards").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                card.setStamps(result.getAsJsonObject().get("stamps").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                card.setDiscount(result.getAsJsonObject().get("discount").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            try {
                card.setVisits(result.getAsJsonObject().get("visits").getAsInt());
            } catch (UnsupportedOperationException e) {

            }
            card.setUniq(result.getAsJsonObject().get("uniq").getAsString());
            try {
                card.setLoyaltyProgramId(new Select().from(LoyaltyProgram.class).where("cloud_id = ?", result.getAsJsonObject().get("loyalty_card_template_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                card.setLoyaltyProgramId(null);
            }
            try {
                card.setCustomer(new Select().from(Customers.class).where("customerId = ?", result.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException|NullPointerException e) {
                card.setCustomer(null);
            }

            card.save();
        }
        // The listener is called only after save, so it always receives a persisted card.
        onEventListner.LoyaltyProgramControllerCardUpdate(card);
    }

    @Override
    public void onFinishFailed(Context context, String service) {
        // The service string is passed through unchanged as the error.
        onEventListner.LoyaltyProgramControllerCardFailed(service);
    }

    public interface LoyaltyProgramControllerInterface {
        void LoyaltyProgramControllerCardUpdate(LoyaltyProgramCard card);
        void LoyaltyProgramControllerCardFailed(String error);
    }
}
