// Stand-in for the card-payment app's AIDL callback interface, written from this project's caller
// (GpTomPay): hand-written as the AIDL compiler would generate it, with the called members only.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.TransactionResultEntity;

public interface ITransactionResultListener extends IInterface {

    void onTransactionResult(TransactionResultEntity transactionResultEntity) throws RemoteException;

    void onTransactionV2Result(String transactionV2Result) throws RemoteException;

    abstract class Stub extends Binder implements ITransactionResultListener {
        private static final String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.ITransactionResultListener";
        static final int TRANSACTION_onTransactionResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onTransactionV2Result = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransactionResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITransactionResultListener) {
                return (ITransactionResultListener) iin;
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
                case TRANSACTION_onTransactionResult:
                    data.enforceInterface(DESCRIPTOR);
                    onTransactionResult(data.readInt() != 0 ? TransactionResultEntity.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onTransactionV2Result:
                    data.enforceInterface(DESCRIPTOR);
                    onTransactionV2Result(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ITransactionResultListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTransactionResult(TransactionResultEntity transactionResultEntity) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (transactionResultEntity != null) {
                    data.writeInt(1);
                    transactionResultEntity.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_onTransactionResult, data);
            }

            @Override
            public void onTransactionV2Result(String transactionV2Result) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(transactionV2Result);
                send(TRANSACTION_onTransactionV2Result, data);
            }
        }
    }
}
