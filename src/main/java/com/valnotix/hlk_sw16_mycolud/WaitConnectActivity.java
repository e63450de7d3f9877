/*
 * Shows a circular progress bar that gains one step per second while a just-bound device is
 * awaited, then reports success or failure in a dialog. Two paths look for the device. A timer
 * hands this handler to a LAN search helper, and messages with what -123654 carry a MAC and an IP.
 * On the cloud path, the "SOCKET_ON_CONNECTED" broadcast starts a subscription, and once it
 * succeeds the device state is queried every 2 seconds. The handler, the listeners and the dialogs
 * share the progress value, iConnectCount and isQueryState. Success saves the device to the local
 * database, while failure unbinds it and returns to SmartLinkActivity.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoDao;
import com.valnotix.hlk_sw16_view.AreaAddWindowHint;
import com.valnotix.hlk_sw16_view.AreaAddWindowHintToast;
import com.valnotix.hlk_sw16_view.CircleProgressBar;
import com.draterio.helper.FindDeviceMacIp08K;
import com.draterio.interFace.GDevice;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.interFace.SubDeviceListener;
import com.draterio.interFace.UnBindDeviceListener;
import com.draterio.service.GlinkAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 绑定成功后的，等待其上线的页面
 */
public class WaitConnectActivity extends BaseActivity {

    /**
     * The progress value is the clock. Each tick adds 1 and a value of 100 means failure, so from
     * 0 the wait lasts about 100 seconds.
     */
    private CircleProgressBar circleProgressBar;
    private DeviceInfoCache nowDevice;
    private int[] colors = {R.color.text_blue_color, R.color.text_blue_color};
    private boolean isConnect = false;

    /* 订阅设备 */
    private int iConnectCount = 0;// 连接的次数
    /* 查找设备MAC和IP的timer */
    private Timer findTimer = new Timer();
    /**
     * startFindCommand runs on findTimer's background thread and is given this handler, so results
     * come back to the main thread as messages.
     */
    private FindDeviceMacIp08K findDevice = new FindDeviceMacIp08K();

    /* 使用定时器，每秒都刷新一次页面显示状态 */
    Runnable runnableTime = new Runnable() {
        @Override
        public void run() {
            // Message -999 advances the bar by one step. The runnable then reschedules itself, so
            // it loops until a removeCallbacks(runnableTime) call stops it.
            handler.sendEmptyMessage(-999);
            handler.postDelayed(this, 1000);
        }
    };
    private final int SUB_DEVICE = 999;
    private final int CONNECT_DEVICE = 888;
    /**
     * The handler is built without a Looper argument, so it binds to the thread that creates the
     * activity. Messages sent from the timer thread and from the listeners are processed there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The 100 check runs before the what dispatch. Once the bar is full, every message
            // ends in the failure dialog, including a late LAN match or CONNECT_DEVICE.
            // onShowToast keeps repeated calls from stacking dialogs.
            if (circleProgressBar.getNowValue() == 100) {
                handler.removeCallbacks(runnableTime);
                /* 进度到100%时提示失败 */
                onShowToast(false);
            } else if (msg.what == -999) {
                int value = circleProgressBar.getNowValue() + 1;
                circleProgressBar.setProgress(value);
            } else if (msg.what == SUB_DEVICE) {
                Log.e("WaitConnectActivity", "重新订阅设备！！！");
                // Both this branch and CONNECT_DEVICE increment iConnectCount, so the five-retry
                // limit in onSubDevice counts state queries as well as re-subscriptions.
                iConnectCount++;

				/* 订阅设备还得告诉他MAC，要不然不行啊~~~ */
                GlinkAgent.getInstance().gotoSubDevice(nowDevice.getUid(), subDeviceListener);
            } else if (msg.what == CONNECT_DEVICE) {
                Log.e("WaitConnectActivity", "开始连接设备！！！");
                if (circleProgressBar.getNowValue() < 100) {
                    iConnectCount++;

                    List<GDevice> devices = new ArrayList<GDevice>();
                    GDevice gDevice = new GDevice();
                    gDevice.setMacAdress(nowDevice.getUid());
                    gDevice.setDevicePswd("888888");
                    devices.add(gDevice);

                    // The result arrives in onQueryDeviceStateListener, which posts CONNECT_DEVICE
                    // again after 2 seconds for pending states while isQueryState is true.
                    GlinkAgent.getInstance().queryDeviceState(devices, onQueryDeviceStateListener);
                } else {
					/* 此处要提示连接失败！！ */
                    Log.e("WaitConnectActivity", "倒计时都结束了，还没查到在线，则提示连接失败了！");
                    handler.removeCallbacks(runnableTime);
                    hintRegister(mContext.getString(R.string.xi_tong), mContext.getString(R.string.lianjie_chaoshi));
                }
            } else if (msg.what == -123654) {
                // msg.obj must be a Bundle with the keys exactly as spelled here, and mac must be
                // non-null, or equalsIgnoreCase throws a NullPointerException.
                Bundle bundle = (Bundle) msg.obj;
                String mac = bundle.getString("DEVIEC_MAC");
                String ip = bundle.getString("DEVIEC_IP");
                Log.e("WaitConnectActivity", "局域网搜索到设备：" + mac);

                // The comparison ignores case, so an upper-case MAC from the search matches a
                // lower-case uid.
                if (mac.equalsIgnoreCase(nowDevice.getUid())) {
                    /* 停止查找设备 */
                    findTimer.cancel();
					/* 数据库本地创建或者更新这个设备 */
                    DeviceInfoDao deviceDao = new DeviceInfoDao(WaitConnectActivity.this);
                    // The row is inserted only when absent and then updated either way, so an
                    // existing row takes nowDevice's current fields.
                    if (!deviceDao.isDeviceExist(nowDevice.getUid())) {
                        deviceDao.insertSingleData(nowDevice);
                    }
                    deviceDao.updateData(nowDevice);
                    deviceDao.closeDb();
					/* 界面UI停止转动，并提示用户绑定成功 */
                    handler.removeCallbacks(runnableTime);
                    onShowToast(true);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitconnect_device);

        // The "DEVICE" extra must be a DeviceInfoCache. Every handler branch and listener reads
        // nowDevice.getUid(), so a missing extra fails on first use.
        nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");

        initUI();
        bindReceiver();
        /* 使用定时器，每秒都刷新一次页面显示状态 */
        handler.post(runnableTime);

		/* 延迟10秒后开启轮询，每隔两秒查找设备的IP和MAC */
        findTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first search starts after 10 seconds and repeats every 2 seconds. It stops
                // when onShowToast runs, when the LAN search matches, or in onDestroy.
                findDevice.startFindCommand(WaitConnectActivity.this, handler);
            }
        }, 10000, 2000);
    }

    /**
     * 注册广播机制，方便在套接字连接成功时，订阅设备
     */
    private void bindReceiver() {
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("SOCKET_ON_CONNECTED");
        // Registering here pairs with the unregister in onDestroy. Unregistering a receiver that
        // was never registered throws IllegalArgumentException, so the two calls must stay
        // balanced.
        registerReceiver(mBroadcastReceiver, itFilter);
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        circleProgressBar = findViewById(R.id.circleProgressBar);
        circleProgressBar.setFirstColor(getResources().getColor(R.color.text_blue_color));
        circleProgressBar.setColorArray(colors);
        circleProgressBar.setCircleWidth(4);

        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button takes the same confirm path as the back key, so closing the
                // page always unbinds the device first.
                hintRegister(mContext.getString(R.string.xi_tong), mContext.getString(R.string.zhengzai_jieshu));
            }
        });

        findViewById(R.id.tvTitleName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        circleProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /* 提示框，确认后解绑设备并关闭此页面 */
    private void hintRegister(String title, String name) {
        // The listener ignores areaName. Setting isQueryState to false makes any later query
        // callback stop posting CONNECT_DEVICE, and the handler's queue is cleared in onDestroy
        // after finish.
        AreaAddWindowHint deleteDevice = new AreaAddWindowHint(WaitConnectActivity.this, R.style.dialog_style, title,
                new AreaAddWindowHint.PeriodListener() {

                    @Override
                    public void refreshListener(String areaName) {
                        handler.removeCallbacks(runnableTime);
                        /* 停止查询 状态 */
                        isQueryState = false;
                        /* 调用解绑方法 */
                        GlinkAgent.getInstance().unBindDevice(nowDevice.getUid(), unBindDeviceListener);
                        /* 关闭此页面 */
                        finish();
                    }
                }, name);
        deleteDevice.show();
    }

    /**
     * 显示绑定结果的提示框
     */
    private AreaAddWindowHintToast jingYouDialog = null;

    /**
     * The timer is cancelled and queued CONNECT_DEVICE messages are removed before the early
     * return, so a second call still stops polling. Stopping runnableTime is left to the callers.
     * The first result shown wins: if a failure dialog is up, a later success is not shown.
     */
    public void onShowToast(final boolean isResult) {
        /* 关闭timer方法 */
        findTimer.cancel();
        handler.removeMessages(CONNECT_DEVICE);

        /* 如果提示框存在，那么就不再连续提示 */
        if (jingYouDialog != null && jingYouDialog.isShowing()) {
            return;
        }
        // The dialog cannot be cancelled, so the user must press its button. On success it sends
        // BaseVolume.UPDATE_DEVICE and closes. On failure it unbinds the device and opens
        // SmartLinkActivity.
        jingYouDialog = new AreaAddWindowHintToast(WaitConnectActivity.this,
                R.style.dialog_style, new AreaAddWindowHintToast.PeriodListener() {

            @Override
            public void refreshListener() {
                if (isResult) {
                    sendBroadcast(new Intent(BaseVolume.UPDATE_DEVICE));
                    finish();
                } else {
                    /* 失败时，直接解绑此设备，并返回到配网页面，再次添加即可 */
					/* 调用解绑方法 */
                    GlinkAgent.getInstance().unBindDevice(nowDevice.getUid(), unBindDeviceListener);
                    startActivity(new Intent(WaitConnectActivity.this, SmartLinkActivity.class));
                    finish();
                }
            }
        }, isResult);
        jingYouDialog.setCancelable(false);
        jingYouDialog.show();
    }

    /* 解绑设备回调 */
    private UnBindDeviceListener unBindDeviceListener = new UnBindDeviceListener() {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onUnBindDevice(String mac, int result) throws RemoteException {

        }
    };

    /* 订阅设备回调 */
    private boolean isQueryState = false;
    /**
     * Called after each SOCKET_ON_CONNECTED broadcast and after each SUB_DEVICE retry.
     */
    SubDeviceListener subDeviceListener = new SubDeviceListener() {

        @Override
        public void onSubDevice(String mac, int result, int reason) throws RemoteException {
            if (result == 1) {
				/* 订阅成功，有这个设备，就开始获取设备状态 */
                isQueryState = true;
                handler.sendEmptyMessage(CONNECT_DEVICE);
            } else {
				/* 订阅失败，未满五次则1秒后重新订阅 */
                if (iConnectCount < 5) {
                    // The first subscription from the receiver does not count, and each SUB_DEVICE
                    // retry adds 1 before resubscribing. If every attempt fails, the count goes 0,
                    // 1, 2, 3, 4, and the failure at count 5 shows the dialog: one first try plus
                    // five retries.
                    handler.sendEmptyMessageDelayed(SUB_DEVICE, 1000);
                } else {
                    Log.e("WaitConnectActivity", "竟然五次订阅都失败了！！！是哪里出了问题吧！");
                    handler.removeCallbacks(runnableTime);
					/* 提示失败 */
                    onShowToast(false);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /* 查询设备状态 */
    QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {

        @Override
        public void onQueryDeviceState(List<GDevice> devices, int reason) throws RemoteException {
            // Reason -2 counts as a failed query. It is retried every 2 seconds only while
            // isQueryState is true, so confirming the close dialog or destroying the page ends the
            // loop.
            if (reason == -2) {
                Log.e("WaitConnectActivity", "");
                /* 查询失败，2秒后再次查询 */
                if (isQueryState) {
                    handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                }
            } else {
                // When reason is not -2, devices must be non-null for this loop.
                for (GDevice device : devices) {
                    Log.e("WaitConnectActivity", "QueryDeviceStateListener："
                            + device.getMacAdress() + "，status：" + device.getDeviceStatus());
                    if (device.getMacAdress().equalsIgnoreCase(nowDevice.getUid())) {
                        // Statuses -2, 2, 3 and 4 poll again in 2 seconds, -1 and 5 fail, and 1
                        // succeeds. Any other value posts nothing, so polling stops without a
                        // result until the bar reaches 100.
                        if (device.getDeviceStatus() == -2) {
                            if (isQueryState) {
                                handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                            }
                        } else if (device.getDeviceStatus() == -1
                                || device.getDeviceStatus() == 5) {
							/* 状态为-1或5时，提示失败 */
                            handler.removeCallbacks(runnableTime);
                            onShowToast(false);
                        } else if (device.getDeviceStatus() == 1) {
                            DeviceInfoDao deviceDao = new DeviceInfoDao(WaitConnectActivity.this);
                            if (!deviceDao.isDeviceExist(nowDevice.getUid())) {
                                deviceDao.insertSingleData(nowDevice);
                            }

                            // nowDevice is reloaded from the database before the GDevice and its
                            // password are set on it. This needs the row to exist, which the
                            // insert above ensures when it was missing.
                            nowDevice = deviceDao.fetchDeviceByID(nowDevice.getUid());
                            nowDevice.setGDevice(device);
                            nowDevice.setPwd(device.getDevicePswd());
                            deviceDao.updateData(nowDevice);
                            deviceDao.closeDb();

                            handler.removeCallbacks(runnableTime);
                            onShowToast(true);
                        } else if (device.getDeviceStatus() == 2
                                || device.getDeviceStatus() == 3) {
                            if (isQueryState) {
                                handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                            }
                        } else if (device.getDeviceStatus() == 4) {
                            if (isQueryState) {
                                handler.sendEmptyMessageDelayed(CONNECT_DEVICE, 2000);
                            }
                        }
                    } else {
                        // The loop returns at the first entry whose MAC differs, so later entries
                        // are not checked. The query built in CONNECT_DEVICE sends a single
                        // device.
                        return;
                    }
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * 当套接字连接上时，进行订阅设备
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a new subscription without changing iConnectCount, so a
            // reconnect can restart the subscribe sequence.
            if (intent.getAction().equals("SOCKET_ON_CONNECTED")) {
                Log.e("WaitConnectActivity", "开始订阅设备！！！");
                /* 套接字连接上后，要订阅设备才行~~~  */
                GlinkAgent.getInstance().gotoSubDevice(nowDevice.getUid(), subDeviceListener);
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is consumed. Returning true skips the default back handling, so leaving
        // the page goes through the confirm dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            hintRegister(mContext.getString(R.string.xi_tong), mContext.getString(R.string.zhengzai_jieshu));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the flag stops an in-flight query callback from posting CONNECT_DEVICE again.
        // removeCallbacksAndMessages(null) then drops the tick runnable and any queued SUB_DEVICE
        // or CONNECT_DEVICE message.
        isQueryState = false;

		/* 关闭查找设备的timer */
        findTimer.cancel();
		/* 关闭handler循环的方法，以及排队中的订阅和查询 */
        handler.removeCallbacksAndMessages(null);

        this.unregisterReceiver(mBroadcastReceiver);
    }
}
