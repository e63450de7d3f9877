/*
 * A login screen that takes a device MAC and password from two fields and asks GlinkAgent to
 * connect to that device. Results arrive on two paths: the cloud status callback
 * onQueryDeviceStateListener, and the LAN broadcasts handled by mReceiver. On success, either path
 * stores the device through DeviceInfoDao if it is not already there, then reads the record back.
 * It marks that record WAN or LAN online, opens ControlDeviceActivity with it and finishes this
 * activity. mReceiver is registered in onCreate and must be unregistered in onDestroy, so those
 * two calls stay paired.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoDao;
import com.draterio.interFace.GDevice;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.service.GlinkAgent;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

public class Login extends BaseActivity {

    EditText _txtUser, _txtPwd;
    TextView tv = null,tv3 = null;

    byte[] receivebuf = new byte[512];
    MulticastSocket ms;
    DatagramPacket datapacket;
    int intWaitTime = 0;
    String udpresult;
    DatagramPacket pack = null;
    String ip = null;
    ArrayList<DeviceInfoCache> list = new ArrayList<DeviceInfoCache>();
    private ConnectivityManager connectMgr;
    private WifiAdmin mWifiAdmin;
    private LinearLayout m_llParent;
    private PopupWindow m_popupWindowLong;
    private LoadingDialog loading = null;

    InetAddress addr, address;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
        connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mWifiAdmin = new WifiAdmin(Login.this);
        tv = findViewById(R.id.textView2);
        _txtUser = findViewById(R.id.login_edit_account);
        _txtPwd = findViewById(R.id.login_edit_pwd);
        final Button cmdLogin = this.findViewById(R.id.login_btn_login);
        cmdLogin.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	Log.i("btn_login", "你点击了登陆按钮");
                // Fields are compared to "" without trimming, so whitespace-only input passes this
                // check and a connection is attempted.
                if (_txtUser.getText().toString().equals("") || _txtPwd.getText().toString().equals("")) {
                    Toast t = Toast.makeText(Login.this, getResources().getString(R.string.zhang_mi_bu_neng), Toast.LENGTH_SHORT);
                    t.show();
                    return;
                }
                Toast t = Toast.makeText(Login.this, getResources().getString(R.string.kai_shi_lian), Toast.LENGTH_SHORT);
                t.show();
                tv.setText(mContext.getString(R.string.kai_shi_lian));
                // This local list hides the activity's DeviceInfoCache field of the same name; it
                // carries one GDevice built from the raw typed text, not lowercased as in
                // createNewGDevice.
                List<GDevice> list = new ArrayList<GDevice>();
                GDevice device = new GDevice();
                device.setMacAdress(_txtUser.getText().toString());
                device.setDevicePswd(_txtPwd.getText().toString());
                list.add(device);
                // The cloud outcome comes back through onQueryDeviceStateListener; the LAN status
                // actions registered below are handled separately by mReceiver.
                GlinkAgent.getInstance().connectDevice(list, onQueryDeviceStateListener);
            }
        });

        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        m_llParent = findViewById(R.id.llParent);
        m_llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //强制隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        findViewById(R.id.tvTitleRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen is not finished here, so Back from SmartLinkActivity returns to
                // it.
                startActivity(new Intent(Login.this, SmartLinkActivity.class));
            }
        });

        // RETURN_MESSAGE is registered, but onReceive has no branch for it, so such intents pass
        // through without effect.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DEVICE_STATUS_LAN");
        intentFilter.addAction("RETURN_MESSAGE");
        intentFilter.addAction("CONNECT_DEVICE_ERROR");
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Called from mReceiver's LAN path when the device is not yet stored, because that broadcast
     * carries only a MAC and a status. The MAC is lowercased so it matches the lowercased uid
     * saved beside it.
     */
    private GDevice createNewGDevice(){
        GDevice device = new GDevice();
        device.setMacAdress(_txtUser.getText().toString().toLowerCase());
        device.setDevicePswd(_txtPwd.getText().toString());
        device.setDeviceStatus(1);
        device.setNetType(135);
        return device;
    }

    /**
     * Does nothing when the popup is null or not showing, so it can be called repeatedly.
     */
    public void hidePop(View view) {
        if (m_popupWindowLong != null && m_popupWindowLong.isShowing()) {
            m_popupWindowLong.dismiss();
        }
    }

    /* 在云服务器上获取各个设备及其状态 */
    QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {
        @Override
        public void onQueryDeviceState(List<GDevice> list, int i) throws RemoteException {

            if (i == -2) {
                Toast t = Toast.makeText(Login.this, mContext.getString(R.string.wangluo_yichang), Toast.LENGTH_SHORT);
                t.show();
                tv.setText(mContext.getString(R.string.wangluo_yichang));
                return;
            }

            // The click handler sends a one-device list, so one pass is typical; status 1 finishes
            // the activity from inside the loop.
            for (GDevice device : list) {
                Log.e("DeviceListActivity", "QueryDeviceStateListener：" + device.getMacAdress() + "，status：" + device.getDeviceStatus());
                Toast t;
                // Only status 1 moves on to the control screen. Codes 0, 2, 3 and 4 each show
                // their own message, 5 and -1 share the mi_ma_cuo message, and -2 shows the
                // network message. Any other value is ignored silently.
                switch (device.getDeviceStatus()) {
                    case 0:
                        t = Toast.makeText(Login.this, mContext.getString(R.string.feifa_shebei), Toast.LENGTH_SHORT);
                        t.show();
                        tv.setText(mContext.getString(R.string.feifa_shebei));
                        break;
                    case 1:
                        tv.setText(mContext.getString(R.string.yuancheng_zaixian));
                        t = Toast.makeText(Login.this, mContext.getString(R.string.yuancheng_zaixian), Toast.LENGTH_SHORT);
                        t.show();
                        DeviceInfoDao mDao = new DeviceInfoDao(Login.this);
                        // The existence check uses the callback device's MAC lowercased. The
                        // inserted uid is the typed text lowercased, so typing "AA:BB" stores uid
                        // "aa:bb" and the lookup below finds it.
                        boolean ret = mDao.isDeviceExist(device.getMacAdress().toLowerCase());
                        if (!ret) {
                            DeviceInfoCache savedev = new DeviceInfoCache();
                            savedev.setGDevice(device);
                            savedev.setName("HLK-SW16K");
                            savedev.setUid(_txtUser.getText().toString().toLowerCase());
                            savedev.setPwd(_txtPwd.getText().toString());
                            mDao.insertSingleData(savedev);
                            // UPDATE_DEVICE is broadcast only when a new row was inserted, so
                            // listeners refresh only on an actual change.
                            sendBroadcast(new Intent(BaseVolume.UPDATE_DEVICE));
                        }
                        // Looks up by the lowercased typed text rather than by the MAC returned in
                        // the callback.
                        DeviceInfoCache gdev = mDao.fetchDeviceByID(_txtUser.getText().toString().toLowerCase());
                        // The state is set on the fetched object only, not written back through
                        // mDao. It reaches ControlDeviceActivity through the "device" extra.
                        gdev.setState(DeviceInfoCache.WAN_ONLINE);
                        // The database is closed before leaving, since this activity finishes
                        // right after.
                        mDao.closeDb();
                        startActivity(new Intent(Login.this, ControlDeviceActivity.class).putExtra("device", gdev));
                        // Finishing removes the login screen from the back stack, so Back from the
                        // control screen does not return here.
                        Login.this.finish();
                        break;
                    case 2:
                        tv.setText(mContext.getString(R.string.yuancheng_lixian));
                        t = Toast.makeText(Login.this, mContext.getString(R.string.yuancheng_lixian), Toast.LENGTH_SHORT);
                        t.show();
                        break;
                    case 3:
                        tv.setText(mContext.getString(R.string.wei_jihuo));
                        t = Toast.makeText(Login.this, mContext.getString(R.string.wei_jihuo), Toast.LENGTH_SHORT);
                        t.show();
                        break;
                    case 4:
                        tv.setText(mContext.getString(R.string.wei_dingyue));
                        t = Toast.makeText(Login.this, mContext.getString(R.string.wei_dingyue), Toast.LENGTH_SHORT);
                        t.show();
                        break;
                    case 5:
                        t = Toast.makeText(Login.this, mContext.getString(R.string.mi_ma_cuo), Toast.LENGTH_SHORT);
                        t.show();
                        tv.setText(mContext.getString(R.string.mi_ma_cuo));
                        break;
                    case -1:
                        t = Toast.makeText(Login.this, mContext.getString(R.string.mi_ma_cuo), Toast.LENGTH_SHORT);
                        t.show();
                        tv.setText(mContext.getString(R.string.mi_ma_cuo));
                        break;
                    case -2:
                        t = Toast.makeText(Login.this, mContext.getString(R.string.wangluo_yichang), Toast.LENGTH_SHORT);
                        t.show();
                        tv.setText(mContext.getString(R.string.wangluo_yichang));
                        break;
                }
            }
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("DEVICE_STATUS_LAN")) {
                String mac = intent.getStringExtra("DEVICE_MAC");
                // Broadcasts for other devices are dropped. The comparison is exact and
                // case-sensitive against the untouched typed text, unlike the lowercased keys used
                // for storage.
                if(!mac.equals(_txtUser.getText().toString()))
                    return;
                // A missing extra defaults to -1, which falls into the failure branch below.
                int status = intent.getIntExtra("DEVICE_STATUS_LAN", -1);
                if (status == 1) {
                    tv.setText(mContext.getString(R.string.juyuwang_zaixian));
                    Toast t = Toast.makeText(Login.this, mContext.getString(R.string.juyuwang_zaixian), Toast.LENGTH_SHORT);
                    t.show();
                    DeviceInfoDao mDao = new DeviceInfoDao(Login.this);
                    boolean ret = mDao.isDeviceExist(mac.toLowerCase());
                    if (!ret) {
                        DeviceInfoCache savedev = new DeviceInfoCache();
                        savedev.setName("HLK-SW16K");
                        savedev.setGDevice(createNewGDevice());
                        savedev.setUid(_txtUser.getText().toString().toLowerCase());
                        savedev.setPwd(_txtPwd.getText().toString());
                        mDao.insertSingleData(savedev);
                        sendBroadcast(new Intent(BaseVolume.UPDATE_DEVICE));
                    }
                    DeviceInfoCache devinfo = mDao.fetchDeviceByID(_txtUser.getText().toString().toLowerCase());
                    // Same store-then-open sequence as the cloud path, but the record is marked
                    // LAN_ONLINE instead of WAN_ONLINE.
                    devinfo.setState(DeviceInfoCache.LAN_ONLINE);
                    mDao.closeDb();
                    startActivity(new Intent(Login.this, ControlDeviceActivity.class).putExtra("device", devinfo));
                    Login.this.finish();
                } else {
                    // The status line gets a fixed literal here, while the toast uses the
                    // juyuwang_lixian resource.
                    tv.setText("设备在局域网内，但连接失败");
                    Toast t = Toast.makeText(Login.this, mContext.getString(R.string.juyuwang_lixian), Toast.LENGTH_SHORT);
                    t.show();
                }
            } else if (action.equals("CONNECT_DEVICE_ERROR")) {
                intent.getStringExtra("DEVICE_USER");
                tv.setText("设备在局域网内，但连接失败");
                Toast t = Toast.makeText(Login.this, mContext.getString(R.string.juyuwang_lixian), Toast.LENGTH_SHORT);
                t.show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate; skipping it would leak the receiver
        // along with this activity.
        unregisterReceiver(mReceiver);
    }
}
