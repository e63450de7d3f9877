/*
 * Builds a 20-byte timer command from the form, sends it as a hex string to the board through
 * GlinkAgent, and waits for one of two broadcasts to report the outcome. The board and button
 * arrive as Serializable extras named device and button. The receiver registered at the end of
 * onCreate is removed in onDestroy.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.draterio.interFace.MessageEntity;
import com.draterio.service.GlinkAgent;

/**
 * Adds a timer to a button: hour, minute, weekdays, on or off. The board answers whether it took
 * it (it holds five on and five off timers a button).
 */
public class AddTimerActivity extends BaseActivity {
    /**
     * Index 0 holds the first weekday box and index 6 the seventh; the loop below reads them in
     * reverse.
     */
    private static final int[] WEEK_IDS = {R.id.cbWeek1, R.id.cbWeek2, R.id.cbWeek3, R.id.cbWeek4,
            R.id.cbWeek5, R.id.cbWeek6, R.id.cbWeek7};
    private DeviceInfoCache NowDevice;
    private ButtonInfoCache NowButton;
    private EditText m_etHour, m_etMinute;
    private RadioButton m_rbOpen;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success closes the screen; an error leaves it open so the user can try again.
            if (intent.getAction().equals("REQUEST_DATA_BY_ADD_TIME_SUCCESS")) {
                Toast.makeText(AddTimerActivity.this, getResources().getString(R.string.tian_jia_cheng_gong), Toast.LENGTH_SHORT).show();
                finish();
            } else if (intent.getAction().equals("REQUEST_DATA_BY_ADD_TIME_ERROR")) {
                Toast.makeText(AddTimerActivity.this, getResources().getString(R.string.tian_jia_shi_bai), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtimer);
        // Both extras must be present, since the Add button's handler reads NowButton and
        // NowDevice.
        NowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        NowButton = (ButtonInfoCache) getIntent().getSerializableExtra("button");
        m_etHour = findViewById(R.id.etHour);
        m_etMinute = findViewById(R.id.etMinute);
        m_rbOpen = findViewById(R.id.rbOpen);
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hour = m_etHour.getText().toString(), minute = m_etMinute.getText().toString();
                // Empty hour or minute text stops here, before any parsing.
                if (hour.equals("") || minute.equals("")) {
                    Toast.makeText(AddTimerActivity.this, getResources().getString(R.string.zhi_bu_neng), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Highest bit first, so Sunday (the 7th box) comes right after the unused bit 7.
                StringBuilder week = new StringBuilder("0");
                // Example: with only the first and seventh boxes checked, the string becomes "0",
                // then "1" for the seventh box, "00000", and "1" for the first, giving "01000001".
                for (int day = 6; day >= 0; day--) {
                    week.append(((CheckBox) findViewById(WEEK_IDS[day])).isChecked() ? '1' : '0');
                }
                // The frame starts with 0xAA and ends with 0xBB. Byte 1 is the command: 0x21 for
                // an on timer, replaced by 0x23 when the on button is not checked. Bytes 6 to 18
                // stay zero.
                byte[] timerBytes = new byte[]{(byte) 0xAA, 0x21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xBB};
                if (!m_rbOpen.isChecked()) {
                    timerBytes[1] = 0x23;
                }
                // Bytes 2 to 5 hold the button number, hour, minute and weekday mask; each value
                // is cast to a byte.
                timerBytes[2] = (byte) NowButton.getId();
                timerBytes[3] = (byte) Integer.parseInt(hour);
                timerBytes[4] = (byte) Integer.parseInt(minute);
                timerBytes[5] = Utils.bit2byte(week.toString());
                String sendStr = BaseVolume.bytesToHexString(timerBytes);
                MessageEntity messageEntity = new MessageEntity(sendStr, "000000", NowDevice.getUid());
                // No SendPipeListener is passed, so the result reaches this screen only through
                // the two broadcasts registered below.
                GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), messageEntity, null);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REQUEST_DATA_BY_ADD_TIME_SUCCESS");
        intentFilter.addAction("REQUEST_DATA_BY_ADD_TIME_ERROR");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(broadcastReceiver);
    }
}
