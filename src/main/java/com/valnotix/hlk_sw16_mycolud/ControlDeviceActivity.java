/*
 * Drives one 16-channel switch device from an Android screen. It loads or seeds the stored names
 * of the 16 buttons, sends 20-byte command frames (0xAA … 0xBB) as hex strings through GlinkAgent,
 * and turns the device's replies into screen updates. Replies arrive as hex text in LAN or WAN
 * broadcasts, are rebuilt into 40-character frames (cc … dd) by checkDataLan or checkDataWan, and
 * are dispatched by readData on their second byte. Some replies are rebroadcast and come back into
 * this screen's own receiver, such as switch states; others set the clock text or version label
 * directly. The connection state lives in NowDevice, is changed by status broadcasts, and then
 * rebuilds the title.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.ButtonInfoDao;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.draterio.interFace.MessageEntity;
import com.draterio.service.GlinkAgent;
import com.draterio.tcp.SocketThreadManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ControlDeviceActivity extends BaseActivity {

	/**
	 * Device passed in the starting intent under "device". Every send and every incoming-data
	 * filter uses its uid, so onCreate expects it to be non-null.
	 */
	private DeviceInfoCache NowDevice = null;

	/**
	 * Switch views for channels 0–15. Index i matches byte i+2 of a status frame and the i-th
	 * stored button.
	 */
	private DefinedSwitchView[] bc = new DefinedSwitchView[16];
	private ArrayList<ButtonInfoCache> buttonList = new ArrayList<ButtonInfoCache>();
	
	private TextView m_tvName = null;
	private TextView m_tvTime = null;
	private TextView tvVersion = null;
	
	private static Socket socket;
	private static Thread rdc;
	/**
	 * Set when the time-set button is pressed and cleared when REQUEST_DATA_BY_TIME_CHECK arrives,
	 * so the success toast shows only after a sync the user started.
	 */
	private boolean IS_Time_Check = false;
	/**
	 * Set just before the version request is sent. readData shows the version only while this is
	 * set and then clears it, so one request gives at most one dialog.
	 */
	private boolean isCheckVersion = false;
	public static final String UPDATE_BUTTON_STATE = "UPDATE_BUTTON_STATE";
	public static final String UPDATE_BUTTON_NAME = "UPDATE_BUTTON_NAME";
	public static final String CONNECTION_SUCCESS = "CONNECTION_SUCCESS";

	
	public static final String REQUEST_DATA_BY_TIME_CHECK = "REQUEST_DATA_BY_TIME_CHECK";
	public static final String REQUEST_DATA_BY_TIME_AUTO = "REQUEST_DATA_BY_TIME_AUTO";

	
	/**
	 * Per-channel values used in status frames and in the all-open and all-close commands.
	 */
	private static final byte OPEN = 0X01;
	private static final byte CLOSE = 0X02;
	private String flag;
	private ReceiveDataClass rdcRunable;

	/**
	 * Created during field setup on the main thread, so runRefreshTime posted here runs there and
	 * may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controldevice);
		
		findViewById(R.id.tvBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		findViewById(R.id.tvSetValue).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ControlDeviceActivity.this, SetValueActivity.class)
                        .putExtra("device", NowDevice));
            }
        });
		
		NowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		flag = getIntent().getStringExtra("flag");
		
		ButtonInfoDao bid = new ButtonInfoDao(this);
		// initUI reads entries 0 to 15 from this list, so it must hold at least 16 buttons.
		buttonList = bid.queryAllDevice(NowDevice.getUid());
		
		// First visit for a device: seed 16 rows with ids 0–15 and names "1"–"16", then reload so
		// the list holds what the database returns.
		if(buttonList.size() == 0){
			for(int i = 0; i<16; i++){
				ButtonInfoCache bic = new ButtonInfoCache(i, (i+1)+"", NowDevice.getUid());
				bid.insertSingleData(bic);
			}
			buttonList = bid.queryAllDevice(NowDevice.getUid());
		}

		bid.closeDb();
		initUI();
		
		findViewById(R.id.btnJiaoZhun).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IS_Time_Check = true;
				// Every outgoing frame starts from this 20-byte template: 0xAA first, 0xBB at
				// index 19, the command code in byte 1, and arguments in bytes 2–18.
				byte[] DataArray = new byte[]{(byte) 0xAA,0x0F,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte) 0xBB};
				
				DataArray[1] = 0x0D;
				
				// The clock fields go into bytes 2–8 in this order: second, minute, hour, day,
				// month, weekday, year. The 0x0E reply decoded in readData uses the same
				// positions.
				Calendar ca = Calendar.getInstance();
				// Subtracting 2000 lets the year fit in one byte. Calendar months start at 0,
				// hence the +1.
				int year = ca.get(Calendar.YEAR) - 2000;
				int month = ca.get(Calendar.MONTH)+1;
				int day = ca.get(Calendar.DAY_OF_MONTH);  
				int hour = ca.get(Calendar.HOUR_OF_DAY);  
				int minute = ca.get(Calendar.MINUTE);
				int second = ca.get(Calendar.SECOND);
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 1 makes Sunday 0,
				// which is then mapped to 7, so the device gets Monday=1 through Sunday=7.
				int week = ca.get(Calendar.DAY_OF_WEEK)-1;
				 
			    System.out.println(year+"/"+month+"/"+day + " "+ hour+":"+minute+":"+second+"-"+week);
			    
			    if(week == 0)
			    week = 7;
				
				DataArray[2] = (byte) second;
				DataArray[3] = (byte) minute;
				DataArray[4] = (byte) hour;
				DataArray[5] = (byte) day;
				DataArray[6] = (byte) month;
				DataArray[7] = (byte) week;
				DataArray[8] = (byte) year;
				String dataStr = BaseVolume.bytesToHexString(DataArray);
				// The hex string and the device uid are sent through GlinkAgent to NowDevice's
				// device. Every other send in this class follows the same pattern.
				MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
			}
		});
		
		findViewById(R.id.btnAllOpen).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				byte[] DataArray = new byte[]{(byte)0xAA,0x0F,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte)0xBB};
				
				// Command 0x0A sets all 16 channel bytes (2–17) to OPEN. Byte 18 keeps its
				// template value.
				DataArray[1] = 0x0A;
				
				for(int i=0;i<16;i++){
					DataArray[i+2] = 0x01;
				}
				
				String dataStr = BaseVolume.bytesToHexString(DataArray);
				MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
			}
		});
		
		findViewById(R.id.btnAllClose).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				byte[] DataArray = new byte[]{(byte)0xAA,0x0F,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte)0xBB};
				
				// Same layout as all-open, but with command 0x0B and every channel byte set to
				// CLOSE.
				DataArray[1] = 0x0B;
				
				for(int i=0;i<16;i++){
					DataArray[i+2] = 0x02;
				}
				
				String dataStr = BaseVolume.bytesToHexString(DataArray);
				MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
			}
		});
		
		// The receiver is registered before the first request below is sent, so the reply, which
		// comes back as a broadcast, can reach checkDataLan or checkDataWan.
		IntentFilter iff = new IntentFilter();
		iff.addAction(UPDATE_BUTTON_STATE);
		iff.addAction(UPDATE_BUTTON_NAME);
		iff.addAction("DEVICE_STATUS_LAN");
		iff.addAction("DEVICE_STATUS_WAN");
		iff.addAction(REQUEST_DATA_BY_TIME_CHECK);
		iff.addAction(REQUEST_DATA_BY_TIME_AUTO);
		iff.addAction(CONNECTION_SUCCESS);
		iff.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		iff.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		registerReceiver(broadcastReceiver, iff);
		
		byte[] DataArray = new byte[]{(byte) 0xAA,0x0F,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte) 0xBB};
		// Command 0x1E. The same frame is sent again on every CONNECTION_SUCCESS broadcast.
		DataArray[1] = 0x1E;
		
		String dataStr = BaseVolume.bytesToHexString(DataArray);
		MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
		
		// Starts the clock cycle. runRefreshTime asks for the time, and each 0x1F or 0x0E reply
		// schedules it again.
		handler.post(runRefreshTime);

		// The version request goes out half a second later on a Timer thread. isCheckVersion is
		// set first so the 0x33 reply is accepted.
		new Timer().schedule(new TimerTask() {

		@Override
		public void run() {
			isCheckVersion = true;
			byte[] DataArray = new byte[]{(byte) 0xAA,0x33,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte) 0xBB};
			String dataStr = BaseVolume.bytesToHexString(DataArray);
			MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
		}}, 500);
	}

	/**
	 * Sends the 0x12 time request. It does not repeat by itself; it runs again only when readData
	 * reposts it after a time reply.
	 */
	private Runnable runRefreshTime = new Runnable() {

		@Override
		public void run() {
			Log.e("DeviceControlActivity", "刷新设备时间！！！！");
			byte[] DataArray = new byte[]{(byte) 0xAA,0x12,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte) 0xBB};
			String dataStr = BaseVolume.bytesToHexString(DataArray);
			MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
		}
	};

	/**
	 * Binds the 16 switch views to the stored buttons in list order, so it must run after
	 * buttonList is loaded. All switches start off until a status frame sets them.
	 */
	private void initUI(){
		m_tvName = findViewById(R.id.header_title);
		m_tvTime = findViewById(R.id.tvTime);
		tvVersion = findViewById(R.id.tvVersion);
		tvVersion.setText("");
		updateTitleByState();
		
		bc[0] = findViewById(R.id.defined1);
		bc[1] = findViewById(R.id.defined2);
		bc[2] = findViewById(R.id.defined3);
		bc[3] = findViewById(R.id.defined4);
		bc[4] = findViewById(R.id.defined5);
		bc[5] = findViewById(R.id.defined6);
		bc[6] = findViewById(R.id.defined7);
		bc[7] = findViewById(R.id.defined8);
		bc[8] = findViewById(R.id.defined9);
		bc[9] = findViewById(R.id.defined10);
		bc[10] = findViewById(R.id.defined11);
		bc[11] = findViewById(R.id.defined12);
		bc[12] = findViewById(R.id.defined13);
		bc[13] = findViewById(R.id.defined14);
		bc[14] = findViewById(R.id.defined15);
		bc[15] = findViewById(R.id.defined16);

		for(int i = 0; i<16; i++){
			bc[i].setID(buttonList.get(i).getId(), this);
			bc[i].setName(buttonList.get(i).getName());
			bc[i].setSwitch(false);
			bc[i].setOnClickListener(switchListener);
		}
	}
	
	/**
	 * Toggles one channel. Byte 2 is the view's id and byte 3 asks for the opposite of its current
	 * state (on sends CLOSE 0x02, off sends OPEN 0x01); the command stays 0x0F. This listener does
	 * not call setSwitch; the shown state comes from status frames through UPDATE_BUTTON_STATE.
	 */
	private OnClickListener switchListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DefinedSwitchView view = (DefinedSwitchView) v;
			byte[] DataArray = new byte[]{(byte) 0xAA,0x0F,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte) 0xBB};
			DataArray[2] = (byte) view.getID();
			if(view.isState()){
				DataArray[3] = 0x02;
			}else{
				DataArray[3] = 0x01;
			}
			String dataStr = BaseVolume.bytesToHexString(DataArray);
			MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Status frames come from readData's own broadcast. Bytes 2–17 are channels 0–15, and
			// a byte that is neither OPEN nor CLOSE leaves its switch as it is. Arrays shorter
			// than 18 are dropped because byte 17 is the last one read.
			if (action.equals(UPDATE_BUTTON_STATE)){
				byte[] recvdata = intent.getByteArrayExtra("data");
				if(recvdata == null || recvdata.length < 18){
					return;
				}
				for(int i=0 ;i<16 ; i++){
					if(recvdata[i+2] == OPEN){
						updateButtonState(i, true);
					}else if(recvdata[i+2] == CLOSE){
						updateButtonState(i, false);
					}
				}
			}else if(action.equals(UPDATE_BUTTON_NAME)){
				Object extra = intent.getSerializableExtra("button");
				if(!(extra instanceof ButtonInfoCache)){
					return;
				}
				ButtonInfoCache button = (ButtonInfoCache) extra;
				// Ids outside 0–15 are ignored, so the index into bc stays in range.
				if(button.getId() < 0 || button.getId() >= bc.length){
					return;
				}
				bc[button.getId()].setName(button.getName());
			}else if(action.equals(REQUEST_DATA_BY_TIME_CHECK)){
				// Runs for every 0x0E reply, but the toast appears only if the sync button set the
				// flag.
				if(IS_Time_Check){
					IS_Time_Check = false;
					Toast.makeText(ControlDeviceActivity.this,getResources().getString(R.string.shi_jian_jiao_success), Toast.LENGTH_SHORT).show();
				}
			}else if(action.equals(REQUEST_DATA_BY_TIME_AUTO)){
				String str = intent.getStringExtra("data");
				m_tvTime.setText(""+str);
			}else if(action.equals(CONNECTION_SUCCESS)){ 

				Toast.makeText(ControlDeviceActivity.this,getResources().getString(R.string.lian_jie_success), Toast.LENGTH_SHORT).show();
				// On reconnection, shows a toast and resends the same 0x1E frame that onCreate
				// sent.
				byte[] DataArray = new byte[]{(byte) 0xAA,0x0F,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte) 0xBB};
				
				DataArray[1] = 0x1E;
				
				String dataStr = BaseVolume.bytesToHexString(DataArray);
				MessageEntity requestMsg = new MessageEntity(dataStr,"000000",NowDevice.getUid());
				GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), requestMsg, null);
			}else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				String resultData = intent.getStringExtra("result_data");
				String resultMac = intent.getStringExtra("result_mac");
				// Data for other devices is ignored. equalsIgnoreCase returns false for a null
				// mac, so such broadcasts are dropped too. LAN and WAN data use separate buffers,
				// so partial frames from the two paths never mix.
				if(resultData != null && NowDevice.getUid().equalsIgnoreCase(resultMac)){
					checkDataLan(resultData);
				}
			}else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {
				String resultData = intent.getStringExtra("result_data");
				String resultMac = intent.getStringExtra("result_mac");
				if(resultData != null && NowDevice.getUid().equalsIgnoreCase(resultMac)){
					checkDataWan(resultData);
				}
			}else if(action.equals("DEVICE_STATUS_LAN")){
				String MAC = intent.getStringExtra("DEVICE_MAC");
				int state = intent.getIntExtra("DEVICE_STATUS_LAN", -1);
				if(!NowDevice.getUid().equalsIgnoreCase(MAC)){
					return;
				}
				// The value 1 takes the up branch; any other value takes the down branch,
				// including -1 when the extra is missing. LAN up turns WAN_ONLINE into
				// LAN_AND_WAN_ONLINE and NOT_CONNECTING into LAN_ONLINE; other states stay as they
				// are.
				if(state == 1){
					Toast.makeText(ControlDeviceActivity.this,""+MAC+"，"+mContext.getResources().getString(R.string.juyuwang_zaixian)+"！", Toast.LENGTH_SHORT).show();
					if(NowDevice.getState() == DeviceInfoCache.WAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_AND_WAN_ONLINE);
					}else if(NowDevice.getState() == DeviceInfoCache.NOT_CONNECTING){
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}
				}else{
					// LAN down removes only the LAN part: LAN_ONLINE becomes NOT_CONNECTING and
					// LAN_AND_WAN_ONLINE becomes WAN_ONLINE.
					Toast.makeText(ControlDeviceActivity.this,""+MAC+"，"+mContext.getResources().getString(R.string.juyuwang_lixian)+"！", Toast.LENGTH_SHORT).show();
					if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.NOT_CONNECTING);
					}else if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}else if (NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}
				}
				updateTitleByState();
			}else if(action.equals("DEVICE_STATUS_WAN")){
				String MAC = intent.getStringExtra("DEVICE_MAC");
				int state = intent.getIntExtra("DEVICE_STATUS_WAN", -1);
				if(!NowDevice.getUid().equalsIgnoreCase(MAC)){
					return;
				}
				// Mirrors the LAN case for the WAN link. Up adds WAN (LAN_ONLINE becomes
				// LAN_AND_WAN_ONLINE, NOT_CONNECTING becomes WAN_ONLINE). Down removes it
				// (WAN_ONLINE becomes NOT_CONNECTING, LAN_AND_WAN_ONLINE becomes LAN_ONLINE).
				if(state == 1){
					Toast.makeText(ControlDeviceActivity.this,""+MAC+"，"+mContext.getResources().getString(R.string.yuancheng_zaixian)+"！", Toast.LENGTH_SHORT).show();
					if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_AND_WAN_ONLINE);
					}else if(NowDevice.getState() == DeviceInfoCache.NOT_CONNECTING){
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}
				}else{
					Toast.makeText(ControlDeviceActivity.this,""+MAC+"，"+mContext.getResources().getString(R.string.yuancheng_lixian)+"！", Toast.LENGTH_SHORT).show();
					if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}else if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.NOT_CONNECTING);
					}else if (NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE) {
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}
				}
				updateTitleByState();
			}
		}
	};
	
	/**
	 * The title is the uid plus a suffix for the state. Any state other than the three online ones
	 * shows "(Offline)".
	 */
	private void updateTitleByState(){
		String connectType = "";
		if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
			connectType = "(LAN)";
		}else if(NowDevice.getState() == DeviceInfoCache.WAN_ONLINE){
			connectType = "(WAN)";
		}else if(NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE){
			connectType = "(LAN & WAN)";
		}else{
			connectType = "(Offline)";
		}
		m_tvName.setText(NowDevice.getUid()+connectType);
	}
	
	/**
	 * id indexes bc directly, so it must be 0–15.
	 */
	public void updateButtonState(int id , boolean state){
		bc[id].setSwitch(state);
	}
	
	public void updateDeviceTime(String time){
		m_tvTime.setText(""+time);
	}
	
	/**
	 * Holds hex text not yet consumed. Data may arrive split or joined, so leftovers wait here for
	 * the next chunk.
	 */
	private String oldLanData = "";

	/**
	 * Rebuilds 40-character frames. When the buffer starts with "cc" and characters 38–39 are
	 * "dd", those 40 characters are decoded and passed to readData; otherwise one byte (two
	 * characters) is dropped and the scan retries. Example: "00" followed by a full frame loses
	 * "00" on the first pass, and the frame is read on the second. Fewer than 40 characters stay
	 * buffered.
	 */
	private void checkDataLan(String newData) {
		oldLanData += newData;
		while (oldLanData.length() >= 40) {
			String head2 = oldLanData.substring(0, 2);
			if (head2.equalsIgnoreCase("cc")) {
				String head3 = oldLanData.substring(38, 40);
				if (head3.equalsIgnoreCase("dd")) {
					byte[] data = BaseVolume.hexStringToBytes(oldLanData.substring(0, 40));
					readData(data);
					oldLanData = oldLanData.substring(40);
				} else {
					oldLanData = oldLanData.substring(2);
				}
			} else {
				oldLanData = oldLanData.substring(2);
			}
		}
	}

	
	private String oldWanData = "";

	/**
	 * Same scan as checkDataLan, on the separate WAN buffer.
	 */
	private void checkDataWan(String newData) {
		oldWanData += newData;
		while (oldWanData.length() >= 40) {
			String head2 = oldWanData.substring(0, 2);
			if (head2.equalsIgnoreCase("cc")) {
				String head3 = oldWanData.substring(38, 40);
				if (head3.equalsIgnoreCase("dd")) {
					byte[] data = BaseVolume.hexStringToBytes(oldWanData.substring(0, 40));
					readData(data);
					oldWanData = oldWanData.substring(40);
				} else {
					oldWanData = oldWanData.substring(2);
				}
			} else {
				oldWanData = oldWanData.substring(2);
			}
		}
	}

	// cc0c0100000000000000000000000000000000dd
	private void readData(byte[] recvdata) {
		// Checks the end markers again, then branches on command byte 1. Some replies update this
		// screen; others are rebroadcast under fixed action names for any receiver registered for
		// them.
		if(recvdata[0]!= (byte)0xcc || recvdata[19] != (byte)0xdd){
			return;
		}
		if(recvdata[1] == 0X0C){
			// Goes back through broadcastReceiver's UPDATE_BUTTON_STATE branch, which sets the 16
			// switches.
			Intent intent = new Intent(UPDATE_BUTTON_STATE);
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X1F) {
			// In a 0x1F reply, bytes 2–7 are year (after 2000), month, day, hour, minute and
			// second. They are shown without zero padding.
			String str = "20"+recvdata[2]+"/"+recvdata[3]+"/"+recvdata[4]
					+"-"+recvdata[5]+":"+recvdata[6];
			
			m_tvTime.setText(""+str);
			handler.removeCallbacks(runRefreshTime);
			// Schedules the next request two seconds after the device's next minute. With second
			// 45 the delay is 60 − 45 + 2 = 17, so 17000 ms. Removing the callback first keeps
			// only one request pending.
			int delay = 60 - recvdata[7] + 2;
			handler.postDelayed(runRefreshTime, delay*1000);
		}else if(recvdata[1] == 0X0E) {
			// 0x0E is the reply to the time-set command. The broadcast lets the receiver show the
			// sync toast.
			Intent intent = new Intent(REQUEST_DATA_BY_TIME_CHECK);
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
			
			// Uses the same byte positions as the time-set frame (second 2, minute 3, hour 4, day
			// 5, month 6, year 8), each padded to two digits.
			String str = "20"+String.format("%02d", recvdata[8])+"/"+String.format("%02d", recvdata[6])+"/"+String.format("%02d", recvdata[5])
					+"-"+String.format("%02d", recvdata[4])+":"+String.format("%02d", recvdata[3]);
			
			m_tvTime.setText(""+str);
			// Same timing rule as the 0x1F case, using the second in byte 2. Example: byte 2 = 10
			// gives 52 seconds.
			int delay = 60 - recvdata[2] + 2;
			handler.removeCallbacks(runRefreshTime);
			handler.postDelayed(runRefreshTime, delay*1000);
		}else if(recvdata[1] == 0X1B){
			Intent intent = new Intent("REQUEST_DATA_BY_MODE");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X14){
			Intent intent = new Intent("REQUEST_DATA_BY_DIAN_VALUE");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X27){
			Intent intent = new Intent("REQUEST_DATA_BY_SET_MODE");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X2C){
			Intent intent = new Intent("REQUEST_DATA_BY_SET_MODE_DIAN");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X2E){
			Intent intent = new Intent("REQUEST_DATA_BY_TIMER_OPEN");
			intent.putExtra("data", recvdata).putExtra("action", true);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X2F){
			Intent intent = new Intent("REQUEST_DATA_BY_TIMER_CLOSE");
			intent.putExtra("data", recvdata).putExtra("action", false);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X29 || recvdata[1] == 0X2B){
			Intent intent = new Intent("REQUEST_DATA_BY_TIMER_UPDATE");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X22 || recvdata[1] == 0X24){
			Intent intent = new Intent("REQUEST_DATA_BY_ADD_TIME_SUCCESS");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X25){
			Intent intent = new Intent("REQUEST_DATA_BY_ADD_TIME_ERROR");
			intent.putExtra("data", recvdata);
			sendBroadcast(intent);
		}else if(recvdata[1] == 0X33){
			// A 0x33 reply is accepted once per version request; unrequested or repeated replies
			// are ignored.
			if(!isCheckVersion){
				return;
			}
			isCheckVersion = false;
            // Bytes 2–5 are read as text. After trimming, only a 4-character result is shown,
            // without its first character.
            byte[] Version = new byte[4];
	        System.arraycopy(recvdata, 2, Version, 0, 4);
	        String s = new String(Version).trim();
	        if(s.length() == 4){
		        tvVersion.setText("MCU Ver："+s.substring(1));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("MCU Ver："+s.substring(1));
				builder.setTitle(getResources().getString(R.string.xi_tong));
				builder.setPositiveButton(getResources().getString(R.string.que_ding), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.setCancelable(false);//空白处不能取消
				builder.show();
	        }
	        
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver, drops any pending time request so runRefreshTime does not fire
		// after the screen closes, and removes this device's TCP client.
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		handler.removeCallbacks(runRefreshTime);
		SocketThreadManager.sharedInstance(this).deleteTCPClient(NowDevice.getUid());
	}

}
