/*
 * Carries a list of GDevice and a result code across a binder call from the service to the client.
 * The client subclasses Stub and hands it over. asInterface gives the service the Stub itself when
 * both share a process, or a Proxy around the remote binder otherwise. The Proxy parcels the
 * token, the list and the code, then transacts. Stub.onTransact checks the token, rebuilds the
 * list and calls onGetBindDeviceList.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback the service uses to report the result of getBindDeviceList to the client. Written like
 * LoginListener: the client implements it and passes it as the listener.
 */
public interface GetBindDeviceListListener extends IInterface {

    public void onGetBindDeviceList(List<GDevice> devices, int result) throws RemoteException;

    public static abstract class Stub extends Binder implements GetBindDeviceListListener {

        /**
         * Must match on both sides: enforceInterface rejects a call whose token differs.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.GetBindDeviceListListener";

        static final int TRANSACTION_onGetBindDeviceList = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out.
         */
        public static GetBindDeviceListListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof GetBindDeviceListListener))) {
                return ((GetBindDeviceListListener) iin);
            }
            return new GetBindDeviceListListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onGetBindDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each entry is a new GDevice built by GDevice.CREATOR, so changes the client
                    // makes do not reach the service's objects.
                    List<GDevice> devices = data.createTypedArrayList(GDevice.CREATOR);
                    // The code is read after the list because the Proxy writes it after the list.
                    int result = data.readInt();
                    this.onGetBindDeviceList(devices, result);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements GetBindDeviceListListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onGetBindDeviceList(List<GDevice> devices, int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the count, then each GDevice through writeToParcel; a null list is
                    // written so that it reads back as null.
                    data.writeTypedList(devices);
                    data.writeInt(result);
                    // A blocking two-way call; readException rethrows what the client's side
                    // recorded.
                    mRemote.transact(Stub.TRANSACTION_onGetBindDeviceList, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
