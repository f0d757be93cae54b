// Stand-in for the card-payment app's AIDL service interface, written from this project's caller
// (GpTomPay): hand-written as the AIDL compiler would generate it, with the called members only.
// Requests are JSON strings; each answer comes back through the listener binder passed along.
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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
        static final int TRANSACTION_transactionRegisterV2 = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_transactionRequestV2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stateRequest = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_TransactionInquire = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartconnectService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISmartconnectService) {
                return (ISmartconnectService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_transactionRegisterV2:
                    data.enforceInterface(DESCRIPTOR);
                    transactionRegisterV2(data.readString(), ITransactionRegisterListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_transactionRequestV2:
                    data.enforceInterface(DESCRIPTOR);
                    transactionRequestV2(data.readString(), ITransactionResultListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_stateRequest:
                    data.enforceInterface(DESCRIPTOR);
                    stateRequest(data.readString(), IStateResultListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_TransactionInquire:
                    data.enforceInterface(DESCRIPTOR);
                    TransactionInquire(data.readString(), IInquireResultListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ISmartconnectService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, String argument, IInterface listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(argument);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void transactionRegisterV2(String registerEntity, ITransactionRegisterListener listener) throws RemoteException {
                call(TRANSACTION_transactionRegisterV2, registerEntity, listener);
            }

            @Override
            public void transactionRequestV2(String transactionRequest, ITransactionResultListener listener) throws RemoteException {
                call(TRANSACTION_transactionRequestV2, transactionRequest, listener);
            }

            @Override
            public void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException {
                call(TRANSACTION_stateRequest, transactionId, listener);
            }

            @Override
            public void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException {
                call(TRANSACTION_TransactionInquire, transactionId, listener);
            }
        }
    }
}
