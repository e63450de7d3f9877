/*
 * Runs as a socket reader that collects fixed 20-byte frames from the device and routes each one
 * by its command byte. Most commands are forwarded as broadcasts, limited to this app's package,
 * that carry the whole frame under "data". The device-time command instead goes through this
 * object's Handler, which calls the ControlDeviceActivity passed in. The same Handler also
 * understands other message codes that drive JFrameClass widgets, toasts and the time list of the
 * last pressed button. The socket and its input stream sit in static fields, and the read loop
 * runs until Stop clears the flag, the peer closes, or a read fails.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class ReceiveDataClass implements Runnable {

	private static Context context;
	/**
	 * Values handed to updateButtonState for a state byte of 1 and of 2 respectively.
	 */
	private static final boolean open = true;
	private static final boolean close = false;

	public static Socket socket;
	/**
	 * Holds exactly one frame and is reused for every read, so each frame overwrites the previous
	 * contents.
	 */
	byte[] receiveBuffer = new byte[20];

	public static InputStream in;

	private int readCount = 0;
	/**
	 * Cleared by Stop; the loop only checks it before each read, so a blocking read keeps the
	 * thread alive until data, end of stream or an error arrives.
	 */
	private boolean flag = true;


	public ReceiveDataClass(Context context, Socket socket,ControlDeviceActivity controlDeviceActivity) {
		this.context = context;
		this.socket = socket;
		this.controlDeviceActivity = controlDeviceActivity;
	}

	/**
	 * Although declared after the constructor, this null initializer runs before the constructor
	 * body, so the assignment made there is kept.
	 */
	private ControlDeviceActivity controlDeviceActivity = null;


	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新button状态
			case 1:
				// Bytes 2 to 17 hold the states of buttons 0 to 15: 1 marks a button open, 2
				// closed, and any other value leaves that button as it is; e.g. states[5] == 1
				// opens button 3.
				byte[] states = (byte[]) msg.obj;
				for (int i = 0; i < 16; i++) {
					if (1 == states[i + 2]) {
						controlDeviceActivity.updateButtonState(i, open);
					} else if (2 == states[i + 2]) {
						controlDeviceActivity.updateButtonState(i, close);
					}
				}
				break;
			// 更新device时间
			case 2:
				String deviceTime = (String) msg.obj;
				controlDeviceActivity.updateDeviceTime(deviceTime);
				break;
			case 3:
				// Shows the byte for the last pressed button, offset past the two leading bytes;
				// with button 3 last pressed, index 5 is shown.
				byte[] buffer = (byte[]) msg.obj;
				JFrameClass.Tmiao.setText(String.valueOf(buffer[ButtonClass
						.getLastPressButton() + 2]));
				break;
			case 4:
				// Cases 4 and 5 are mirror images: each checks one radio button, unchecks the
				// other, and flips the enabled state of the same two widget groups in opposite
				// directions.
				JFrameClass.rb1.setChecked(true);
				JFrameClass.rb2.setChecked(false);
				JFrameClass.Ldiandong.setEnabled(true);
				JFrameClass.Lmiao.setEnabled(true);
				JFrameClass.Tmiao.setEnabled(true);

				JFrameClass.Lshi.setEnabled(false);
				JFrameClass.Lfen.setEnabled(false);
				JFrameClass.Cshi.setEnabled(false);
				JFrameClass.Cfen.setEnabled(false);
				JFrameClass.CkaiOrguan.setEnabled(false);
				JFrameClass.Yi.setEnabled(false);
				JFrameClass.Er.setEnabled(false);
				JFrameClass.San.setEnabled(false);
				JFrameClass.Si.setEnabled(false);
				JFrameClass.Wu.setEnabled(false);

				JFrameClass.Liu.setEnabled(false);
				JFrameClass.Ri.setEnabled(false);
				JFrameClass.Bzengjia.setEnabled(false);
				JFrameClass.Bshanchu.setEnabled(false);
				break;
			case 5:
				JFrameClass.rb1.setChecked(false);
				JFrameClass.rb2.setChecked(true);
				JFrameClass.Ldiandong.setEnabled(false);
				JFrameClass.Lmiao.setEnabled(false);
				JFrameClass.Tmiao.setEnabled(false);

				JFrameClass.Lshi.setEnabled(true);
				JFrameClass.Lfen.setEnabled(true);
				JFrameClass.Cshi.setEnabled(true);
				JFrameClass.Cfen.setEnabled(true);
				JFrameClass.CkaiOrguan.setEnabled(true);
				JFrameClass.Yi.setEnabled(true);
				JFrameClass.Er.setEnabled(true);
				JFrameClass.San.setEnabled(true);
				JFrameClass.Si.setEnabled(true);
				JFrameClass.Wu.setEnabled(true);

				JFrameClass.Liu.setEnabled(true);
				JFrameClass.Ri.setEnabled(true);
				JFrameClass.Bzengjia.setEnabled(true);
				JFrameClass.Bshanchu.setEnabled(true);
				break;
			case 6:
				// Codes 6, 7, 9 and 13 only show the string in msg.obj as a long toast; 8 and 12
				// also refresh the time list, and 10 and 11 only refresh it.
				String toastText = (String) msg.obj;
				Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
				break;
			case 7:
				String promptText = (String) msg.obj;
				Toast.makeText(context, promptText, Toast.LENGTH_LONG).show();
				break;
			case 8:
				String noticeText = (String) msg.obj;
				Toast.makeText(context, noticeText, Toast.LENGTH_LONG).show();
				Update();
				break;
			case 9:
				String infoText = (String) msg.obj;
				Toast.makeText(context, infoText, Toast.LENGTH_LONG).show();
				break;
			case 10:
				Update();
				break;
			case 11:
				Update();
				break;
			case 12:
				String resultText = (String) msg.obj;
				Toast.makeText(context, resultText, Toast.LENGTH_LONG).show();
				Update();
				break;
			case 13:
				String tipText = (String) msg.obj;
				Toast.makeText(context, tipText, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void run() {
		System.out.println("\u63a5\u6536\u6570\u636e\u7ebf\u7a0b\u5f00\u542f");
		try {
			in = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		while (flag) {
			try {
				readCount = in.read(receiveBuffer);
				while (readCount > 0 && readCount < 20) {// 一帧分几次到达时读满20字节
					// E.g. a first read of 12 bytes asks here for the remaining 8; if the stream
					// ends first, readCount stays between 1 and 19 and the partial frame goes to
					// the else branch below.
					int more = in.read(receiveBuffer, readCount, 20 - readCount);
					if (more < 0) {
						break;
					}
					readCount += more;
				}
				if (readCount < 0) {// 对方已关闭连接
					break;
				}
				if (20 == readCount) {
					// 帧头 0xCC, 帧尾 0xDD, 第二字节为命令码
					if (((byte) 0xCC == receiveBuffer[0])
							&& (byte) 0xDD == receiveBuffer[19]) {
						// Command bytes not matched by any branch below are dropped without
						// notice.
						if (12 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"UPDATE_BUTTON_STATE").putExtra("data",
									receiveBuffer));
						} else if (31 == receiveBuffer[1]) {
							// Each of bytes 2 to 8 is printed as a signed decimal, so bytes
							// 24,5,9,13,45,0,3 give "24/5/9-13:45:0-3", and any value above 127
							// would show as negative.
							String timeString=receiveBuffer[2]+"/"+receiveBuffer[3]+"/"+receiveBuffer[4]+"-"+
							receiveBuffer[5]+":"+receiveBuffer[6]+":"+receiveBuffer[7]+"-"+receiveBuffer[8];
							// Goes to the Handler rather than a broadcast, so updateDeviceTime
							// runs on the thread whose looper the Handler was created on.
							Message msg=new Message();
							msg.what = 2;
							msg.obj = timeString;
							handler.sendMessage(msg);
						} else if (14 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_TIME_CHECK").putExtra(
									"data", receiveBuffer));
						} else if (27 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_MODE").putExtra("data",
									receiveBuffer));
						} else if (20 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_DIAN_VALUE").putExtra(
									"data", receiveBuffer));
						} else if (39 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_SET_MODE").putExtra(
											"data", receiveBuffer));
						} else if (44 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_SET_MODE_DIAN").putExtra(
											"data", receiveBuffer));
						} else if (46 == receiveBuffer[1]) {
							// Timer open and close share one layout and differ only by the boolean
							// "action" extra, true for 46 and false for 47.
							sendToApp(new Intent(
									"REQUEST_DATA_BY_TIMER_OPEN").putExtra(
									"data", receiveBuffer).putExtra("action",
									true));
						} else if (47 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_TIMER_CLOSE").putExtra(
									"data", receiveBuffer).putExtra("action",
									false));
						} else if (41 == receiveBuffer[1]
								|| 43 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_TIMER_UPDATE").putExtra(
									"data", receiveBuffer));
						} else if (34 == receiveBuffer[1]
								|| 36 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_ADD_TIME_SUCCESS")
									.putExtra("data", receiveBuffer));
						} else if (37 == receiveBuffer[1]) {
							sendToApp(new Intent(
									"REQUEST_DATA_BY_ADD_TIME_ERROR").putExtra(
									"data", receiveBuffer));
						}
					}
				} else {
					// Frames that are not 20 bytes long are only logged, decoding the whole
					// 20-byte buffer as GB2312, which may include bytes left over from an earlier
					// frame.
					try {
						System.out.println(new String(receiveBuffer, "GB2312"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O error ends the thread; nothing here reconnects.
				break;
			}
			try {
				// Waits 100 ms between frames, so a cleared flag is seen at the earliest after the
				// current read returns and this pause ends.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	// 线程结束
	public void Stop() {
		flag = false;
	}

	private void sendToApp(Intent intent) {
		// Setting the package keeps the broadcast inside this app, so only its own receivers get
		// the frame.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	// 更新时间标签
	public void Update() {
		// Rebuilds the time text of the ButtonClass entry for the last pressed button and hands it
		// to JFrameClass.updateList.
		JFrameClass
		.updateList(JFrameClass.bc[ButtonClass.getLastPressButton()]
				.UpdateTimeShow());
	}
}
