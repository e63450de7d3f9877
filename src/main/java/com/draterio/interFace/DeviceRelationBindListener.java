/*
 * Carries one result, a board's MAC and an int, across a binder call from the service to the
 * client. The client subclasses Stub and hands it over. The service calls asInterface on the
 * binder it receives: this returns the Stub itself when both share a process, or a Proxy
 * otherwise. The Proxy writes the interface token, the MAC and the result into a Parcel and
 * transacts. Stub.onTransact checks the token, reads the values back in the same order and calls
 * onDeviceRelationBind.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to report the result of deviceRelationBind to the client. Written like
 * LoginListener: the client implements it and passes it as the listener.
 */
public interface DeviceRelationBindListener extends IInterface {

    public void onDeviceRelationBind(String mac, int result) throws RemoteException;

    public static abstract class Stub extends Binder implements DeviceRelationBindListener {

        /**
         * Checked by enforceInterface on each call and returned for INTERFACE_TRANSACTION, so both
         * sides must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.DeviceRelationBindListener";

        /**
         * The only call code this interface defines; onTransact passes every other code to Binder.
         */
        static final int TRANSACTION_onDeviceRelationBind = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; a binder from the same process is cast, not wrapped.
         */
        public static DeviceRelationBindListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DeviceRelationBindListener))) {
                return ((DeviceRelationBindListener) iin);
            }
            return new DeviceRelationBindListener.Stub.Proxy(obj);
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
                // The reads must follow the Proxy's write order: token, string, then int.
                case TRANSACTION_onDeviceRelationBind: {
                    data.enforceInterface(DESCRIPTOR);
                    String mac = data.readString();
                    int result = data.readInt();
                    this.onDeviceRelationBind(mac, result);
                    // Lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements DeviceRelationBindListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDeviceRelationBind(String mac, int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(mac);
                    data.writeInt(result);
                    // Flags 0 make this a two-way call that blocks until the reply arrives;
                    // readException then rethrows any exception the other side recorded.
                    mRemote.transact(Stub.TRANSACTION_onDeviceRelationBind, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
