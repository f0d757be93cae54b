/*
 * Binder IPC contract for install callbacks: a completion call carrying package name, result code
 * and text, and a progress call carrying an id and a float. Stub runs in the receiving process:
 * onTransact checks the interface token, reads the arguments and dispatches to the implementation.
 * Proxy runs in the calling process: it writes the same arguments into a Parcel and transacts with
 * the remote binder. asInterface returns the local object when the binder lives in the same
 * process and otherwise wraps it in a Proxy. Both sides must keep the same argument order,
 * string-int-string and int-float.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppInstallObserver extends IInterface {
   void onInstallFinished(String packageName, int resultCode, String result) throws RemoteException;

   void onProgressChanged(int id, float fProcess) throws RemoteException;

   public abstract static class Stub extends Binder implements IAppInstallObserver {
      /**
       * The same descriptor is repeated as a literal in the constructor, asInterface, onTransact
       * and Proxy, so changing it means changing every copy.
       */
      private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppInstallObserver";
      /**
       * The transaction codes are shared by Proxy and onTransact; renumbering only one side would
       * dispatch to the wrong method.
       */
      static final int TRANSACTION_onInstallFinished = 1;
      static final int TRANSACTION_onProgressChanged = 2;

      public Stub() {
         // Registers this object under the descriptor so that queryLocalInterface in the same
         // process finds it and asInterface can skip the Proxy.
         this.attachInterface(this, "com.synerio.smartpos.manager.app.IAppInstallObserver");
      }

      public static IAppInstallObserver asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.synerio.smartpos.manager.app.IAppInstallObserver");
            // A local object is used only if it really implements this interface; otherwise calls
            // go through a Proxy over the binder.
            return iin != null && iin instanceof IAppInstallObserver ? (IAppInstallObserver)iin : new Stub.Proxy(obj);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_onInstallFinished:
            // Verifies the token written by writeInterfaceToken, then reads the arguments in
            // exactly the order Proxy wrote them.
            data.enforceInterface("com.synerio.smartpos.manager.app.IAppInstallObserver");
            this.onInstallFinished(data.readString(), data.readInt(), data.readString());
            reply.writeNoException();
            return true;
         case TRANSACTION_onProgressChanged:
            data.enforceInterface("com.synerio.smartpos.manager.app.IAppInstallObserver");
            this.onProgressChanged(data.readInt(), data.readFloat());
            reply.writeNoException();
            return true;
         // Answers a descriptor query by writing the descriptor string, without an interface
         // check.
         case 1598968902:
            reply.writeString("com.synerio.smartpos.manager.app.IAppInstallObserver");
            return true;
         default:
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IAppInstallObserver {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.synerio.smartpos.manager.app.IAppInstallObserver";
         }

         public void onInstallFinished(String packageName, int resultCode, String text) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppInstallObserver");
               _data.writeString(packageName);
               _data.writeInt(resultCode);
               _data.writeString(text);
               // Flags 0 make the call block until the remote side returns; readException then
               // rethrows any exception the remote side reported.
               this.mRemote.transact(Stub.TRANSACTION_onInstallFinished, _data, _reply, 0);
               _reply.readException();
            } finally {
               // Both parcels are recycled even when transact or readException throws.
               _reply.recycle();
               _data.recycle();
            }

         }

         public void onProgressChanged(int id, float fProcess) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.synerio.smartpos.manager.app.IAppInstallObserver");
               _data.writeInt(id);
               _data.writeFloat(fProcess);
               this.mRemote.transact(Stub.TRANSACTION_onProgressChanged, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }
}
