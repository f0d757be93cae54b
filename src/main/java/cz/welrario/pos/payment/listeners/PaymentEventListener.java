/*
 * Callback contract that reports payment success, failure, reversal and reversal failure for a
 * PaymentsInOrders row, plus free-text payment messages.
 */
package cz.welrario.pos.payment.listeners;

import cz.welrario.pos.models.PaymentsInOrders;

/**
 * Listener for payment events.
 */
public interface PaymentEventListener {
    /**
     * Called when a payment succeeds.
     */
    void onPaymentSuccess(PaymentsInOrders payment);
    /**
     * Both failure callbacks also carry a message text.
     */
    void onPaymentFailure(PaymentsInOrders payment, String message);
    void onReversalFailure(PaymentsInOrders paymentsInOrder, String message);
    void onPaymentReversal(PaymentsInOrders payment);
    void onPaymentMessage(String message);
}
