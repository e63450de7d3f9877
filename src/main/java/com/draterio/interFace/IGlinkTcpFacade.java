/*
 * Defines a cross-process contract for account, device and messaging operations carried over
 * Android Binder. A caller gets an instance through Stub.asInterface: inside the same process it
 * receives the service object itself, otherwise a Proxy that packs each call's arguments into a
 * Parcel and sends them under a numbered transaction code. On the service side Stub.onTransact
 * reads the same fields back in the same order and calls the abstract method the service
 * implements. Every method except isServiceConnected returns void and hands over a listener
 * binder, so other results can only travel back through that listener.
 */
package com.draterio.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method declares RemoteException because, when reached through Proxy, the call crosses a
 * process boundary and either the remote side or the Binder link can fail.
 */
public interface IGlinkTcpFacade extends IInterface {


    /**
     * A service extends this to receive calls; the constructor registers the object under
     * DESCRIPTOR, which is what lets queryLocalInterface find it in the same process so
     * asInterface skips the Proxy.
     */
    public static abstract class Stub extends Binder implements IGlinkTcpFacade {

        /**
         * Interface token written first into every request Parcel and checked by enforceInterface
         * on receipt; both processes must use this exact string or the call is rejected before any
         * argument is read.
         */
        private static final String DESCRIPTOR = "com.draterio.interFace.IGlinkTcpFacade";

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, so registerUser is
         * FIRST_CALL_TRANSACTION + 0 and stopTcpConnect is + 12; both processes must share this
         * numbering, and inserting a method in the middle shifts every later code.
         */
        static final int TRANSACTION_registerUser     = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_loginUser        = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getBindDeviceList= (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_subDevice        = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unBindDevice     = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_sendMsg          = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onUpdateDevice   = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_connectDevice    = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_queryDeviceState = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_deviceRelationBind = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_isServiceConnected = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_startTcpConnect   = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_stopTcpConnect   = (IBinder.FIRST_CALL_TRANSACTION + 12);
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGlinkTcpFacade
         * interface, generating a proxy if needed.
         */
        public static IGlinkTcpFacade asInterface(IBinder obj) {
            // A null binder, such as a listener argument the caller sent as null, maps to a null
            // interface rather than to a Proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the Stub only when the binder lives in this process, and
            // then calls go straight to the object with no parcelling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGlinkTcpFacade))) {
                return ((IGlinkTcpFacade) iin);
            }
            //返回一个本进程的 代理类对象, 通过这个 Remote 对象的 transact() 方法, 间接调用对方的 Binder 对象的 onTransact() 方法
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so passing it to another process passes this object's
            // identity.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read its fields in exactly the order and format the matching Proxy
            // method wrote them; reading one field too many or too few misaligns everything after
            // it.
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with
                // DESCRIPTOR and does not go through enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    String password = data.readString();
                    // readStrongBinder returns the caller's listener binder, which asInterface
                    // wraps in a Proxy when it belongs to another process, so invoking it later
                    // calls back into the caller; a null binder gives the implementation a null
                    // listener.
                    RegisterListener listener = RegisterListener.Stub.asInterface(data.readStrongBinder());
                    this.registerUser(account, password, listener);
                    // writeNoException puts the success header in the reply, which the Proxy's
                    // readException reads first and then returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loginUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String account = data.readString();
                    String password = data.readString();
                    LoginListener listener = LoginListener.Stub.asInterface(data.readStrongBinder());
                    this.loginUser(account, password, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBindDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    GetBindDeviceListListener listener = GetBindDeviceListListener.Stub.asInterface(data.readStrongBinder());
                    this.getBindDeviceList(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_subDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String udid = data.readString();
                    SubDeviceListener listener = SubDeviceListener.Stub.asInterface(data.readStrongBinder());
                    this.subDevice(udid, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unBindDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String udid = data.readString();
                    UnBindDeviceListener listener = UnBindDeviceListener.Stub.asInterface(data.readStrongBinder());
                    this.unBindDevice(udid, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    GDevice device;
                    // A leading int says whether a GDevice follows: 0 means the sender passed null
                    // and no body was written, any other value means createFromParcel must consume
                    // the body before the next field.
                    if ((0 != data.readInt())) {
                        device = GDevice.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    MessageEntity msg;
                    // The message's presence flag is read only after the device body has been
                    // fully consumed, matching the order the Proxy writes them.
                    if ((0 != data.readInt())) {
                        msg = MessageEntity.CREATOR.createFromParcel(data);
                    } else {
                        msg = null;
                    }
                    SendPipeListener listener = SendPipeListener.Stub.asInterface(data.readStrongBinder());
                    this.sendMsg(device, msg, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUpdateDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String udid = data.readString();
                    String oldPassword = data.readString();
                    String newPassword = data.readString();
                    UpdatePwdDeviceListener listener = UpdatePwdDeviceListener.Stub.asInterface(data.readStrongBinder());
                    this.onUpdateDevice(udid, oldPassword,newPassword,listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArrayList rebuilds the list written by writeTypedList, building
                    // each element with GDevice.CREATOR; a list sent as null arrives as null.
                    List<GDevice> devices = data.createTypedArrayList(GDevice.CREATOR);
                    // connectDevice takes a QueryDeviceStateListener, the same callback type
                    // queryDeviceState uses.
                    QueryDeviceStateListener listener = QueryDeviceStateListener.Stub.asInterface(data.readStrongBinder());
                    this.connectDevice(devices, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryDeviceState: {
                    data.enforceInterface(DESCRIPTOR);
                    List<GDevice> devices = data.createTypedArrayList(GDevice.CREATOR);
                    QueryDeviceStateListener listener = QueryDeviceStateListener.Stub.asInterface(data.readStrongBinder());
                    this.queryDeviceState(devices, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deviceRelationBind: {
                    data.enforceInterface(DESCRIPTOR);
                    String peerSn = data.readString();
                    String udid = data.readString();
                    // The boolean travels as an int: 1 for true, 0 for false, and any nonzero
                    // value reads back as true.
                    boolean bind = (0 != data.readInt());
                    DeviceRelationBindListener listener = DeviceRelationBindListener.Stub.asInterface(data.readStrongBinder());
                    this.deviceRelationBind(peerSn, udid, bind,listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isServiceConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only call with a return value: the int 1 or 0 is written after the
                    // no-exception header, and Proxy.isServiceConnected reads them in that order.
                    boolean result = this.isServiceConnected();
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_startTcpConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startTcpConnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopTcpConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopTcpConnect();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's default handling, which returns false
                    // for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IGlinkTcpFacade {
            /**
             * Binder of the remote Stub; every call from this Proxy goes through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this Proxy, so passing the interface on to
                // another process forwards the original service.
                return mRemote;
            }

            /**
             * Reports the token that every request from this Proxy begins with.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerUser(String account, String password, RegisterListener listener)
                    throws RemoteException {
                // Both Parcels come from a shared pool; the finally block hands them back even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first because the Stub's enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(password);
                    // A null listener is sent as a null binder, which the Stub turns back into a
                    // null listener.
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // With flags 0 this is a two-way call that blocks until the Stub's onTransact
                    // finishes; it returns false when the code was not handled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerUser, data, reply, 0);
                    // When the remote side did not handle the code and a default implementation is
                    // installed, the call is repeated on that local object and the reply is never
                    // read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerUser(account, password, listener);
                        return;
                    }
                    // readException rethrows an exception the service wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void loginUser(String account, String password, LoginListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    data.writeString(password);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Same exchange as registerUser, with a LoginListener binder as the last
                    // field.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_loginUser, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().loginUser(account, password, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getBindDeviceList(GetBindDeviceListListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Only the token and the listener are sent, and the reply holds nothing but
                    // the exception header, so any device list reaches the caller only through the
                    // listener.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBindDeviceList, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().getBindDeviceList(listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subDevice(String udid, SubDeviceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // udid is written before the listener binder because the Stub reads the string
                    // first.
                    data.writeString(udid);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_subDevice, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().subDevice(udid, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unBindDevice(String udid, UnBindDeviceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(udid);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unBindDevice, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unBindDevice(udid, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMsg(GDevice device, MessageEntity msg, SendPipeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag 1 followed by the GDevice body, or 0 with no body, matching
                    // the check in the Stub's sendMsg case.
                    if ((device != null)) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The message follows the device in the Parcel, so these two blocks must stay
                    // in the order the Stub reads them.
                    if ((msg != null)) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendMsg, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().sendMsg(device, msg, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onUpdateDevice(String udid, String oldPwd,String newPwd, UpdatePwdDeviceListener listener) throws RemoteException {
                Parcel data = android.os.Parcel.obtain();
                Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Three strings in the order udid, old, new; the Stub assigns them by
                    // position, so swapping two here swaps them in the service too.
                    data.writeString(udid);
                    data.writeString(oldPwd);
                    data.writeString(newPwd);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdateDevice, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUpdateDevice(udid, oldPwd,newPwd, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connectDevice(List<GDevice> devices,QueryDeviceStateListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the size and then each GDevice, or -1 for a null list,
                    // which the Stub's createTypedArrayList turns back into null.
                    data.writeTypedList(devices);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connectDevice, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().connectDevice(devices, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void queryDeviceState(List<GDevice> devices,QueryDeviceStateListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as connectDevice; only the transaction code differs, so the Stub
                    // tells the two calls apart by code alone.
                    data.writeTypedList(devices);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_queryDeviceState, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().queryDeviceState(devices, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deviceRelationBind(String peerSn, String udid, boolean bind,DeviceRelationBindListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerSn);
                    data.writeString(udid);
                    // bind is encoded as 1 or 0, since the Parcel carries it as an int.
                    data.writeInt((((bind)) ? (1) : (0)));
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deviceRelationBind, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().deviceRelationBind(peerSn, udid, bind, listener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isServiceConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments besides the token; the answer comes back in the reply rather
                    // than through a listener.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isServiceConnected, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // With the fallback, the local object's answer is returned directly and
                        // the reply is not read.
                        return getDefaultImpl().isServiceConnected();
                    }
                    reply.readException();
                    // Read after readException because the Stub writes the no-exception header
                    // before the int; nonzero means connected.
                    boolean val = (0 != reply.readInt());
                    return val;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startTcpConnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Carries only the token; the caller gets no result apart from a possible
                    // RemoteException.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startTcpConnect, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startTcpConnect();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopTcpConnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same token-only exchange as startTcpConnect, under the last transaction
                    // code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopTcpConnect, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stopTcpConnect();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every Proxy of this interface; it stays null until setDefaultImpl installs
             * one and is consulted only when transact returns false.
             */
            public static IGlinkTcpFacade sDefaultImpl;
        }

        /**
         * Installs the fallback at most once: the first non-null impl is stored and gives true,
         * while a null impl or any later call leaves it unchanged and gives false, so
         * setDefaultImpl(a) returns true and a following setDefaultImpl(b) returns false with a
         * still in use.
         */
        public static boolean setDefaultImpl(IGlinkTcpFacade impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has succeeded.
         */
        public static IGlinkTcpFacade getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementations receive the account and password as sent, and the listener may be null when
     * the caller passed none.
     */
    public void registerUser(String account, String password, RegisterListener listener)
            throws RemoteException;

    public void loginUser(String account, String password, LoginListener listener)
            throws RemoteException;

    public void getBindDeviceList(GetBindDeviceListListener listener) throws RemoteException;

    public void subDevice(String udid, SubDeviceListener listener) throws RemoteException;

    public void unBindDevice(String udid, UnBindDeviceListener listener) throws RemoteException;

    /**
     * device and msg may each arrive null, since the wire format marks their absence with a 0
     * flag.
     */
    public void sendMsg(GDevice device, MessageEntity msg, SendPipeListener listener)
            throws RemoteException;

    public void onUpdateDevice(String udid, String oldPwd,String newPwd, UpdatePwdDeviceListener listener) throws RemoteException;

    public void connectDevice(List<GDevice> devices, QueryDeviceStateListener listener) throws  RemoteException;

     /**
      * queryDeviceState and connectDevice have the same parameters and listener type; only the
      * transaction code separates them.
      */
     void queryDeviceState(List<GDevice> devices,QueryDeviceStateListener listener)
            throws RemoteException;

    void deviceRelationBind(String peerSn, String udid, boolean bind,DeviceRelationBindListener listener) throws RemoteException;

    /**
     * The one query answered in the reply itself; Default answers false.
     */
    boolean isServiceConnected() throws RemoteException;

    /**
     * startTcpConnect and stopTcpConnect take no arguments and return nothing, so failure surfaces
     * only as RemoteException.
     */
    void startTcpConnect() throws RemoteException;

    void stopTcpConnect() throws RemoteException;

    /**
     * No-op implementation of the interface.
     */
    public static class Default implements IGlinkTcpFacade {
        /**
         * A Default has no binder of its own, so asBinder returns null.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Every void method in this class ignores its arguments, listeners included, so no
         * callback is ever invoked.
         */
        @Override
        public void connectDevice(List<GDevice> devices, QueryDeviceStateListener listener) throws RemoteException {
        }

        @Override
        public void deviceRelationBind(String peerSn, String udid, boolean bind, DeviceRelationBindListener listener)
                throws RemoteException {
        }

        @Override
        public void getBindDeviceList(GetBindDeviceListListener listener) throws RemoteException {
        }

        /**
         * Reports not connected, the only non-void answer this class gives.
         */
        @Override
        public boolean isServiceConnected() throws RemoteException {
            return false;
        }

        @Override
        public void loginUser(String account, String password, LoginListener listener) throws RemoteException {
        }

        @Override
        public void onUpdateDevice(String udid, String oldPwd, String newPwd, UpdatePwdDeviceListener listener)
                throws RemoteException {
        }

        @Override
        public void queryDeviceState(List<GDevice> devices, QueryDeviceStateListener listener) throws RemoteException {
        }

        @Override
        public void registerUser(String account, String password, RegisterListener listener) throws RemoteException {
        }

        @Override
        public void sendMsg(GDevice device, MessageEntity msg, SendPipeListener listener) throws RemoteException {
        }

        @Override
        public void startTcpConnect() throws RemoteException {
        }

        @Override
        public void stopTcpConnect() throws RemoteException {
        }

        @Override
        public void subDevice(String udid, SubDeviceListener listener) throws RemoteException {
        }

        @Override
        public void unBindDevice(String udid, UnBindDeviceListener listener) throws RemoteException {
        }
    }

}
