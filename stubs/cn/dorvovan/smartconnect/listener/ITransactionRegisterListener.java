// Stand-in for the card-payment app's AIDL callback interface, written from this project's caller
// (GpTomPay), with the called members only: the payment app's stand-in runs in the app's process, so
// the binder is a local one and nothing is marshalled.
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.RegisterResultEntity;

public interface ITransactionRegisterListener extends IInterface {

    void onRegisterResult(RegisterResultEntity transactionRegisterResult) throws RemoteException;

    void onRegisterV2Result(String transactionRegisterV2Result) throws RemoteException;

    /**
     * Unlike a generated AIDL stub, this one has no asInterface, proxy or onTransact.
     */
    abstract class Stub extends Binder implements ITransactionRegisterListener {
        public Stub() {
            attachInterface(this, "cn.dorvovan.smartconnect.listener.ITransactionRegisterListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
