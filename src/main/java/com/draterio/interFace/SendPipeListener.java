/*
 * Carries the result of a pipe send across a Binder boundary as an AIDL-style interface. Stub is
 * the receiving side that the client extends, and Proxy is what the other side holds in order to
 * call it. asInterface chooses between the two. Proxy.onSendLocalPipeData flattens the arguments
 * into a Parcel and transacts; Stub.onTransact reads them back in the same order and calls the
 * client's implementation. Both ends must agree on DESCRIPTOR, the transaction code and the field
 * order, or every later field is misread.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to report the result of sendMsg to the client. Written like
 * LoginListener: the client implements it and passes it as the listener.
 */
public interface SendPipeListener extends IInterface {

    public void onSendLocalPipeData(MessageEntity entity, int resultCode, String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements SendPipeListener {

        /**
         * enforceInterface checks this against the token that Proxy writes first, so both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.SendPipeListener";

        /**
         * This is the interface's only call; FIRST_CALL_TRANSACTION is the lowest code Binder
         * leaves for user calls.
         */
        static final int TRANSACTION_onSendLocalPipeData = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object when the caller shares the process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SendPipeListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is this Stub itself and is returned directly, which
            // skips parceling. Across processes a Proxy wraps the raw binder instead.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof SendPipeListener))) {
                return ((SendPipeListener) iin);
            }
            return new SendPipeListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers Binder's descriptor query with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSendLocalPipeData: {
                    data.enforceInterface(DESCRIPTOR);
                    MessageEntity entity = null;
                    // A 0 marks a null entity from the sender, and the entity is left null. A 1
                    // means a MessageEntity follows, which its CREATOR reads.
                    if (0 != data.readInt()) {
                        entity = MessageEntity.CREATOR.createFromParcel(data);
                    }
                    int resultCode = data.readInt();
                    String msg = data.readString();
                    this.onSendLocalPipeData(entity, resultCode, msg);
                    // An empty reply header tells the Proxy's readException that the call ended
                    // without error.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes other than these two fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements SendPipeListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSendLocalPipeData(MessageEntity entity, int resultCode, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (entity != null) {
                        data.writeInt(1);
                        entity.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(resultCode);
                    data.writeString(msg);
                    // Flags of 0 make the call synchronous, so this thread waits until the other
                    // side's onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_onSendLocalPipeData, data, reply, 0);
                    // Rethrows on this side any exception that the receiving side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Parcels come from a pool; the finally block returns both to it even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
