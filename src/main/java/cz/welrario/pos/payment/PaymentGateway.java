/*
 * Operations a payment gateway provides: handshake, batch closing, and creating payments,
 * reversals, last reversals and refunds for a payment.
 */
package cz.welrario.pos.payment;

import cz.welrario.pos.models.PaymentsInOrders;

public interface PaymentGateway {

    void handshake();

    void closingBatch();

    void createPayment(PaymentsInOrders payment);

    void createReversal(PaymentsInOrders payment, String type);

    void createLastReversal(PaymentsInOrders payment);

    void createRefund(PaymentsInOrders payment);

}
