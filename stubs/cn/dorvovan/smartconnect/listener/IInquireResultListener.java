// Stand-in for the card-payment app's AIDL callback interface, written from this project's caller
// (GpTomPay): hand-written as the AIDL compiler would generate it, with the called members only.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.InquireResultEntity;

public interface IInquireResultListener extends IInterface {

    void onInquireResult(InquireResultEntity transactionInquireResult) throws RemoteException;

    abstract class Stub extends Binder implements IInquireResultListener {
        private static final String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.IInquireResultListener";
        static final int TRANSACTION_onInquireResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInquireResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInquireResultListener) {
                return (IInquireResultListener) iin;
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
                case TRANSACTION_onInquireResult:
                    data.enforceInterface(DESCRIPTOR);
                    onInquireResult(data.readInt() != 0 ? InquireResultEntity.CREATOR.createFromParcel(data) : null);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IInquireResultListener {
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
            public void onInquireResult(InquireResultEntity transactionInquireResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (transactionInquireResult != null) {
                    data.writeInt(1);
                    transactionInquireResult.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_onInquireResult, data);
            }
        }
    }
}
