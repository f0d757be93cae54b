package cz.welrario.pos.payment.teya;

import com.belrono.unifiedepossdk.PaymentStateDetails;
import com.belrono.unifiedepossdk.PrintStateDetails;
import com.belrono.unifiedepossdk.RefundResultDetails;
import com.belrono.unifiedepossdk.TeyaCommonTransactionsApi;
import com.belrono.unifiedepossdk.aio.AioReceiptPrintingApi;
import com.belrono.unifiedepossdk.aio.AllInOneSDK;
import com.belrono.unifiedepossdk.aio.MissedResponseListener;
import com.belrono.unifiedepossdk.aio.TeyaAllInOneSDK;
import com.belrono.unifiedepossdk.models.GatewayPaymentId;
import com.belrono.unifiedepossdk.models.GatewayTransactionId;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the application-scoped {@link AllInOneSDK} handle, plus
 * cached facades for the receipt-printing and transactions domains.
 *
 * Missed-response callbacks registered on {@code init} are reported to Sentry
 * and forwarded to the attached {@link MissedResponseHandler}, or buffered
 * until one is attached.
 */
public class TeyaAio {

    /**
     * App-side handler for out-of-order AIO payment responses.
     */
    public interface MissedResponseHandler {
        void onMissedPayment(String transactionId, PaymentStateDetails details);
        void onMissedRefund(GatewayPaymentId gatewayPaymentId, RefundResultDetails details);
    }

    /**
     * Cap on buffered missed responses while no handler is attached.
     * Oldest entries drop first.
     */
    private static final int MISSED_BUFFER_LIMIT = 20;

    /**
     * Volatile because these are read without a lock, from SDK callbacks and from any calling
     * thread.
     */
    private static volatile AllInOneSDK sdk;
    private static volatile TeyaCommonTransactionsApi transactionsApi;
    private static volatile MissedResponseHandler missedResponseHandler;
    /**
     * Its monitor also guards writes to missedResponseHandler, so a handler check and a buffer
     * insert happen as one step.
     */
    private static final List<PendingMissedResponse> MISSED_BUFFER = new ArrayList<>();

    private TeyaAio() {}

    /**
     * Initialize the AIO SDK. Safe to call more than once — subsequent calls
     * no-op if already initialized.
     */
    public static void init(String unlockData) {
        // Returns early once a handle is held. A failed init leaves sdk null, so a later call
        // tries again.
        if (sdk != null) {
            return;
        }
        try {
            sdk =
                    TeyaAllInOneSDK.init(
                            new MissedResponseListener() {
                                @Override
                                public void onMissedPaymentResponse(
                                        String transactionId,
                                        PaymentStateDetails paymentStateDetails) {
                                    // Throwable is caught so that no exception propagates back
                                    // into the SDK from this callback.
                                    try {
                                        Sentry.captureMessage(
                                                "Teya AIO missed payment response: " + transactionId);
                                        // Returns null after buffering the response when no
                                        // handler is attached. The direct call then runs outside
                                        // the lock, only for a handler that was present.
                                        MissedResponseHandler handler =
                                                resolveHandlerOrBuffer(h ->
                                                        h.onMissedPayment(
                                                                transactionId, paymentStateDetails));
                                        if (handler != null) {
                                            handler.onMissedPayment(transactionId, paymentStateDetails);
                                        }
                                    } catch (Throwable t) {
                                        Sentry.captureException(t);
                                    }
                                }

                                @Override
                                public void onMissedReceiptResponse(
                                        GatewayTransactionId gatewayTransactionId,
                                        PrintStateDetails printStateDetails) {
                                    // Receipt responses are only reported. They are neither
                                    // forwarded nor buffered.
                                    try {
                                        Sentry.captureMessage(
                                                "Teya AIO missed receipt response: "
                                                        + gatewayTransactionId.getId());
                                    } catch (Throwable t) {
                                        Sentry.captureException(t);
                                    }
                                }

                                @Override
                                public void onMissedCustomReceiptResponse(
                                        String customReceiptId,
                                        PrintStateDetails printStateDetails) {
                                    try {
                                        Sentry.captureMessage(
                                                "Teya AIO missed custom receipt response: "
                                                        + customReceiptId);
                                    } catch (Throwable t) {
                                        Sentry.captureException(t);
                                    }
                                }

                                @Override
                                public void onMissedRefundResponse(
                                        GatewayPaymentId gatewayPaymentId,
                                        RefundResultDetails refundResultDetails) {
                                    try {
                                        Sentry.captureMessage(
                                                "Teya AIO missed refund response: "
                                                        + gatewayPaymentId.getId());
                                        MissedResponseHandler handler =
                                                resolveHandlerOrBuffer(h ->
                                                        h.onMissedRefund(
                                                                gatewayPaymentId, refundResultDetails));
                                        if (handler != null) {
                                            handler.onMissedRefund(gatewayPaymentId, refundResultDetails);
                                        }
                                    } catch (Throwable t) {
                                        Sentry.captureException(t);
                                    }
                                }
                            },
                            new TeyaAioLogger(),
                            unlockData);
        } catch (Throwable t) {
            // Reset so that isAvailable reports false and the next init call retries.
            sdk = null;
            Sentry.captureException(t);
        }
    }

    /**
     * A missed response waiting to be delivered to a handler.
     */
    private interface PendingMissedResponse {
        void deliverTo(MissedResponseHandler handler);
    }

    /**
     * Resolve the current handler atomically or queue the missed response so
     * it can be replayed when the handler is attached. Uses the same monitor
     * as {@link #setMissedResponseHandler} so a concurrent attach cannot
     * orphan the entry.
     */
    private static MissedResponseHandler resolveHandlerOrBuffer(PendingMissedResponse pending) {
        synchronized (MISSED_BUFFER) {
            MissedResponseHandler current = missedResponseHandler;
            if (current == null) {
                // Drops the oldest entries until there is room. With 20 entries buffered, a 21st
                // removes entry 0 and the size stays at 20.
                while (MISSED_BUFFER.size() >= MISSED_BUFFER_LIMIT) {
                    MISSED_BUFFER.remove(0);
                }
                MISSED_BUFFER.add(pending);
                return null;
            }
            return current;
        }
    }

    /**
     * Wire the app-side handler for AIO missed-response callbacks. Drains any
     * responses buffered before the handler was attached so they are not lost.
     */
    public static void setMissedResponseHandler(MissedResponseHandler handler) {
        List<PendingMissedResponse> drain;
        synchronized (MISSED_BUFFER) {
            // Set under the same lock as resolveHandlerOrBuffer. A concurrent callback therefore
            // either buffers before this drain or sees the new handler, and no entry is stranded.
            missedResponseHandler = handler;
            // A null handler only detaches. Buffered entries stay for the next handler.
            if (handler == null || MISSED_BUFFER.isEmpty()) {
                drain = null;
            } else {
                // Copied and cleared under the lock, then delivered outside it, so handler code
                // never runs while holding the monitor.
                drain = new ArrayList<>(MISSED_BUFFER);
                MISSED_BUFFER.clear();
            }
        }
        if (drain == null) {
            return;
        }
        for (PendingMissedResponse entry : drain) {
            // Each entry is isolated, so one failing delivery does not stop the remaining ones.
            try {
                entry.deliverTo(handler);
            } catch (Throwable t) {
                Sentry.captureException(t);
            }
        }
    }

    /**
     * Whether the SDK is initialized and available.
     */
    public static boolean isAvailable() {
        try {
            // Local copy, so the null check and the isAvailable call use the same reference.
            AllInOneSDK current = sdk;
            return current != null && current.isAvailable();
        } catch (Throwable t) {
            Sentry.captureException(t);
            return false;
        }
    }

    /** Get the AIO receipt printing facade, or null if the SDK is unavailable. */
    public static AioReceiptPrintingApi getPrintingApi() {
        if (!isAvailable()) {
            return null;
        }
        try {
            return sdk.getPrintingApi();
        } catch (Throwable t) {
            Sentry.captureException(t);
            return null;
        }
    }

    /**
     * Get the AIO transactions facade, or null if the SDK is unavailable.
     */
    public static TeyaCommonTransactionsApi getTransactionsApi() {
        if (!isAvailable()) {
            return null;
        }
        // Created lazily and cached. If setup throws, null is returned and nothing is cached, so
        // the next call retries.
        if (transactionsApi == null) {
            try {
                transactionsApi = sdk.setupTransactionsApi(false, true, false);
            } catch (Throwable t) {
                Sentry.captureException(t);
                return null;
            }
        }
        return transactionsApi;
    }
}
