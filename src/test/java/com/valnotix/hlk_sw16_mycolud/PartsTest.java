package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void receiveDataClassBroadcastsTheBoardsAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final byte[][] states = {null};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states[0] = intent.getByteArrayExtra("data");
            }
        }, new IntentFilter(ControlDeviceActivity.UPDATE_BUTTON_STATE));
        Harness.startStandin();
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            ReceiveDataClass receiver = new ReceiveDataClass(app, socket, null);
            Thread thread = new Thread(receiver);
            thread.start();
            socket.getOutputStream().write(BaseVolume.hexStringToBytes("aa1e" + "0000000000000000000000000000000000" + "bb"));
            Harness.waitFor("the relay states", () -> states[0] != null, 5000);
            receiver.Stop();
        }
        assertEquals((byte) 0xCC, states[0][0]);
        assertEquals(0x0C, states[0][1]);
        for (int relay = 0; relay < 16; relay++) {
            assertEquals(Harness.board("relays", relay), states[0][relay + 2]);
        }
    }

    @Test
    public void recordDataKeepsButtonNamesAndTheAccount() {
        RecordData record = new RecordData(RuntimeEnvironment.getApplication());
        assertEquals("0", record.getButtonName(0));
        assertEquals("F", record.getButtonName(15));
        record.setButtonName(15, "Pump");
        record.setButtonName(16, "none");
        assertEquals("Pump", new RecordData(RuntimeEnvironment.getApplication()).getButtonName(15));
        assertEquals(null, record.getButtonName(16));
        assertEquals("", record.getUUID());
        record.setUUID("user1");
        record.setPWD("pw1");
        assertArrayEquals(new String[]{"user1", "pw1"}, new String[]{record.getUUID(), record.getPWD()});
    }

    @Test
    public void permissionsCheckerFindsWhatTheManifestLacks() {
        PermissionsChecker checker = new PermissionsChecker(RuntimeEnvironment.getApplication());
        assertFalse(checker.lacksPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE));
        assertTrue(checker.lacksPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA));
    }

    @Test
    public void imageTextButtonShowsItsStates() {
        ImageTextButton1 button = new ImageTextButton1(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        ImageView image = button.findViewById(R.id.imgview);
        button.Open();
        assertEquals(R.drawable.on, shadowOf(image.getBackground()).getCreatedFromResId());
        button.Close();
        assertEquals(R.drawable.off, shadowOf(image.getBackground()).getCreatedFromResId());
        button.Disable();
        assertEquals(R.drawable.disable, shadowOf(image.getBackground()).getCreatedFromResId());
        button.BlueButton();
        assertEquals(R.drawable.bluebutton, shadowOf(image.getBackground()).getCreatedFromResId());
    }
}
