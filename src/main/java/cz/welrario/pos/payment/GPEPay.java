/*
 * Builds text requests for the terminal, hands each one to a new GPEPayThread and turns its reply
 * into payment data on the main thread. standartPayment remembers the payment and encodes the
 * amount. send appends ETX, sets the ACK confirmation and adds a listener that posts success or
 * failure through the main-looper handler. received either passes a reply that belongs to no
 * payment on whole, or parses its fields into the matching payment. The payment field is shared
 * state: reinit or a newer payment replaces it, and a reply for any other payment object is
 * dropped.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cz.welrario.pos.models.PaymentsInOrders;

/**
 * Card payments, the day's closing and the last reply of the terminal reached over raw TCP at the
 * stored terminal IP and port (GPEPayThread, one connection per request). Replies reach the
 * listener on the main thread.
 *
 * Messages are text fields separated by FS (character 28) and ended by ETX (character 3). The
 * first field is the header: the 4-character message type, in replies followed by the
 * 8-character terminal id. Every other field is one tag letter and its value.
 * - Requests: SALE (payment) and RFND (refund) with B amount in hundredths (12.50 -> B1250) and
 *   I reference (the order's uuid); CLOS (close the day) and LAST (repeat the last reply) have no
 *   fields.
 * - Replies carry the request's type: R status code of 3 digits (000-010 approved, others
 *   declined or failed), B authorised amount in hundredths, S transaction id, A authorisation
 *   code, P masked card number, J card brand, M merchant id, E card entry mode, and t one line of
 *   the slip to print (any number of them).
 * - While it works the terminal may send frames whose last four characters are A5A5; they are
 *   skipped. The reply is confirmed with ACK (character 6) and ETX.
 * A payment's reply goes to GPEResponse with the fields stored in the payment; the replies of
 * CLOS and LAST go to GPEMessage for printing; a connection failure goes to PaymentFailure.
 */
public class GPEPay {
    public static final String FS = Character.toString((char) 28);
    /**
     * Sent after a reply to confirm it: the ACK byte followed by the same ETX that ends every
     * message.
     */
    public static final String ACK = Character.toString((char) 6) + GPEPayThread.EXT;

    public static final String SALE = "SALE";
    public static final String REFUND = "RFND";
    public static final String CLOSE_DAY = "CLOS";
    public static final String LAST_RESPONSE = "LAST";

    protected Context context;
    protected GPEPay.GPEPayInterface onEventListner;
    /**
     * Bound to the main looper so that listener callbacks, posted from the worker thread, run on
     * the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The payment whose reply is awaited; reinit drops it, and a reply that comes for a dropped
     * payment is not delivered.
     */
    protected PaymentsInOrders payment;

    public GPEPay(Context context) {
        this.context = context;
    }

    /**
     * @param onEventListner called when payment failed or success
     */
    public void setOnEventListner(GPEPay.GPEPayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * A negative amount is sent as a refund of that amount.
     */
    public void standartPayment(PaymentsInOrders payment) {
        this.payment = payment;
        // The sign picks the message type and the absolute value is sent in hundredths, rounded:
        // -12.50 gives RFND and B1250, and 0.125 becomes B13.
        String request = (payment.getAmount() < 0 ? REFUND : SALE)
                + FS + "B" + Math.round(Math.abs(payment.getAmount()) * 100)
                + FS + "I" + payment.getOrder().getNewUuid();
        payment.setRequest(request);
        send(request, payment);
    }

    public void closeDay() {
        send(CLOSE_DAY, null);
    }

    public void lastResponse() {
        send(LAST_RESPONSE, null);
    }

    public void reinit() {
        payment = null;
    }

    /**
     * A null payment marks CLOS or LAST. The listener captures the payment, so a reply is matched
     * against the payment it was sent for, not whatever this.payment holds when the reply arrives.
     */
    protected void send(String request, final PaymentsInOrders payment) {
        GPEPayThread thread = new GPEPayThread(context);
        thread.setMsg(request + GPEPayThread.EXT);
        thread.setConfirm(ACK);
        thread.setOnEventListner(new GPEPayThread.GPEPayInterface() {
            @Override
            public void success(final String response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        received(response, payment);
                    }
                });
            }

            @Override
            public void failure(final String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failures are always reported, even for a dropped payment; for CLOS and
                        // LAST the payment passed is null.
                        onEventListner.PaymentFailure(msg, payment);
                    }
                });
            }
        });
        thread.start();
    }

    protected void received(String response, PaymentsInOrders payment) {
        // The replies of CLOS and LAST carry no payment; they go out whole with printPaper set and
        // are not parsed.
        if (payment == null) {
            onEventListner.GPEMessage(response, true);
            return;
        }
        // Compared by identity: after reinit or a newer standartPayment the reply is ignored and
        // no listener is called.
        if (payment != this.payment) {
            return;
        }

        String[] fields = response.split(FS);
        // The header is the 4-character type followed by the 8-character terminal id, so the id is
        // characters 4 to 11; a shorter header leaves the terminal id unset.
        if (fields[0].length() >= 12) {
            payment.setTerminal_id(fields[0].substring(4, 12));
        }
        StringBuilder printText = new StringBuilder();
        for (int i = 1; i < fields.length; i++) {
            if (fields[i].isEmpty()) {
                continue;
            }
            String value = fields[i].substring(1);
            switch (fields[i].charAt(0)) {
                case 'R':
                    payment.setStatusCode(value);
                    break;
                case 'B':
                    // The sign comes from the requested amount because the terminal sends the
                    // absolute value: a refund of -12.50 answered with B1250 gives -1 × 1250 / 100
                    // = -12.5.
                    payment.setReceivedAmount(Math.signum(payment.getAmount()) * Long.parseLong(value) / 100.0);
                    break;
                case 'S':
                    payment.setTransaction_id(value);
                    break;
                case 'A':
                    payment.setAuthorization_code(value);
                    break;
                case 'P':
                    payment.setCard_number(value);
                    break;
                case 'J':
                    payment.setCard_type(value);
                    break;
                case 'M':
                    payment.setMerchantId(value);
                    break;
                case 'E':
                    payment.setPresentationMode(value);
                    break;
                case 't':
                    printText.append(value).append("\n");
                    break;
                default:
                    break;
            }
        }
        payment.setResponse(response);
        // The print text is set only when at least one t field came, so otherwise the payment
        // keeps whatever print text it already had.
        if (printText.length() > 0) {
            payment.setPrintText(printText.toString());
        }
        onEventListner.GPEResponse(payment);
    }

    public interface GPEPayInterface {
        /**
         * The payment with the terminal's status code and the reply's fields set.
         */
        void GPEResponse(PaymentsInOrders paymentsInOrders);

        /**
         * A reply that is no payment's; with printPaper its 't' fields are the slip to print.
         */
        void GPEMessage(String message, boolean printPaper);

        void PaymentFailure(String msg, PaymentsInOrders paymentsInOrders);
    }
}
