/*
 * Runs card payments, refunds and reversals through the terminal transactions API and turns its
 * asynchronous state and result callbacks into a single success or failure report per operation.
 * Each create method bumps an operation epoch, resets the shared resolved flag, starts the call,
 * arms a two-minute main-thread watchdog and subscribes a callback. The callback handler, the
 * watchdog and the subscribe-failure path then race to flip resolved with compareAndSet, and only
 * the winner reports. Callbacks or timeouts carrying an older epoch are only sent to Sentry.
 * Payment and refund outcomes go to TeyaAioPayInterface, while reversal outcomes go to the
 * PaymentEventListener, which must be set before createReversal.
 */
package cz.welrario.pos.payment.teya;

import android.os.Handler;
import android.os.Looper;

import com.belrono.unifiedepossdk.PaymentState;
import com.belrono.unifiedepossdk.PaymentStateDetails;
import com.belrono.unifiedepossdk.PaymentStateSubscription;
import com.belrono.unifiedepossdk.RefundResult;
import com.belrono.unifiedepossdk.RefundResultDetails;
import com.belrono.unifiedepossdk.RefundResultSubscription;
import com.belrono.unifiedepossdk.TeyaCommonTransactionsApi;
import com.belrono.unifiedepossdk.models.GatewayPaymentId;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.listeners.PaymentEventListener;

import io.sentry.Sentry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

public class TeyaAioPay {

    public static final int PAYMENT_TEYA_AIO = 33;

    // Watchdog deadline for an operation that has not been resolved by the terminal.
    private static final long PAYMENT_TIMEOUT_MS = 120_000;

    /**
     * Receives payment and refund outcomes; paymentStatus gets interim prompts only while the
     * operation is unresolved, and refund successes arrive with null details.
     */
    public interface TeyaAioPayInterface {
        void paymentSuccess(PaymentStateDetails paymentStateDetails, PaymentsInOrders order);

        void paymentStatus(String status);

        void paymentFailure(String message, PaymentsInOrders order);
    }

    /**
     * Bound to the main looper, so watchdog runnables and posted reversal reports always run on
     * the main thread.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * True once the current operation's outcome has been claimed; of the competing reporting
     * paths, only the first to flip it with compareAndSet reports.
     */
    private final AtomicBoolean resolved = new AtomicBoolean(false);
    /**
     * Incremented by each create method once its input checks pass; callbacks and watchdogs
     * capture their value and compare it to spot a superseded operation.
     */
    private final AtomicInteger operationEpoch = new AtomicInteger(0);
    private final TeyaAioPayInterface listener;
    /**
     * Order of the latest started operation; result handlers read this field rather than a
     * captured order, and a refund success overwrites its transaction id.
     */
    private PaymentsInOrders currentPayment;
    /**
     * Only createPayment assigns this, so cancelPayment and unsubscribe act on the most recent
     * payment subscription and never on a refund or reversal.
     */
    private PaymentStateSubscription subscription;
    /**
     * Single slot: arming replaces it without removing the previous runnable, so an older watchdog
     * may still fire later, which is why every timeout handler checks the epoch.
     */
    private Runnable timeoutRunnable;
    private PaymentEventListener paymentEventListener;

    public TeyaAioPay(TeyaAioPayInterface listener) {
        this.listener = listener;
    }

    /**
     * listener stays null here; createReversal reports only through paymentEventListener and never
     * touches listener.
     */
    public TeyaAioPay() {
        this.listener = null;
    }

    public void setPaymentEventListener(PaymentEventListener paymentEventListener) {
        this.paymentEventListener = paymentEventListener;
    }

    /**
     * Resolves the resource through the application context, so messages can be built from SDK
     * callbacks with no activity at hand.
     */
    private static String string(int resId) {
        return MyApplication.getAppContext().getString(resId);
    }

    /**
     * Falls back to "?" when the gateway returned no refund id, so log messages never dereference
     * null.
     */
    private static String gatewayRefundId(RefundResultDetails details) {
        return details.getGatewayRefundId() != null ? details.getGatewayRefundId().getId() : "?";
    }

    // Runs the action directly on the main thread, otherwise posts it there.
    private void reportOnMain(Runnable action) {
        // Lets reversal outcomes reach the listener on the main thread, whichever thread the SDK
        // calls back on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            timeoutHandler.post(action);
        }
    }

    public void createPayment(PaymentsInOrders payment) {
        TeyaCommonTransactionsApi api = TeyaAio.getTransactionsApi();
        // The missing API is reported before any state changes, so an earlier pending operation is
        // left untouched.
        if (api == null) {
            listener.paymentFailure(string(R.string.TeyaAioAppUnavailable), payment);
            return;
        }

        // A still pending previous operation is claimed here so its late states only log; its
        // terminal payment is cancelled and its listeners dropped before the subscription is replaced.
        if (resolved.compareAndSet(false, true)) {
            cancelPayment();
        }
        unsubscribe();
        currentPayment = payment;
        // The epoch is bumped before resolved is reset, so callbacks of the previous operation are
        // already stale when they see resolved false again.
        final int epoch = operationEpoch.incrementAndGet();
        resolved.set(false);
        // Amount in minor units.
        int amountMinor = (int) Math.round(payment.getAmount().doubleValue() * 100);
        try {
            // If this throws, no watchdog is armed yet, so the failure is simply reported and
            // resolved stays false.
            subscription = api.makePayment(payment.getTransaction_id(), amountMinor, "CZK", null, null);
        } catch (Throwable t) {
            Sentry.captureException(t);
            listener.paymentFailure(string(R.string.TeyaAioPaymentStartFailed), payment);
            return;
        }
        // The watchdog is armed before subscribing, so a subscription that never delivers a final
        // state still ends in a timeout report.
        armWatchdog(payment, epoch);

        try {
            // Exceptions from handleState or the listener are caught and sent to Sentry instead of
            // propagating into the SDK's callback thread.
            subscription.subscribe(new PaymentStateSubscription.PaymentStateChangeListener() {
                @Override
                public void onPaymentStateChanged(PaymentStateDetails details) {
                    try {
                        handleState(details, epoch);
                    } catch (Throwable t) {
                        Sentry.captureException(t);
                    }
                }
            });
        } catch (Throwable t) {
            Sentry.captureException(t);
            // Only report here if the watchdog hasn't resolved the operation yet.
            if (resolved.compareAndSet(false, true)) {
                cancelWatchdog();
                // The terminal payment was started but nobody will hear its outcome, so it is
                // cancelled and its listeners dropped before the failure is reported.
                cancelPayment();
                unsubscribe();
                listener.paymentFailure(string(R.string.TeyaAioPaymentSubscribeFailed), payment);
            }
        }
    }

    /**
     * Refunds the order's received amount against a gateway payment id; unlike createPayment it
     * does not cancel or unsubscribe a pending payment, and its subscription is kept only locally.
     */
    public void createRefund(PaymentsInOrders payment, String gatewayPaymentId) {
        TeyaCommonTransactionsApi api = TeyaAio.getTransactionsApi();
        if (api == null) {
            listener.paymentFailure(string(R.string.TeyaAioAppUnavailable), payment);
            return;
        }
        // A null or empty id is rejected before the epoch changes, so any running operation stays
        // current.
        if (gatewayPaymentId == null || gatewayPaymentId.isEmpty()) {
            listener.paymentFailure(string(R.string.TeyaAioMissingTransactionId), payment);
            return;
        }

        currentPayment = payment;
        final int epoch = operationEpoch.incrementAndGet();
        resolved.set(false);
        // The refund amount is sent as a positive value in minor units.
        int amountMinor = Math.abs((int) Math.round(payment.getReceivedAmount().doubleValue() * 100));
        RefundResultSubscription refundSubscription;
        try {
            refundSubscription = api.refundPayment(new GatewayPaymentId(gatewayPaymentId), amountMinor, "CZK", null);
        } catch (Throwable t) {
            Sentry.captureException(t);
            listener.paymentFailure(string(R.string.TeyaAioRefundStartFailed), payment);
            return;
        }
        armRefundWatchdog(payment, epoch);

        try {
            refundSubscription.subscribe(new RefundResultSubscription.RefundResultListener() {
                @Override
                public void onRefundResult(RefundResultDetails details) {
                    try {
                        handleRefundResult(details, epoch);
                    } catch (Throwable t) {
                        Sentry.captureException(t);
                    }
                }
            });
        } catch (Throwable t) {
            Sentry.captureException(t);
            // Refunds have no cancel call here, so a subscribe failure only stops the watchdog and
            // reports.
            if (resolved.compareAndSet(false, true)) {
                cancelWatchdog();
                listener.paymentFailure(string(R.string.TeyaAioRefundSubscribeFailed), payment);
            }
        }
    }

    /**
     * Issues the same refund call as createRefund, but on success marks the order reversed and
     * saves it, and reports every outcome through paymentEventListener.
     */
    public void createReversal(PaymentsInOrders payment, String gatewayPaymentId) {
        // With no paymentEventListener there is nowhere to report, so only the order's transaction
        // id is logged, and epoch and resolved stay as they are.
        if (paymentEventListener == null) {
            Sentry.captureMessage("Teya AIO createReversal zavolano bez paymentEventListener, eposTransactionId=" + (payment != null ? payment.getTransaction_id() : "?"));
            return;
        }
        TeyaCommonTransactionsApi api = TeyaAio.getTransactionsApi();
        if (api == null) {
            paymentEventListener.onReversalFailure(payment, string(R.string.TeyaAioAppUnavailable));
            return;
        }
        if (gatewayPaymentId == null || gatewayPaymentId.isEmpty()) {
            paymentEventListener.onReversalFailure(payment, string(R.string.TeyaAioMissingTransactionId));
            return;
        }

        currentPayment = payment;
        final int epoch = operationEpoch.incrementAndGet();
        resolved.set(false);
        int amountMinor = Math.abs((int) Math.round(payment.getReceivedAmount().doubleValue() * 100));
        RefundResultSubscription refundSubscription;
        try {
            refundSubscription = api.refundPayment(new GatewayPaymentId(gatewayPaymentId), amountMinor, "CZK", null);
        } catch (Throwable t) {
            Sentry.captureException(t);
            paymentEventListener.onReversalFailure(payment, string(R.string.TeyaAioReversalStartFailed));
            return;
        }
        armReversalWatchdog(payment, epoch);

        try {
            refundSubscription.subscribe(new RefundResultSubscription.RefundResultListener() {
                @Override
                public void onRefundResult(RefundResultDetails details) {
                    try {
                        handleReversalResult(details, epoch);
                    } catch (Throwable t) {
                        Sentry.captureException(t);
                    }
                }
            });
        } catch (Throwable t) {
            Sentry.captureException(t);
            if (resolved.compareAndSet(false, true)) {
                cancelWatchdog();
                // This failure is reported on the calling thread, not through reportOnMain.
                paymentEventListener.onReversalFailure(payment, string(R.string.TeyaAioReversalSubscribeFailed));
            }
        }
    }

    // Results of a superseded operation or arriving after a timeout are only reported to Sentry.
    private void handleRefundResult(RefundResultDetails details, int epoch) {
        // The epoch is checked first, so a stale result never flips the resolved flag of the
        // operation now running.
        if (epoch != operationEpoch.get()) {
            Sentry.captureMessage("Teya AIO vysledek refundace zastaraly, jina operace uz bezi: " + details.getResult() + " / gatewayRefundId=" + (details.getGatewayRefundId() != null ? details.getGatewayRefundId().getId() : "?"));
            return;
        }
        if (!resolved.compareAndSet(false, true)) {
            Sentry.captureMessage("Teya AIO pozdni vysledek refundace po timeoutu: " + details.getResult() + " / eposTransactionId=" + currentPayment.getTransaction_id() + " / gatewayRefundId=" + (details.getGatewayRefundId() != null ? details.getGatewayRefundId().getId() : "?"));
            return;
        }
        cancelWatchdog();
        if (details.getResult() == RefundResult.Success) {
            // The order's transaction id is replaced with the gateway refund id only when the
            // gateway supplied one; otherwise the order keeps its previous id.
            if (details.getGatewayRefundId() != null) {
                currentPayment.setTransaction_id(details.getGatewayRefundId().getId());
            }
            listener.paymentSuccess(null, currentPayment);
        } else {
            Sentry.captureMessage("Teya AIO refundace neuspesna: " + details.getResult() + " / " + details.getDebugErrorMessage());
            listener.paymentFailure(string(R.string.TeyaAioRefundFailed), currentPayment);
        }
    }

    // Results of a superseded operation or arriving after a timeout are only reported to Sentry.
    private void handleReversalResult(RefundResultDetails details, int epoch) {
        if (epoch != operationEpoch.get()) {
            Sentry.captureMessage("Teya AIO vysledek storna zastaraly, jina operace uz bezi: " + details.getResult() + " / gatewayRefundId=" + gatewayRefundId(details));
            return;
        }
        if (!resolved.compareAndSet(false, true)) {
            Sentry.captureMessage("Teya AIO pozdni vysledek storna po timeoutu: " + details.getResult() + " / eposTransactionId=" + currentPayment.getTransaction_id() + " / gatewayRefundId=" + gatewayRefundId(details));
            return;
        }
        cancelWatchdog();
        if (details.getResult() == RefundResult.Success) {
            // The reversal flag is set and saved before the report, so the listener sees the order
            // already persisted as reversed.
            currentPayment.setReversal(true);
            currentPayment.save();
            reportOnMain(() -> paymentEventListener.onPaymentReversal(currentPayment));
        } else {
            Sentry.captureMessage("Teya AIO storno neuspesne: " + details.getResult() + " / " + details.getDebugErrorMessage());
            reportOnMain(() -> paymentEventListener.onReversalFailure(currentPayment, string(R.string.TeyaAioReversalFailed)));
        }
    }

    private void armWatchdog(PaymentsInOrders payment, int epoch) {
        // Captures the order and epoch of this operation, so a late run can tell whether it still
        // belongs to the current one.
        timeoutRunnable = () -> onTimeout(payment, epoch);
        timeoutHandler.postDelayed(timeoutRunnable, PAYMENT_TIMEOUT_MS);
    }

    private void armRefundWatchdog(PaymentsInOrders payment, int epoch) {
        timeoutRunnable = () -> onRefundTimeout(payment, epoch);
        timeoutHandler.postDelayed(timeoutRunnable, PAYMENT_TIMEOUT_MS);
    }

    private void armReversalWatchdog(PaymentsInOrders payment, int epoch) {
        timeoutRunnable = () -> onReversalTimeout(payment, epoch);
        timeoutHandler.postDelayed(timeoutRunnable, PAYMENT_TIMEOUT_MS);
    }

    /**
     * Removes only the runnable now in the slot; clearing the slot makes repeated calls do
     * nothing.
     */
    private void cancelWatchdog() {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * Runs on the main thread; if a final state already claimed resolved it returns silently,
     * otherwise it cancels the terminal payment and drops its listeners before reporting the
     * timeout.
     */
    private void onTimeout(PaymentsInOrders payment, int epoch) {
        if (epoch != operationEpoch.get()) {
            Sentry.captureMessage("Teya AIO timeout platby zastaraly, jina operace uz bezi, eposTransactionId=" + payment.getTransaction_id());
            return;
        }
        if (!resolved.compareAndSet(false, true)) {
            return;
        }
        cancelPayment();
        unsubscribe();
        Sentry.captureMessage("Teya AIO platba timeout, terminal neodpovida, eposTransactionId=" + payment.getTransaction_id());
        listener.paymentFailure(string(R.string.TeyaAioPaymentTimeout), payment);
    }

    /**
     * Nothing is cancelled or unsubscribed here, so a later result of this epoch still reaches
     * handleRefundResult, loses the compareAndSet and is only logged.
     */
    private void onRefundTimeout(PaymentsInOrders payment, int epoch) {
        if (epoch != operationEpoch.get()) {
            Sentry.captureMessage("Teya AIO timeout refundace zastaraly, jina operace uz bezi, eposTransactionId=" + payment.getTransaction_id());
            return;
        }
        if (!resolved.compareAndSet(false, true)) {
            return;
        }
        Sentry.captureMessage("Teya AIO refundace timeout, terminal neodpovida, eposTransactionId=" + payment.getTransaction_id());
        listener.paymentFailure(string(R.string.TeyaAioRefundTimeout), payment);
    }

    private void onReversalTimeout(PaymentsInOrders payment, int epoch) {
        // A late timeout of an earlier, since superseded operation must not spoil an operation
        // in progress somewhere else - the epoch check ensures that.
        if (epoch != operationEpoch.get()) {
            Sentry.captureMessage("Teya AIO timeout storna zastaraly, jina operace uz bezi, eposTransactionId=" + payment.getTransaction_id());
            return;
        }
        // A result that already claimed the operation has reported, so the watchdog stays silent.
        if (!resolved.compareAndSet(false, true)) {
            return;
        }
        Sentry.captureMessage("Teya AIO storno timeout, terminal neodpovida, eposTransactionId=" + payment.getTransaction_id());
        paymentEventListener.onReversalFailure(payment, string(R.string.TeyaAioReversalTimeout));
    }

    /**
     * New and Pending map to a waiting prompt, InProgress to a tap-card prompt, other non-final
     * states are ignored, and only a final state resolves the operation.
     */
    private void handleState(PaymentStateDetails details, int epoch) {
        // States of a superseded operation must not resolve the current payment.
        if (epoch != operationEpoch.get()) {
            Sentry.captureMessage("Teya AIO stav platby zastaraly, jina operace uz bezi: " + details.getState() + " / gatewayPaymentId=" + (details.getGatewayPaymentId() != null ? details.getGatewayPaymentId().getId() : "?"));
            return;
        }
        PaymentState state = details.getState();
        if (state == PaymentState.New || state == PaymentState.Pending) {
            // Prompts stop once a timeout has been reported, even though the subscription may
            // still deliver states.
            if (!resolved.get()) {
                listener.paymentStatus(string(R.string.TeyaAioWaitingForTerminal));
            }
            return;
        }
        if (state == PaymentState.InProgress) {
            if (!resolved.get()) {
                listener.paymentStatus(string(R.string.TeyaAioTapCard));
            }
            return;
        }
        if (!details.isFinal()) {
            return;
        }

        if (!resolved.compareAndSet(false, true)) {
            // Final state arriving after the timeout was already reported.
            Sentry.captureMessage("Teya AIO pozdni finalni stav po timeoutu: " + state + " / eposTransactionId=" + currentPayment.getTransaction_id());
            // The late final state means the subscription has nothing more to deliver, so its
            // listeners are dropped.
            unsubscribe();
            return;
        }
        // The watchdog and listeners are cleared before reporting, so a listener that starts a new
        // operation inside the callback finds no leftover timer or listener.
        cancelWatchdog();
        unsubscribe();
        if (state == PaymentState.Successful) {
            listener.paymentSuccess(details, currentPayment);
        } else {
            Sentry.captureMessage("Teya AIO platba neuspesna: " + state + " / " + details.getReason() + " / " + details.getDebugErrorMessage());
            // A cancelled payment gets its own message; any other unsuccessful final state gets
            // the generic failure text.
            if (state == PaymentState.Canceled) {
                listener.paymentFailure(string(R.string.TeyaAioPaymentCanceled), currentPayment);
            } else {
                listener.paymentFailure(string(R.string.TeyaAioPaymentFailed), currentPayment);
            }
        }
    }

    /**
     * Asks the terminal to cancel the payment of the current subscription, or does nothing without
     * one; it does not touch resolved or the watchdog, so the outcome still arrives through the
     * state callback or the timeout.
     */
    public void cancelPayment() {
        if (subscription == null) {
            return;
        }
        try {
            // The SDK takes a Kotlin function, so the lambda must return Unit.INSTANCE.
            subscription.cancelPayment(initiateCancelResult -> {
                // The cancellation result is not used.
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            Sentry.captureException(t);
        }
    }

    /**
     * The field is kept after unsubscribing, so cancelPayment can still reach the same payment;
     * SDK exceptions are logged, not thrown.
     */
    private void unsubscribe() {
        if (subscription != null) {
            try {
                subscription.unsubscribeAll();
            } catch (Throwable t) {
                Sentry.captureException(t);
            }
        }
    }

}
