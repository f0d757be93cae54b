/*
 * Reconciles a stored payment with a payment or refund result that the Teya AIO SDK hands to
 * TeyaAio's missed-response listener, either directly or replayed from its buffer once this
 * handler is attached. Payment results are written to the database, while refund results are only
 * reported to Sentry. Any failure, including a missing row, ends in a Sentry report rather than a
 * thrown exception.
 */
package cz.welrario.pos.payment.teya;

import com.activeandroid.query.Select;
import com.belrono.unifiedepossdk.PaymentState;
import com.belrono.unifiedepossdk.PaymentStateDetails;
import com.belrono.unifiedepossdk.RefundResultDetails;
import com.belrono.unifiedepossdk.models.GatewayPaymentId;

import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;

import io.sentry.Sentry;

/**
 * Default handler for out-of-order AIO payment responses. Locates the
 * matching {@link PaymentsInOrders} row by transaction id and updates its
 * status; on success the order is flagged via {@code need_send_to_bo} so it
 * gets synced to the back office.
 */
public class TeyaAioMissedResponses implements TeyaAio.MissedResponseHandler {

    @Override
    public void onMissedPayment(String transactionId, PaymentStateDetails details) {
        try {
            PaymentsInOrders pendingPayment = new Select()
                    .from(PaymentsInOrders.class)
                    .where("transaction_id = ?", transactionId)
                    .executeSingle();

            if (pendingPayment == null) {
                Sentry.captureMessage(
                        "Teya AIO missed payment - platba nenalezena: " + transactionId);
                return;
            }

            // Only PaymentState.Successful counts as paid; any other state overwrites the status
            // code with the state's string form and leaves the amounts, date and transaction id
            // untouched.
            boolean successful = details.getState() == PaymentState.Successful;
            if (successful) {
                if (details.getGatewayPaymentId() != null) {
                    // The row's transaction id is replaced by the gateway payment id, so a later
                    // missed response carrying the original transaction id will no longer find
                    // this row.
                    pendingPayment.setTransaction_id(details.getGatewayPaymentId().getId());
                }
                pendingPayment.setStatusCode("SUCCESSFUL");
                pendingPayment.setReversal(false);
                // Amounts arrive in minor units, so 12345 becomes 123.45.
                pendingPayment.setReceivedAmount(details.getAmount() / 100.0);
                if (details.getTip() != null) {
                    pendingPayment.setTipAmount(details.getTip().intValue() / 100.0);
                }
                pendingPayment.setDate(System.currentTimeMillis());
            } else {
                pendingPayment.setStatusCode(String.valueOf(details.getState()));
            }
            pendingPayment.save();

            // The order is flagged only for a successful state and only after the payment row is
            // saved; a null order just skips the flag.
            if (successful) {
                Orders order = pendingPayment.getOrder();
                if (order != null) {
                    order.setNeed_send_to_bo(true);
                    order.save();
                }
            }

            Sentry.captureMessage(
                    "Teya AIO missed payment dorovnana: "
                            + transactionId
                            + " -> "
                            + details.getState());
        } catch (Throwable t) {
            Sentry.captureException(t);
        }
    }

    @Override
    public void onMissedRefund(GatewayPaymentId gatewayPaymentId, RefundResultDetails details) {
        try {
            // Refund results change no stored data.
            Sentry.captureMessage(
                    "Teya AIO missed refund: "
                            + gatewayPaymentId.getId()
                            + " -> "
                            + details.getResult());
        } catch (Throwable t) {
            Sentry.captureException(t);
        }
    }
}
