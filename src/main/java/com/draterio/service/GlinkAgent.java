/*
 * Lets the app drive GlinkTcpService from one shared object. init starts and binds the service and
 * registers a receiver for its four broadcast actions. Once the binder arrives, the facade is
 * stored, the listener hears onInitServer, and sign-in chains register, then login, then
 * startTcpConnect through the callbacks. The remaining methods forward to the facade, so they need
 * onServiceConnected to have run first. The listener given to init also receives every broadcast
 * and login result.
 */
package com.draterio.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draterio.interFace.GDevice;
import com.draterio.interFace.GlinkNetListener;
import com.draterio.interFace.IGlinkTcpFacade;
import com.draterio.interFace.LoginListener;
import com.draterio.interFace.MessageEntity;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.interFace.RegisterListener;
import com.draterio.interFace.SendPipeListener;
import com.draterio.interFace.SubDeviceListener;
import com.draterio.interFace.UnBindDeviceListener;
import com.valnotix.hlk_sw16_mycolud.RecordData;

import java.util.List;
import java.util.UUID;

/**
 * The app's way to GlinkTcpService: init starts and binds it, signs in to the cloud and turns
 * the service's broadcasts into calls of the GlinkNetListener; the other calls go to the bound
 * IGlinkTcpFacade.
 */
public class GlinkAgent {
    /**
     * The single instance that getInstance creates on first use; the method is synchronized so
     * that two threads cannot each create one.
     */
    private static GlinkAgent glinkAgent;
    private IGlinkTcpFacade facade;
    private GlinkNetListener netListener;
    private Context mContext;

    public static synchronized GlinkAgent getInstance() {
        if (glinkAgent == null) {
            glinkAgent = new GlinkAgent();
        }
        return glinkAgent;
    }

    public void init(Context context, GlinkNetListener listener) {
        mContext = context;
        netListener = listener;
        Intent intent = new Intent(context, GlinkTcpService.class);
        // startService keeps the service running apart from the binding. bindService with
        // BIND_AUTO_CREATE creates the service if needed and hands its binder to connection.
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("BUNDLE_KEY_RECEIVER_DATA_LAN");
        filter.addAction("BUNDLE_KEY_RECEIVER_DATA_WAN");
        filter.addAction("BUNDLE_KEY_ONOPEN_DATA");
        filter.addAction("BUNDLE_KEY_ONCLOSED_DATA");
        // The receiver calls netListener directly, so init must be given a non-null listener.
        context.registerReceiver(serviceReceiver, filter);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The facade must be set before signIn, which calls it straight away.
            facade = IGlinkTcpFacade.Stub.asInterface(service);
            netListener.onInitServer();
            signIn();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the link to the service is lost; onServiceConnected sets it again if
            // the system reconnects.
            facade = null;
        }
    };

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These extras are read for every action; they matter only for the two data actions.
            String content = intent.getStringExtra("DATA_CONTENT_RECEIVER");
            String mac = intent.getStringExtra("DATA_MACADRESS_RECEIVER");
            if (action.equals("BUNDLE_KEY_RECEIVER_DATA_LAN")) {
                netListener.onTextMessageByLan(content, mac);
            } else if (action.equals("BUNDLE_KEY_RECEIVER_DATA_WAN")) {
                netListener.onTextMessageByWan(content, mac);
            } else if (action.equals("BUNDLE_KEY_ONOPEN_DATA")) {
                netListener.onOpen();
            } else if (action.equals("BUNDLE_KEY_ONCLOSED_DATA")) {
                // The code falls back to -1 when the broadcast has no DATA_ERROR_CODE.
                netListener.onClose(intent.getIntExtra("DATA_ERROR_CODE", -1),
                        intent.getStringExtra("DATA_ERROR_REASON"));
            }
        }
    };

    /**
     * Signs in with the account RecordData keeps, made once at random on the first start:
     * register (an existing account is fine), log in, then open the TCP channel.
     */
    private void signIn() {
        RecordData record = new RecordData(mContext);
        // An empty stored UUID marks the first start; credentials are then made and saved before
        // use.
        if (record.getUUID().equals("")) {
            // A UUID string without its four hyphens is 32 hex digits. The first 12 become the
            // user name; the first 8 of a second UUID become the password.
            record.setUUID(UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            record.setPWD(UUID.randomUUID().toString().replace("-", "").substring(0, 8));
        }
        final String user = record.getUUID(), pwd = record.getPWD();
        try {
            facade.registerUser(user, pwd, new RegisterListener() {
                @Override
                public void onRegisterUser(MessageEntity retMsg, int msgType, String msgInfo) throws RemoteException {
                    // msgType 1 means a new registration. Otherwise, a server message equal to
                    // that literal text still leads on to login with the same credentials. Any
                    // other outcome is only logged, and no login happens.
                    if (msgType == 1 || msgInfo.equals("用户已存在")) {
                        facade.loginUser(user, pwd, loginListener);
                    } else {
                        Log.e("GlinkAgent", "register failed: " + msgInfo);
                    }
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            // A failed remote call is only printed, so login and the TCP connection never start.
            e.printStackTrace();
        }
    }

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLoginUser(MessageEntity retMsg, int code, String msg) throws RemoteException {
            // The app hears every login result first; startTcpConnect then runs for any code
            // except 2.
            netListener.onLogin(code, msg);
            if (code != 2) {
                facade.startTcpConnect();
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Like the wrappers below, this passes the call straight to the facade. A RemoteException is
     * printed and swallowed, so the caller learns of it only because its listener is never called.
     */
    public void sendPipeData(GDevice device, MessageEntity msg, SendPipeListener listener) {
        try {
            facade.sendMsg(device, msg, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void connectDevice(List<GDevice> devices, QueryDeviceStateListener listener) {
        try {
            facade.connectDevice(devices, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void queryDeviceState(List<GDevice> devices, QueryDeviceStateListener listener) {
        try {
            facade.queryDeviceState(devices, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void gotoSubDevice(String mac, SubDeviceListener listener) {
        try {
            facade.subDevice(mac, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unBindDevice(String mac, UnBindDeviceListener listener) {
        try {
            facade.unBindDevice(mac, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
