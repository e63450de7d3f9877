/*
 * Passes the result of a subDevice call back to the client through Binder. Stub runs on the client
 * and unpacks calls; Proxy runs in the caller and packs them. asInterface returns the local Stub
 * when the binder lives in the same process, and otherwise returns a Proxy. Arguments travel as
 * mac, resultCode and reason, written and read in that fixed order under one transaction code.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to report the result of subDevice to the client. Written like
 * LoginListener: the client implements it and passes it as the listener.
 */
public interface SubDeviceListener extends IInterface {

    public void onSubDevice(String mac, int resultCode, int reason) throws RemoteException;

    public static abstract class Stub extends Binder implements SubDeviceListener {

        /**
         * Proxy writes this token first and onTransact enforces it, so the two must match exactly.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.SubDeviceListener";

        static final int TRANSACTION_onSubDevice = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface return this object for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SubDeviceListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns this Stub directly when it is local, so no parceling happens; otherwise a
            // Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SubDeviceListener))) {
                return ((SubDeviceListener) iin);
            }
            return new SubDeviceListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Replies to Binder's interface query with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSubDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // These reads must mirror Proxy's writes exactly: string, int, int.
                    String mac = data.readString();
                    int resultCode = data.readInt();
                    int reason = data.readInt();
                    this.onSubDevice(mac, resultCode, reason);
                    // Marks a normal return so that the caller's readException does not throw.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements SubDeviceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSubDevice(String mac, int resultCode, int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(mac);
                    data.writeInt(resultCode);
                    data.writeInt(reason);
                    // A synchronous transact; the caller blocks until the listener's onSubDevice
                    // has run.
                    mRemote.transact(Stub.TRANSACTION_onSubDevice, data, reply, 0);
                    // Surfaces on the caller any exception that came back in the reply.
                    reply.readException();
                } finally {
                    // Both pooled parcels are recycled even if transact fails.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
