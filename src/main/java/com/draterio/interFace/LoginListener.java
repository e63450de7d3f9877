/*
 * Carries the single onLoginUser callback between processes; IGlinkTcpFacade.loginUser takes one
 * of these as its listener argument. The receiving side extends Stub, whose onTransact unpacks the
 * result, while a Proxy around a remote binder packs it as an optional MessageEntity, an int code
 * and a string, in that order. A process-wide default implementation can take the call when the
 * transaction is not handled.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LoginListener extends IInterface {

    /**
     * retMsg may be null; code is always sent, and msg may be null.
     */
    public void onLoginUser(MessageEntity retMsg, int code,String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements LoginListener {

        /**
         * Both the Proxy's token and the Stub's check use this constant, so a binder for another
         * interface is rejected by enforceInterface.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.LoginListener";

        /**
         * The only transaction, so its code is FIRST_CALL_TRANSACTION itself.
         */
        static final int TRANSACTION_onLoginUser = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a LoginListener
         * interface, generating a proxy if needed.
         */
        public static LoginListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof LoginListener))) {
                return ((LoginListener) iin);
            }
            // A binder from another process is wrapped so that onLoginUser sends a transaction
            // back to it.
            return new LoginListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Framework descriptor query, answered without enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLoginUser: {
                    data.enforceInterface(DESCRIPTOR);
                    MessageEntity ret;
                    // A 0 flag means the sender passed null and no MessageEntity body follows.
                    if ((0 != data.readInt())) {
                        ret = MessageEntity.CREATOR.createFromParcel(data);
                    } else {
                        ret = null;
                    }
                    // Named code2 because code already holds the transaction code in this method.
                    int code2 = data.readInt();
                    String msg = data.readString();
                    this.onLoginUser(ret,code2,msg);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements LoginListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onLoginUser(MessageEntity ret, int code,String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 1 plus the body, or 0 alone, tells the Stub whether to call
                    // createFromParcel.
                    if ((ret != null)) {
                        data.writeInt(1);
                        ret.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(code);
                    data.writeString(msg);
                    // Two-way call: the sender waits until onLoginUser returns in the receiving
                    // process.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onLoginUser, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onLoginUser(ret,code,msg);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every LoginListener proxy; null until setDefaultImpl succeeds.
             */
            public static LoginListener sDefaultImpl;
        }

        /**
         * The first non-null impl is kept and gives true; null or any later call gives false.
         */
        public static boolean setDefaultImpl(LoginListener impl) {
            if (LoginListener.Stub.Proxy.sDefaultImpl == null && impl != null) {
                LoginListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static LoginListener getDefaultImpl() {
            return LoginListener.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation of the interface.
     */
    public static class Default implements LoginListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Ignores the login result entirely.
         */
        @Override
        public void onLoginUser(MessageEntity retMsg, int code, String msg) throws RemoteException {
        }
    }
}
