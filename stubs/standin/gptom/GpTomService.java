/*
 * Stand-in for the GP tom card-payment app's service (cn.dorvovan.smartconnect.ISmartconnectService),
 * written from GpTomPay's calls: registers transactions, takes sale, void and settlement requests,
 * reports their state and their details. Not in the app's manifest: a test binds it in place of
 * com.globalpayments.atom/.data.external.api.DorvovanAPIService (onBind gives the binder).
 * Rule: a sale of at most 100000 minor units (1000.00, tip included) is approved (state 6, result 0);
 * a larger one is declined (state 8, result -4). A void of an approved sale is approved; of anything
 * else it fails (result -5 already voided, -2 unknown). A settlement is approved.
 */
package standin.gptom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.ISmartconnectService;
import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;
import cn.dorvovan.smartconnect.model.InquireResultEntity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GpTomService extends Service {
    public static final long LIMIT = 100000;
    static final int SALE = 1, VOID = 2, SETTLEMENT = 4;

    /** Transactions by id: state and, once answered, the details (InquireResultEntity's JSON). */
    final Map<String, JsonObject> transactions = new HashMap<>();
    private int receipts;

    private final ISmartconnectService.Stub binder = new ISmartconnectService.Stub() {
        @Override
        public void transactionRegisterV2(String registerEntity, ITransactionRegisterListener listener) throws RemoteException {
            String id = UUID.randomUUID().toString();
            JsonObject t = new JsonObject();
            t.addProperty("state", 1);
            transactions.put(id, t);
            JsonObject answer = new JsonObject();
            answer.addProperty("transactionId", id);
            listener.onRegisterV2Result(answer.toString());
        }

        @Override
        public void transactionRequestV2(String transactionRequest, ITransactionResultListener listener) throws RemoteException {
            JsonObject request = JsonParser.parseString(transactionRequest).getAsJsonObject();
            String id = request.get("transactionID").getAsString();
            JsonObject t = transactions.get(id);
            int type = request.get("transactionType").getAsInt();
            JsonObject details = new JsonObject();
            details.addProperty("trasanctionID", id);
            details.addProperty("transacitonType", type);
            // Terminal and merchant ids, batch number, card number, card scheme, application id
            // and approval code are fixed values here, whereas a real terminal reports its own ids
            // and the data of the card presented.
            details.addProperty("terminalID", "TID00001");
            details.addProperty("merchantID", "MID00001");
            details.addProperty("batchNumber", "1");
            details.addProperty("receiptNumber", String.valueOf(++receipts));
            details.addProperty("sequenceNumber", String.valueOf(receipts));
            int result = 0;
            if (type == SALE) {
                long amount = request.get("amount").getAsLong(), tip = request.get("tipAmount").getAsLong();
                details.addProperty("amount", String.valueOf(amount));
                details.addProperty("tipAmount", String.valueOf(tip));
                details.addProperty("cardNumber", "************0005");
                details.addProperty("emvAppLable", "VISA");
                details.addProperty("emvAid", "A0000000031010");
                details.addProperty("approvedCode", "123456");
                details.addProperty("pinOk", false);
                result = amount + tip > LIMIT ? -4 : 0;
            } else if (type == VOID) {
                JsonObject original = request.has("originTransactionID") ? transactions.get(request.get("originTransactionID").getAsString()) : null;
                if (original == null || !original.has("details")) {
                    result = -2;
                } else if (original.get("details").getAsJsonObject().get("result").getAsInt() != 0 || original.has("voided")) {
                    result = -5;
                } else {
                    original.addProperty("voided", true);
                    details.add("amount", original.get("details").getAsJsonObject().get("amount"));
                    details.add("tipAmount", original.get("details").getAsJsonObject().get("tipAmount"));
                }
            } else {
                details.addProperty("amount", "0");
                details.addProperty("tipAmount", "0");
            }
            details.addProperty("result", result);
            t.add("details", details);
            t.addProperty("state", result == 0 ? 6 : 8);
            listener.onTransactionV2Result(details.toString());
        }

        @Override
        public void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException {
            JsonObject t = transactions.get(transactionId);
            JsonObject answer = new JsonObject();
            answer.addProperty("transactionId", transactionId);
            answer.addProperty("state", t == null ? 8 : t.get("state").getAsInt());
            listener.onStateResult(answer.toString());
        }

        @Override
        public void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException {
            JsonObject t = transactions.get(transactionId);
            JsonObject details = t != null && t.has("details") ? t.getAsJsonObject("details") : null;
            if (details == null) {
                details = new JsonObject();
                details.addProperty("result", t == null ? -2 : -3);
            }
            listener.onInquireResult(new Gson().fromJson(details, InquireResultEntity.class));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
