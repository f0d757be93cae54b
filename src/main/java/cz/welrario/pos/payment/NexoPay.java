/*
 * Sends card payment and refund requests for an order to a payment service over Retrofit and
 * reports the outcome through a listener. standartPayment and refundPayment each build a nested
 * SaleToPOIRequest JSON message on a new thread, then pass it to call, which enqueues the HTTP
 * request. That message holds a header, sale data with a timestamp, an amount in CZK and a payment
 * type. The asynchronous response is parsed and routed to one of PaymentSuccess, PaymentFailure or
 * PaymentAppFailure on the listener held in onEventListner, so that listener must be set before
 * either payment method is invoked.
 */
package cz.welrario.pos.payment;

import android.util.Log;

import com.google.gson.JsonObject;

import cz.welrario.pos.api.PaymentAPI;
import cz.welrario.pos.api.ServicePaymentGenerator;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;

import io.sentry.core.Sentry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import retrofit2.Call;

public class NexoPay {


    public static final String FAILURE_MESSAGE_USER_CANCEL = "User Cancel";
    /**
     * Result value in the response that marks a failed payment; it is also the fallback failure
     * text when no AdditionalResponse is present.
     */
    public static final String FAILURE_MESSAGE_FAILURE = "Failure";



    /**
     * Callbacks the caller implements to learn the outcome; within this class PaymentFailure
     * always receives null as its second argument.
     */
    public interface NexoPayInterface {

        public void PaymentInitApp(JsonObject appDetail);
        public void PaymentFailure(String failureMessage, PaymentsInOrders ioUuid);
        public void PaymentAppFailure();
        public void PaymentSuccess(JsonObject appDetail);

    }

    /**
     * Receives every result of call and is dereferenced without a null check in each callback, so
     * it must be set through setOnEventListner beforehand.
     */
    protected NexoPayInterface onEventListner;

    public void setOnEventListner(NexoPayInterface onEventListner){
        this.onEventListner = onEventListner;
    }


    /**
     * Starts a Normal payment of amountToProcess for the order and returns at once; the outcome
     * arrives later through the listener. Both SaleID and TransactionID carry the order's UUID.
     */
    public void standartPayment(final Orders order, final double amountToProcess) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                // SimpleDateFormat is not thread-safe, so creating one per run keeps concurrent
                // requests from sharing it; the timestamp is local time with no zone offset.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String date = dateFormat.format(new Date(System.currentTimeMillis()));

                JsonObject call = new JsonObject();

                JsonObject SaleToPOIRequest = new JsonObject();
                JsonObject MessageHeader = new JsonObject();
                MessageHeader.addProperty("SaleID", order.getUuid());
                MessageHeader.addProperty("MessageClass", "Service");
                MessageHeader.addProperty("POIID", "POITerm1");
                // A fresh random ServiceID per request, so two requests for the same order still
                // differ in this field.
                MessageHeader.addProperty("ServiceID", UUID.randomUUID().toString());
                MessageHeader.addProperty("MessageType", "Request");
                MessageHeader.addProperty("ProtocolVersion", "3.1");
                MessageHeader.addProperty("MessageCategory", "Payment");
                MessageHeader.addProperty("PrintReceipt", false);
                SaleToPOIRequest.add("MessageHeader",MessageHeader);

                JsonObject PaymentRequest = new JsonObject();

                JsonObject SaleTransactionID = new JsonObject();
                SaleTransactionID.addProperty("TransactionID", order.getUuid());
                SaleTransactionID.addProperty("TimeStamp", date);

                JsonObject SaleData = new JsonObject();
                SaleData.add("SaleTransactionID", SaleTransactionID);

                JsonObject PaymentTransaction = new JsonObject();
                JsonObject AmountsReq = new JsonObject();
                AmountsReq.addProperty("Currency","CZK");
                // Sent as a JSON number exactly as passed; no rounding to two decimals happens
                // here.
                AmountsReq.addProperty("RequestedAmount",amountToProcess);
                PaymentTransaction.add("AmountsReq", AmountsReq);

                JsonObject PaymentData = new JsonObject();
                PaymentData.addProperty("PaymentType", "Normal");

                PaymentRequest.add("SaleData",SaleData);
                PaymentRequest.add("PaymentTransaction",PaymentTransaction);
                PaymentRequest.add("PaymentData",PaymentData);
                SaleToPOIRequest.add("PaymentRequest",PaymentRequest);


                call.add("SaleToPOIRequest",SaleToPOIRequest);
                call(call);
            }
        });

        thread.start();
    }

    /**
     * Starts a Refund request. With a dependent order, the refund uses that order's UUID as
     * TransactionID and negates the amount; without one, it uses the order's own UUID and the
     * amount unchanged.
     */
    public void refundPayment(final Orders order, final double amountToProcess) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String date = dateFormat.format(new Date(System.currentTimeMillis()));

                JsonObject call = new JsonObject();

                JsonObject SaleToPOIRequest = new JsonObject();
                JsonObject MessageHeader = new JsonObject();
                MessageHeader.addProperty("SaleID", order.getUuid());
                MessageHeader.addProperty("MessageClass", "Service");
                MessageHeader.addProperty("POIID", "POITerm1");
                MessageHeader.addProperty("ServiceID", UUID.randomUUID().toString());
                MessageHeader.addProperty("MessageType", "Request");
                MessageHeader.addProperty("ProtocolVersion", "3.1");
                MessageHeader.addProperty("MessageCategory", "Payment");
                MessageHeader.addProperty("PrintReceipt", false);
                SaleToPOIRequest.add("MessageHeader",MessageHeader);

                JsonObject PaymentRequest = new JsonObject();

                JsonObject SaleTransactionID = new JsonObject();
                SaleTransactionID.addProperty("TransactionID", order.getDependentOrder() == null ? order.getUuid() : order.getDependentOrder().getUuid());
                SaleTransactionID.addProperty("TimeStamp", date);

                JsonObject SaleData = new JsonObject();
                SaleData.add("SaleTransactionID", SaleTransactionID);

                JsonObject PaymentTransaction = new JsonObject();
                JsonObject AmountsReq = new JsonObject();
                AmountsReq.addProperty("Currency","CZK");
                // Example: amountToProcess 150.0 with a dependent order sends RequestedAmount
                // -150.0; without one it sends 150.0.
                if (order.getDependentOrder() == null) {
                    AmountsReq.addProperty("RequestedAmount",amountToProcess);
                } else {
                    AmountsReq.addProperty("RequestedAmount",amountToProcess * -1);
                }
                PaymentTransaction.add("AmountsReq", AmountsReq);

                JsonObject PaymentData = new JsonObject();
                PaymentData.addProperty("PaymentType", "Refund");

                PaymentRequest.add("SaleData",SaleData);
                PaymentRequest.add("PaymentTransaction",PaymentTransaction);
                PaymentRequest.add("PaymentData",PaymentData);
                SaleToPOIRequest.add("PaymentRequest",PaymentRequest);


                call.add("SaleToPOIRequest",SaleToPOIRequest);
                call(call);
            }
        });

        thread.start();
    }

    /**
     * Logs the request, creates the PaymentAPI service and enqueues the call asynchronously, so
     * this returns before any response arrives; when reached from the payment methods it runs on
     * their worker thread.
     */
    protected void call(final JsonObject call) {
        Log.e("Nexo Pay Call", call.toString());
        /**
         * Create an instance of PaymentAPI interface.
         */
        PaymentAPI tokenService = ServicePaymentGenerator.createService(
                PaymentAPI.class, "user", "pass");

        Call<JsonObject> res = tokenService.payment(call);

        res.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                Log.e("Nexo Pay Call onResponse", response.toString());

                // A non-2xx HTTP status is reported as PaymentFailure with the status message;
                // only a successful body is parsed.
                if (response.isSuccessful()) {
                    // Walks SaleToPOIResponse, PaymentResponse and Response. Only Response.Result
                    // decides the branch, so any value other than Failure counts as success, and
                    // the whole PaymentResponse is handed on.
                    JsonObject SaleToPOIResponse = response.body().getAsJsonObject("SaleToPOIResponse");
                    JsonObject MessageHeader = SaleToPOIResponse.getAsJsonObject("MessageHeader");
                    JsonObject PaymentResponse = SaleToPOIResponse.getAsJsonObject("PaymentResponse");
                    JsonObject Response = PaymentResponse.getAsJsonObject("Response");
                        if (Response.get("Result").getAsString().equals(FAILURE_MESSAGE_FAILURE)) {
                            // When AdditionalResponse is absent, get returns null and getAsString
                            // throws NullPointerException; the catch then reports the generic
                            // Failure text instead.
                            try {
                                onEventListner.PaymentFailure(Response.get("AdditionalResponse").getAsString(), null);                            } catch (NullPointerException ex) {
                                onEventListner.PaymentFailure(FAILURE_MESSAGE_FAILURE, null);
                            }
                        } else {
                            onEventListner.PaymentSuccess(PaymentResponse);
                        }
                } else {
                    onEventListner.PaymentFailure(response.message(), null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("Nexo Pay Call onFailure", t.getMessage());
                Sentry.captureException(t);
                onEventListner.PaymentAppFailure();
            }
        });
    }


}
