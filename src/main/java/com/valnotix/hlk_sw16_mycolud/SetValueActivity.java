/*
 * Lets the user pick one button of a device, read its working mode from the device, and change its
 * name, mode, jog seconds and timers. Each user action builds a 20-byte frame, hex-encodes it with
 * BaseVolume and sends it through GlinkAgent to NowDevice. Replies come back as broadcasts
 * carrying a byte[] "data" extra. One receiver parses them against the current button and may send
 * a follow-up query. NowButton, type, timerList and the blIsQuery gate are shared by the click
 * handlers and the receiver. onCreate loads the buttons, binds the views and registers the
 * receiver before the first query goes out, and onDestroy unregisters it.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.ButtonInfoDao;
import com.valnotix.hlk_sw16.dao.ButtonTimerInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.draterio.interFace.MessageEntity;
import com.draterio.service.GlinkAgent;

import java.util.ArrayList;
import java.util.List;

public class SetValueActivity extends BaseActivity {
    /**
     * Broadcast actions handled by broadcastReceiver; each reply carries a byte[] "data" extra,
     * and the two timer-list actions also carry a boolean "action" extra.
     */
    public static final String REQUEST_DATA_BY_MODE = "REQUEST_DATA_BY_MODE";
    public static final String REQUEST_DATA_BY_DIAN_VALUE = "REQUEST_DATA_BY_DIAN_VALUE";
    public static final String REQUEST_DATA_BY_SET_MODE = "REQUEST_DATA_BY_SET_MODE";
    public static final String REQUEST_DATA_BY_SET_MODE_DIAN = "REQUEST_DATA_BY_SET_MODE_DIAN";
    public static final String REQUEST_DATA_BY_TIMER_OPEN = "REQUEST_DATA_BY_TIMER_OPEN";
    public static final String REQUEST_DATA_BY_TIMER_CLOSE = "REQUEST_DATA_BY_TIMER_CLOSE";
    public static final String REQUEST_DATA_BY_TIMER_UPDATE = "REQUEST_DATA_BY_TIMER_UPDATE";
    /**
     * Device whose buttons are edited; read from the "device" extra in onCreate and used as the
     * uid and target of every frame sent.
     */
    private DeviceInfoCache NowDevice;
    /**
     * Buttons stored for NowDevice, loaded once in onCreate; it also backs the selection popup, so
     * item i in that list is buttonList.get(i).
     */
    private ArrayList<ButtonInfoCache> buttonList = new ArrayList<>();
    private PopupWindow m_popupWindowLong;//模式选择弹窗
    private ListView m_lvButton;
    /**
     * Button being edited. Its id picks the byte read from mode and jog replies (index 2 + id) and
     * is compared with byte 2 of the other replies, so replies for other buttons are ignored.
     */
    private ButtonInfoCache NowButton;
    /**
     * Timer picked by a long press, read by DeleteTimerDialog to rebuild the delete frame.
     */
    private ButtonTimerInfoCache NowButtonTimer = null;
    private TextView m_tvTitleName;
    private TextView m_tvBtnName;
    private TextView m_tvMode;
    private TextView m_tvDianValue;
    private PopupWindow m_pwButtonSelect;//按钮选择弹窗
    private View popupWindowButton;//按钮列表视图
    private RelativeLayout m_rlMode, m_rlBtnName, m_rlDianDong;
    private View popupWindowViewLong;//模式选择视图
    private LinearLayout m_llDingShi, m_llParent;
    /**
     * Mode of NowButton as shown on screen: 0 default, 1 jog, 2 timer, and -1 until a mode reply
     * or a menu choice sets it; the commit button picks its frame from this value.
     */
    private int type = -1;
    /**
     * Set on the four edge views of the mode popup so tapping outside the menu closes it; the null
     * and isShowing checks make extra taps harmless.
     */
    private View.OnClickListener hidePop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //隐藏模式选择弹窗
            if (m_popupWindowLong != null && m_popupWindowLong.isShowing()) {
                m_popupWindowLong.dismiss();

            }
        }
    };
    /**
     * Timers of NowButton rebuilt from replies: cleared before each timer query, filled by the
     * open and close replies, and put on screen when the close reply arrives.
     */
    private List<ButtonTimerInfoCache> timerList = new ArrayList<>();
    private ListView m_lvTimer;
    /**
     * Gate for the reply handlers that check it: a query sets it true, and a handler that accepts
     * a reply sets it false so later copies are dropped until the next query.
     */
    private boolean blIsQuery = true;//是否可以请求查询状态
    /**
     * Registered without a handler, so it runs on the main thread and never overlaps the click
     * handlers that share NowButton, type and timerList.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(REQUEST_DATA_BY_MODE)) {//请求按钮工作模式
                if (!blIsQuery)
                    return;
                byte[] data = intent.getByteArrayExtra("data");
                // The mode reply holds one byte per button starting at index 2; e.g. button id 3
                // reads data[5], so the array needs at least 6 bytes.
                if (!hasIndex(data, 2 + NowButton.getId()))
                    return;
                // Cleared first so a repeated mode reply is ignored; the jog and timer branches
                // set it back to true because they send a follow-up query whose reply must pass
                // the same gate.
                blIsQuery = false;
                if (data[2 + NowButton.getId()] == 1) {//如果是点动模式
                    m_rlDianDong.setVisibility(View.VISIBLE);
                    m_llDingShi.setVisibility(View.GONE);
                    m_tvMode.setText(getResources().getString(R.string.dian_dong));
                    type = 1;
                    blIsQuery = true;
                    //请求点动时间
                    byte[] dianBytes = new byte[]{(byte) 0xAA, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                    String sendStr = BaseVolume.bytesToHexString(dianBytes);
                    MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                    GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
                } else if (data[2 + NowButton.getId()] == 2) {//如果是定时模式
                    m_rlDianDong.setVisibility(View.GONE);
                    m_llDingShi.setVisibility(View.VISIBLE);
                    m_tvMode.setText(getResources().getString(R.string.ding_shi));
                    type = 2;
                    blIsQuery = true;
                    // Emptied before the timer query so the open and close replies rebuild the
                    // list from scratch.
                    timerList.clear();
                    Log.e("SetValueActivity", "开始查询定时");
                    byte[] dianBytes = new byte[]{(byte) 0xAA, 0x2D, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                    // Byte 2 carries the button id, which the timer replies echo in their byte 2
                    // and which is checked against NowButton.
                    dianBytes[2] = (byte) NowButton.getId();
                    String sendStr = BaseVolume.bytesToHexString(dianBytes);
                    MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                    GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
                } else {//通  道
                    m_rlDianDong.setVisibility(View.GONE);
                    m_llDingShi.setVisibility(View.GONE);
                    m_tvMode.setText(getResources().getString(R.string.mo_ren));
                    // No follow-up query here, so blIsQuery stays false and later jog or timer
                    // replies are dropped until the next query.
                    type = 0;
                }
            } else if (action.equals(REQUEST_DATA_BY_DIAN_VALUE)) {
                if (!blIsQuery)
                    return;
                byte[] data = intent.getByteArrayExtra("data");
                if (!hasIndex(data, 2 + NowButton.getId()))
                    return;
                blIsQuery = false;
                int value = data[2 + NowButton.getId()];
                // The byte is signed in Java; masking with 0xFF gives 0 to 255, e.g. a raw byte of
                // -56 shows as 200 seconds.
                int s = value & 0xFF;
                m_tvDianValue.setText(s + getResources().getString(R.string.sMiao));
            } else if (action.equals(REQUEST_DATA_BY_SET_MODE)) {
                String toast = getResources().getString(R.string.an_niu);
                byte[] data = intent.getByteArrayExtra("data");
                // Byte 2 is the button id and byte 3 the mode just set; only values 2 (timer) and
                // 3 (default) produce a toast, the same values the commit button sends with
                // command 0x26.
                if (!hasIndex(data, 3))
                    return;
                if (NowButton.getId() == data[2]) {//如果是当前按钮
                    toast += NowButton.getName();
                    if (data[3] == 2) {//定时模式
                        toast += getResources().getString(R.string.she_zhi_ding);
                        Toast.makeText(SetValueActivity.this, toast, Toast.LENGTH_SHORT).show();
                    } else if (data[3] == 3) {
                        toast += getResources().getString(R.string.she_zhi_mo);
                        Toast.makeText(SetValueActivity.this, toast, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (action.equals(REQUEST_DATA_BY_SET_MODE_DIAN)) {
                String toast = getResources().getString(R.string.an_niu);
                byte[] data = intent.getByteArrayExtra("data");
                if (!hasIndex(data, 2))
                    return;
                // The name is appended before the id check, but the toast is shown only when byte
                // 2 matches NowButton.
                toast += NowButton.getName();
                if (NowButton.getId() == data[2]) {//如果是当前按钮
                    toast += getResources().getString(R.string.she_zhi_dian);
                    Toast.makeText(SetValueActivity.this, toast, Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals(REQUEST_DATA_BY_TIMER_OPEN)) {
                if (!blIsQuery)
                    return;
                // Unlike the close branch, this one leaves blIsQuery true, so a close reply
                // arriving after it still passes the gate.
                byte[] data = intent.getByteArrayExtra("data");
                // Five slots of three bytes (hour, minute, week bits) follow byte 2, so index 17
                // is the highest one read.
                if (!hasIndex(data, 2 + 5 * 3))
                    return;
                if (NowButton.getId() == data[2]) {//如果是当前按钮

                    // Kept on each timer; DeleteTimerDialog later chooses its delete command from
                    // it.
                    boolean b = intent.getBooleanExtra("action", false);
                    for (int i = 1; i < 6; i++) {
                        // A zero week byte marks an empty slot; for i = 1 the slot is data[3..5],
                        // so data[2 + 3] is the week byte of that same slot.
                        if (data[2 + i * 3] == 0) continue;
                        ButtonTimerInfoCache timerInfoCache = new ButtonTimerInfoCache();
                        timerInfoCache.setBlAction(b);
                        byte hour = data[i * 3];
                        byte minute = data[i * 3 + 1];
                        byte weeks = data[i * 3 + 2];
                        // Utils.byte2bits turns the week byte into a bit string, which
                        // DeleteTimerDialog turns back with Utils.bit2byte.
                        String week = Utils.byte2bits(weeks);
                        timerInfoCache.setStrHour(hour + "");
                        timerInfoCache.setStrMinute(minute + "");
                        timerInfoCache.setStrWeek(week + "");
                        // Slots 1 to 5 are stored as timer numbers 0 to 4, and this number is sent
                        // back when the timer is deleted.
                        timerInfoCache.setNumber(i - 1);
                        timerList.add(timerInfoCache);
                    }
                }
            } else if (action.equals(REQUEST_DATA_BY_TIMER_CLOSE)) {
                if (!blIsQuery)
                    return;
                byte[] data = intent.getByteArrayExtra("data");
                if (!hasIndex(data, 2 + 5 * 3))
                    return;
                // Closing the gate ends the timer query, so a duplicate close reply is not
                // appended again.
                blIsQuery = false;
                if (NowButton.getId() == data[2]) {//如果是当前按钮
                    boolean b = intent.getBooleanExtra("action", false);
                    for (int i = 1; i < 6; i++) {
                        if (data[2 + i * 3] == 0) continue;
                        ButtonTimerInfoCache timerInfoCache = new ButtonTimerInfoCache();
                        timerInfoCache.setBlAction(b);
                        byte hour = data[i * 3];
                        byte minute = data[i * 3 + 1];
                        byte weeks = data[i * 3 + 2];
                        String dataStr = Utils.bytesToHex(data);
                        Log.e("REQUEST_DATA_BY_TIMER_CLOSE", "当前数据：" + dataStr + "星期：" + dataStr.substring(16, 18));
                        String week = Utils.byte2bits(weeks);
                        timerInfoCache.setStrHour(hour + "");
                        timerInfoCache.setStrMinute(minute + "");
                        timerInfoCache.setStrWeek(week + "");
                        timerInfoCache.setNumber(i - 1);
                        timerList.add(timerInfoCache);
                    }

                    // A new adapter over timerList is set each time, so entries added earlier by
                    // the open reply appear together with these.
                    ButtonTimingAdapter buttonTimingAdapter = new ButtonTimingAdapter(timerList, SetValueActivity.this);
                    m_lvTimer.setAdapter(buttonTimingAdapter);
                }
            } else if (action.equals(REQUEST_DATA_BY_TIMER_UPDATE)) {
                byte[] data = intent.getByteArrayExtra("data");
                if (!hasIndex(data, 2))
                    return;
                if (NowButton.getId() == data[2]) {//如果是当前按钮
                    // An update reply for the current button re-runs the timer query from an empty
                    // list without checking the gate, so the list is rebuilt after the change.
                    blIsQuery = true;
                    timerList.clear();
                    Log.e("SetValueActivity", "开始查询定时");
                    byte[] dianBytes = new byte[]{(byte) 0xAA, 0x2D, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                    dianBytes[2] = (byte) NowButton.getId();
                    String sendStr = BaseVolume.bytesToHexString(dianBytes);
                    MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                    GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setvalue);
        // Every later frame reads this device's uid and GDevice, so the extra must be present.
        NowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        ButtonInfoDao buttonInfoDao = new ButtonInfoDao(SetValueActivity.this);
        // The DAO is opened only for this query and closed right after; setValue opens its own DAO
        // for renames.
        buttonList = buttonInfoDao.queryAllDevice(NowDevice.getUid());
        buttonInfoDao.closeDb();
        //返回
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvAddTimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes NowDevice and NowButton so the new timer is made for the button shown
                // here.
                startActivity(new Intent(SetValueActivity.this, AddTimerActivity.class)
                        .putExtra("device", NowDevice)
                        .putExtra("button", NowButton));
            }
        });
        //选择按钮
        findViewById(R.id.header_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectButton();
            }
        });
        //查询按钮信息
        findViewById(R.id.tvCha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-opens the reply gate before sending the same query frame that onCreate sends,
                // otherwise the replies would be dropped after an earlier accepted one.
                blIsQuery = true;
                byte[] dianBytes = new byte[]{(byte) 0xAA, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                String sendStr = BaseVolume.bytesToHexString(dianBytes);
                MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
            }
        });
        findViewById(R.id.tvCommit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts from the query frame and overwrites byte 1 with the command for the
                // current type; byte 2 always gets the button id.
                byte[] dianBytes = new byte[]{(byte) 0xAA, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                if (type == 1) {//如果是点动,选择时长
                    String valueStr = m_tvDianValue.getText().toString();
                    // Strips the unit suffix from the shown text, e.g. 30 followed by the sMiao
                    // string gives 30; setValue and the jog reply both keep the number within 0 to
                    // 255, so the cast fits one byte.
                    byte value = (byte) Integer.parseInt(valueStr.substring(0, valueStr.indexOf(getResources().getString(R.string.sMiao))));
                    dianBytes[1] = 0x13;//协议19
                    dianBytes[2] = (byte) NowButton.getId();
                    dianBytes[3] = value;
                    dianBytes[4] = 1;
                } else if (type == 2) {//如果是定时
                    dianBytes[1] = 0x26;//协议38
                    dianBytes[2] = (byte) NowButton.getId();
                    // 0x02 here and 0x03 below are the values the REQUEST_DATA_BY_SET_MODE branch
                    // looks for in byte 3 of its reply.
                    dianBytes[3] = 0x02;
                } else {//如果是默认
                    // Also taken while type is still -1, so committing before any mode is known
                    // sends the default mode.
                    dianBytes[1] = 0x26;//协议38
                    dianBytes[2] = (byte) NowButton.getId();
                    dianBytes[3] = 0x03;
                }
                String sendStr = BaseVolume.bytesToHexString(dianBytes);
                MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
            }
        });
        // Must run before the title and name are set below, because it binds m_tvTitleName and
        // m_tvBtnName.
        initUI();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REQUEST_DATA_BY_MODE);
        intentFilter.addAction(REQUEST_DATA_BY_DIAN_VALUE);
        intentFilter.addAction(REQUEST_DATA_BY_SET_MODE);
        intentFilter.addAction(REQUEST_DATA_BY_SET_MODE_DIAN);
        intentFilter.addAction(REQUEST_DATA_BY_TIMER_OPEN);
        intentFilter.addAction(REQUEST_DATA_BY_TIMER_CLOSE);
        intentFilter.addAction(REQUEST_DATA_BY_TIMER_UPDATE);
        // The receiver reads NowButton, which is assigned below; since it runs on the main thread
        // it cannot be called before onCreate returns.
        registerReceiver(broadcastReceiver, intentFilter);
        // Starts on the first stored button; an empty buttonList makes get(0) throw, so the device
        // needs at least one stored button.
        NowButton = buttonList.get(0);
        m_tvTitleName.setText(getResources().getString(R.string.an_niu) + NowButton.getName());
        m_tvBtnName.setText(NowButton.getName());
        //发送查询当前按钮指令
        byte[] dianBytes = new byte[]{(byte) 0xAA, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
        String sendStr = BaseVolume.bytesToHexString(dianBytes);
        MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
        GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
    }

    /**
     * Binds the view fields and their listeners; onCreate calls it before any of these fields is
     * read.
     */
    private void initUI() {
        m_llParent = findViewById(R.id.llParent);
        m_tvTitleName = findViewById(R.id.header_title);
        m_tvBtnName = findViewById(R.id.tvName);
        m_tvMode = findViewById(R.id.tvMode);
        m_tvDianValue = findViewById(R.id.tvDianValue);

        m_rlBtnName = findViewById(R.id.rlName);
        m_rlMode = findViewById(R.id.rlMode);
        m_rlDianDong = findViewById(R.id.rlDianDong);
        m_llDingShi = findViewById(R.id.llDingShi);
        m_lvTimer = findViewById(R.id.lvTimer);//定时列表
        m_rlBtnName.setOnClickListener(new View.OnClickListener() {//修改按钮名称
            @Override
            public void onClick(View view) {
                // "--" counts as no name yet, so renaming is refused while it is shown.
                if (m_tvBtnName.getText().toString().equals("--"))
                    return;
                setValue(1, getResources().getString(R.string.chong_ming), m_tvBtnName.getText().toString());
            }
        });
        m_rlMode.setOnClickListener(new View.OnClickListener() { //修改按钮模式
            @Override
            public void onClick(View view) {
                showEditDevice();
            }
        });
        m_rlDianDong.setOnClickListener(new View.OnClickListener() {//修改点动时间

            @Override
            public void onClick(View view) {
                String valueStr = m_tvDianValue.getText().toString();
                // Passes only the number, without the unit suffix, as the dialog's default value.
                String s = valueStr.substring(0, valueStr.indexOf(getResources().getString(R.string.sMiao)));
                setValue(3, getResources().getString(R.string.dian_dong_shi), s);

            }
        });
        m_lvTimer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes timerList, the list the shown adapter was built over.
                NowButtonTimer = timerList.get(position);
                DeleteTimerDialog();
                return true;
            }
        });
    }

    /**
     * Asks for confirmation and, on OK, sends a frame naming the timer by button id, hour, minute,
     * week byte and number; Cancel does nothing, and timerList is not changed here.
     */
    private void DeleteTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.que_ding_shan_ding));
        builder.setTitle(getResources().getString(R.string.xi_tong));
        builder.setPositiveButton(getResources().getString(R.string.que_ding), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Bytes not overwritten below stay 01.
                byte[] timerBytes = new byte[]{(byte) 0xAA, 0x0F, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, 01, (byte) 0xBB};
                // The command byte follows the blAction flag copied from the reply's "action"
                // extra: 0x28 when true, 0x2A when false.
                if (NowButtonTimer.isBlAction()) {
                    timerBytes[1] = 0x28;
                } else {
                    timerBytes[1] = 0x2A;
                }
                timerBytes[2] = (byte) (NowButton.getId());//设置按钮id;
                // Hour and minute were stored as decimal strings of the reply bytes, so parsing
                // gives back the same values, e.g. "8" becomes 8.
                timerBytes[3] = (byte) Integer.parseInt(NowButtonTimer.getStrHour());//小时
                timerBytes[4] = (byte) Integer.parseInt(NowButtonTimer.getStrMinute());//分钟;
                timerBytes[5] = Utils.bit2byte(NowButtonTimer.getStrWeek());//周;
                timerBytes[6] = (byte) NowButtonTimer.getNumber();//定时编号；
                String sendStr = BaseVolume.bytesToHexString(timerBytes);
                MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.qu_xiao), null);
        builder.show();
    }

    /**
     * Opens an input dialog with defaultValue filled in; the type parameter hides the field of the
     * same name, with 1 renaming the button and 3 editing the jog seconds.
     */
    private void setValue(final int type, String title, String defaultValue) {
        AreaAddWindow window = new AreaAddWindow(SetValueActivity.this, R.style.Dialogstyle, title,
                new AreaAddWindow.PeriodListener() {
                    @Override
                    public void refreshListener(String options1) {
                        // Empty input is rejected with a toast for both kinds of edit.
                        if (options1.equals("")) {
                            Toast.makeText(SetValueActivity.this, getResources().getString(R.string.zhi_bu_neng), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (type == 1) {//修改按钮名称
                            m_tvBtnName.setText(options1);
                            m_tvTitleName.setText(getResources().getString(R.string.an_niu) + options1);
                            ButtonInfoDao buttonInfoDao = new ButtonInfoDao(SetValueActivity.this);
                            // The new name is saved to the database and broadcast with the button
                            // as UPDATE_BUTTON_NAME; no frame is sent to the device.
                            NowButton.setName(options1);
                            buttonInfoDao.updateData(NowButton);
                            buttonInfoDao.closeDb();
                            sendBroadcast(new Intent("UPDATE_BUTTON_NAME").putExtra("button", NowButton));
                        } else if (type == 3) {//修改点动时间：
                            // Accepts one to three digits up to 255, e.g. "255" passes while "256"
                            // and "1000" fail, so the value fits the one byte the commit frame
                            // carries.
                            if (!options1.matches("\\d{1,3}") || Integer.parseInt(options1) > 255) {
                                Toast.makeText(SetValueActivity.this, getResources().getString(R.string.qing_shu_zhi), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only the view changes; the device gets the value when the commit
                            // button sends the jog frame, which parses this text back.
                            m_tvDianValue.setText(options1 + getResources().getString(R.string.sMiao));
                        }
                    }
                }, defaultValue);
        window.show();
    }

    /**
     * Shows the button list in a full-screen popup; the view and popup are created once and
     * reused, while the listeners and adapter are set again on every call.
     */
    private void selectButton() {
        if (popupWindowButton == null) {
            popupWindowButton = LayoutInflater.from(this).inflate(R.layout.popup_window_wifi, null);
            m_lvButton = popupWindowButton.findViewById(R.id.lvModer);
        }

        if (m_pwButtonSelect == null) {
            m_pwButtonSelect = new PopupWindow(popupWindowButton,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        TextView tvTitle = popupWindowButton.findViewById(R.id.titles);
        tvTitle.setText(getResources().getString(R.string.xuan_ze_an));
        // The close image and each of the four edge views dismiss the popup.
        popupWindowButton.findViewById(R.id.imgDis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pwButtonSelect.dismiss();
            }
        });
        popupWindowButton.findViewById(R.id.vTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pwButtonSelect.dismiss();
            }
        });
        popupWindowButton.findViewById(R.id.vBottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pwButtonSelect.dismiss();
            }
        });
        popupWindowButton.findViewById(R.id.vLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pwButtonSelect.dismiss();
            }
        });
        popupWindowButton.findViewById(R.id.vRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pwButtonSelect.dismiss();
            }
        });
        // Rebuilt over buttonList on every call.
        ButtonListAdapter buttonListAdapter = new ButtonListAdapter(SetValueActivity.this, buttonList);
        m_lvButton.setAdapter(buttonListAdapter);
        m_lvButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ButtonInfoCache buttonInfoCache = buttonList.get(i);
                NowButton = buttonInfoCache;
                m_tvTitleName.setText(getResources().getString(R.string.an_niu) + NowButton.getName());
                m_tvBtnName.setText(NowButton.getName());
                m_pwButtonSelect.dismiss();
                // Switching buttons re-opens the gate and re-sends the query, so its reply is
                // accepted for the new button.
                blIsQuery = true;
                byte[] dianBytes = new byte[]{(byte) 0xAA, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                String sendStr = BaseVolume.bytesToHexString(dianBytes);
                MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
            }
        });
        // Focusable so the popup takes touch and key input while it is shown.
        m_pwButtonSelect.setFocusable(true);
        m_pwButtonSelect.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the mode menu; its view and listeners are created on the first call only and the popup
     * is reused after that. A choice changes only the screen and type until the commit button
     * sends it.
     */
    private void showEditDevice() {
        if (popupWindowViewLong == null) {
            popupWindowViewLong = LayoutInflater.from(SetValueActivity.this).inflate(R.layout.popupwindo_button_mode, null);
            popupWindowViewLong.findViewById(R.id.vLeft).setOnClickListener(hidePop);
            popupWindowViewLong.findViewById(R.id.vRight).setOnClickListener(hidePop);
            popupWindowViewLong.findViewById(R.id.vTop).setOnClickListener(hidePop);
            popupWindowViewLong.findViewById(R.id.vBottom).setOnClickListener(hidePop);
            popupWindowViewLong.findViewById(R.id.tvMoRen).setOnClickListener(new View.OnClickListener() {//默认
                @Override
                public void onClick(View view) {
                    m_tvMode.setText(getResources().getString(R.string.mo_ren));
                    // Default needs no follow-up query, so the gate is left as it is.
                    type = 0;
                    m_rlDianDong.setVisibility(View.GONE);
                    m_llDingShi.setVisibility(View.GONE);
                    m_popupWindowLong.dismiss();
                }
            });
            popupWindowViewLong.findViewById(R.id.tvDianDong).setOnClickListener(new View.OnClickListener() {//点动
                @Override
                public void onClick(View view) {
                    m_tvMode.setText(getResources().getString(R.string.dian_dong));
                    type = 1;
                    m_rlDianDong.setVisibility(View.VISIBLE);
                    m_llDingShi.setVisibility(View.GONE);
                    m_popupWindowLong.dismiss();
                    // Re-opens the gate so the reply to the jog-time request below is accepted.
                    blIsQuery = true;
                    //请求点动时间
                    byte[] dianBytes = new byte[]{(byte) 0xAA, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                    String sendStr = BaseVolume.bytesToHexString(dianBytes);
                    MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                    GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
                }
            });
            popupWindowViewLong.findViewById(R.id.tvDingShi).setOnClickListener(new View.OnClickListener() {//定时
                @Override
                public void onClick(View view) {
                    m_tvMode.setText(getResources().getString(R.string.ding_shi));
                    type = 2;
                    m_rlDianDong.setVisibility(View.GONE);
                    m_llDingShi.setVisibility(View.VISIBLE);
                    m_popupWindowLong.dismiss();
                    blIsQuery = true;
                    // Cleared before the timer query, as in the mode reply branch.
                    timerList.clear();
                    byte[] dianBytes = new byte[]{(byte) 0xAA, 0x2D, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                    dianBytes[2] = (byte) NowButton.getId();
                    String sendStr = BaseVolume.bytesToHexString(dianBytes);
                    MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                    GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
                }
            });
        }
        if (m_popupWindowLong == null) {
            m_popupWindowLong = new PopupWindow(popupWindowViewLong, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        m_popupWindowLong.setFocusable(true);
        m_popupWindowLong.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
    }

    /**
     * True when data is non-null and index lies in 0 to length - 1; e.g. a 6-byte array allows
     * index 5 but not 6. Each receiver branch checks its highest index with it before reading.
     */
    private static boolean hasIndex(byte[] data, int index) {
        return data != null && index >= 0 && index < data.length;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so no reply reaches a destroyed screen.
        unregisterReceiver(broadcastReceiver);
    }
}
