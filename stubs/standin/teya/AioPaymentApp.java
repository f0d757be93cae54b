/*
 * Stand-in for the Teya payment app on the terminal (package co.braveno.terminal) that the in-commit
 * All-in-One SDK talks to: it receives the SDK's request broadcasts (co.braveno.terminal.REQUEST) and
 * answers each with a response broadcast (co.braveno.terminal.RESPONSE, extras model and owner),
 * written from the SDK's calls. Not in the app's manifest: a test registers it (register) and makes
 * the package manager list a receiver of co.braveno.terminal for the request action.
 * Rule: a sale of at most 1000.00 (tip included) is approved with a new sale id and a test card; a
 * larger one is declined. A refund of an approved sale is approved up to the amount not yet refunded;
 * otherwise it fails (unknown sale, or amount too high). Configuration and receipt requests succeed.
 */
package standin.teya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import co.braveno.epos.integrationlib.di.CompositionRootKt;
import co.braveno.epos.models.mappers.MappersKt;
import co.braveno.epos.models.request.PayAppConfigRequest;
import co.braveno.epos.models.request.PrintReceipt;
import co.braveno.epos.models.request.PrintReceiptImage;
import co.braveno.epos.models.request.PrintReceiptTemplate;
import co.braveno.epos.models.request.RefundPayment;
import co.braveno.epos.models.request.SalePayment;
import co.braveno.epos.models.response.CardVerificationMethod;
import co.braveno.epos.models.response.ExtendedData;
import co.braveno.epos.models.response.PayAppConfigResponse;
import co.braveno.epos.models.response.PrintReceiptResponse;
import co.braveno.epos.models.response.RefundPaymentResponse;
import co.braveno.epos.models.response.ResponseModel;
import co.braveno.epos.models.response.SalePaymentResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AioPaymentApp extends BroadcastReceiver {
    public static final String PACKAGE = "co.braveno.terminal";
    public static final String REQUEST_ACTION = "co.braveno.terminal.REQUEST";
    public static final BigDecimal LIMIT = new BigDecimal("1000");

    /** Approved sales by sale id: the amount still refundable. */
    public final Map<String, BigDecimal> sales = new HashMap<>();

    public static AioPaymentApp register(Context context) {
        AioPaymentApp app = new AioPaymentApp();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(app, new IntentFilter(REQUEST_ACTION), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(app, new IntentFilter(REQUEST_ACTION));
        }
        return app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ResponseModel response = answer(intent.getSerializableExtra(MappersKt.EXTRA_MODEL));
        if (response != null) {
            context.sendBroadcast(new Intent(CompositionRootKt.RESPONSE_ACTION)
                    .putExtra(MappersKt.EXTRA_MODEL, response)
                    .putExtra(MappersKt.EXTRA_OWNER, intent.getStringExtra(MappersKt.EXTRA_OWNER)));
        }
    }

    ResponseModel answer(Object request) {
        long now = System.currentTimeMillis();
        if (request instanceof SalePayment) {
            SalePayment sale = (SalePayment) request;
            BigDecimal total = sale.getAmount().add(sale.getTip());
            if (total.compareTo(LIMIT) > 0) {
                return new SalePaymentResponse.Failed(sale.getRequestId(), sale.getAmount(), sale.getTip(), sale.getCurrency(),
                        SalePaymentResponse.Failed.Reason.DECLINED, now);
            }
            String saleId = UUID.randomUUID().toString();
            sales.put(saleId, total);
            // Every approved sale gets the same fixed masked card number and the same extended
            // card data, whereas the real payment app reports those of the card actually
            // presented.
            return new SalePaymentResponse.Approved(sale.getRequestId(), sale.getAmount(), sale.getTip(), sale.getCurrency(), saleId,
                    "************0005", new ExtendedData("Visa", "DEBIT", "CZ", "Contactless", CardVerificationMethod.NoCvm,
                    "A0000000031010", "00", "123456"), null, now);
        }
        if (request instanceof RefundPayment) {
            RefundPayment refund = (RefundPayment) request;
            BigDecimal left = sales.get(refund.getReference());
            if (left == null) {
                return new RefundPaymentResponse.Failed(refund.getRequestId(), null, RefundPaymentResponse.Failed.Reason.INVALID_SALE_ID);
            }
            if (refund.getAmount().compareTo(left) > 0) {
                return new RefundPaymentResponse.Failed(refund.getRequestId(), null, RefundPaymentResponse.Failed.Reason.AMOUNT_EXCEEDS_REMAINING);
            }
            sales.put(refund.getReference(), left.subtract(refund.getAmount()));
            return new RefundPaymentResponse.Approved(refund.getRequestId(), UUID.randomUUID().toString());
        }
        if (request instanceof PayAppConfigRequest) {
            return new PayAppConfigResponse(((PayAppConfigRequest) request).getRequestId(), true);
        }
        if (request instanceof PrintReceipt || request instanceof PrintReceiptImage || request instanceof PrintReceiptTemplate) {
            return new PrintReceiptResponse.Success(((co.braveno.epos.models.request.RequestModel) request).getRequestId());
        }
        return null;
    }
}
