/*
 * Carries a registration result across a binder call from the service to the client. The result is
 * an optional MessageEntity, a type code and a text. The client subclasses Stub. asInterface gives
 * the service the Stub itself in the same process, or a Proxy otherwise. The Proxy writes a
 * presence flag before the entity, so a null entity costs one int. Stub.onTransact reads the flag,
 * the entity if present, then the code and the text in that order.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to report the result of registerUser to the client. Written like
 * LoginListener: the client implements it and passes it as the listener.
 */
public interface RegisterListener extends IInterface {

    public void onRegisterUser(MessageEntity retMsg, int msgType, String msgInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements RegisterListener {

        /**
         * Checked by enforceInterface on each call, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.RegisterListener";

        static final int TRANSACTION_onRegisterUser = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; a local Stub is returned as it is.
         */
        public static RegisterListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RegisterListener))) {
                return ((RegisterListener) iin);
            }
            return new RegisterListener.Stub.Proxy(obj);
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
                case TRANSACTION_onRegisterUser: {
                    data.enforceInterface(DESCRIPTOR);
                    MessageEntity retMsg = null;
                    // The leading int is 0 for null, so the entity is read only when the Proxy
                    // wrote 1; skipping this read would shift msgType and msgInfo.
                    if (0 != data.readInt()) {
                        retMsg = MessageEntity.CREATOR.createFromParcel(data);
                    }
                    int msgType = data.readInt();
                    String msgInfo = data.readString();
                    // HttpUtl always passes null for retMsg, so in that path this receives null.
                    this.onRegisterUser(retMsg, msgType, msgInfo);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements RegisterListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onRegisterUser(MessageEntity retMsg, int msgType, String msgInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the entity's fields, or 0 alone for null, so onTransact
                    // knows whether to read an entity.
                    if (retMsg != null) {
                        data.writeInt(1);
                        retMsg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Written after the entity so the reads in onTransact line up.
                    data.writeInt(msgType);
                    data.writeString(msgInfo);
                    // Blocks until the client has handled the call; readException then rethrows
                    // any exception raised there.
                    mRemote.transact(Stub.TRANSACTION_onRegisterUser, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
