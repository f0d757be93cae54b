// Stand-in for the card-payment app's AIDL service interface, written from this project's caller
// (GpTomPay), with the called members only: the payment app's stand-in runs in the app's process, so
// the binder is a local one and nothing is marshalled. Requests are JSON strings; each answer comes back
// through the listener passed along.
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;

public interface ISmartconnectService extends IInterface {

    void transactionRegisterV2(String registerEntity, ITransactionRegisterListener listener) throws RemoteException;

    void transactionRequestV2(String transactionRequest, ITransactionResultListener listener) throws RemoteException;

    void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException;

    void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISmartconnectService {
        private static final String DESCRIPTOR = "cn.dorvovan.smartconnect.ISmartconnectService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Generated AIDL stubs wrap a binder that has no local interface in a Proxy; this stub has
         * no Proxy and returns null instead, and it has no onTransact to dispatch incoming calls.
         */
        public static ISmartconnectService asInterface(IBinder obj) {
            return obj == null ? null : (ISmartconnectService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
