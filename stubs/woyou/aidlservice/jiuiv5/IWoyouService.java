// Stand-in for the Sunmi built-in printer/LCD service's AIDL interface
// (woyou.aidlservice.jiuiv5.IWoyouService), which is not served, with only the member this project
// calls (customerDisplay.SunmiMiniLcd, AsyncCustomerDisplay). The service is a device that can't be had
// here: the binder is a local one and nothing is marshalled.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    void sendLCDDoubleString(String topText, String bottomText, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here, unlike AIDL-generated code, which wraps it in a proxy
         * forwarding calls through transact.
         */
        public static IWoyouService asInterface(IBinder obj) {
            return obj == null ? null : (IWoyouService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
