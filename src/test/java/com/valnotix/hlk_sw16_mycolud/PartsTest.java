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
import android.view.View;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Where the relay states ReceiveDataClass broadcasts land: the first element.
     */
    private static byte[][] hearButtonStates(Context app) {
        // A one-element array lets the anonymous receiver hand back the latest frame. It stays
        // null until ReceiveDataClass broadcasts UPDATE_BUTTON_STATE.
        final byte[][] states = {null};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states[0] = intent.getByteArrayExtra("data");
            }
        }, new IntentFilter(ControlDeviceActivity.UPDATE_BUTTON_STATE));
        return states;
    }

    @Test
    public void receiveDataClassBroadcastsTheBoardsAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final byte[][] states = hearButtonStates(app);
        Harness.startStandin();
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            ReceiveDataClass receiver = new ReceiveDataClass(app, socket, null);
            Thread thread = new Thread(receiver);
            thread.start();
            // The request goes to the board over the same socket the receiver thread reads. That
            // thread picks up the board's reply and broadcasts it.
            socket.getOutputStream().write(BaseVolume.hexStringToBytes("aa1e" + "0000000000000000000000000000000000" + "bb"));
            Harness.waitFor("the relay states", () -> states[0] != null, 5000);
            receiver.Stop();
        }
        // The reply is a 0x0C frame: CC, then 0C, then one byte per relay from index 2 on. Each of
        // those bytes equals the board's own value for that relay.
        assertEquals((byte) 0xCC, states[0][0]);
        assertEquals(0x0C, states[0][1]);
        for (int relay = 0; relay < 16; relay++) {
            assertEquals(Harness.board("relays", relay), states[0][relay + 2]);
        }
    }

    @Test
    public void receiveDataClassJoinsSplitFramesAndEndsWithItsConnection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final byte[][] states = hearButtonStates(app);
        // A 20-byte frame: CC 0C, sixteen relay bytes, then 00 DD.
        byte[] frame = BaseVolume.hexStringToBytes("cc0c" + "01020102010201020102010201020102" + "00dd");
        try (ServerSocket board = new ServerSocket(0)) {
            for (boolean reset : new boolean[]{true, false}) {
                Socket socket = new Socket("127.0.0.1", board.getLocalPort());
                Socket boardSide = board.accept();
                Thread thread = new Thread(new ReceiveDataClass(app, socket, null));
                thread.start();
                states[0] = null;
                // The frame goes out as seven bytes, a pause, then the other thirteen, and the
                // broadcast must still carry the whole frame byte for byte.
                boardSide.getOutputStream().write(frame, 0, 7);
                Thread.sleep(300);
                boardSide.getOutputStream().write(frame, 7, 13);
                Harness.waitFor("the relay states", () -> states[0] != null, 5000);
                assertArrayEquals(frame, states[0]);
                // The board resets the connection, or closes it.
                boardSide.setSoLinger(reset, 0);
                boardSide.close();
                thread.join(3000);
                assertFalse(thread.isAlive());
                socket.close();
            }
        }
    }

    @Test
    public void recordDataKeepsButtonNamesAndTheAccount() {
        RecordData record = new RecordData(RuntimeEnvironment.getApplication());
        // An unset name defaults to its index as one hex digit, 0 for index 0 and F for index 15.
        // Index 16 reads back as null even after being set.
        assertEquals("0", record.getButtonName(0));
        assertEquals("F", record.getButtonName(15));
        record.setButtonName(15, "Pump");
        record.setButtonName(16, "none");
        // A fresh RecordData sees Pump, so names outlive the instance that set them.
        assertEquals("Pump", new RecordData(RuntimeEnvironment.getApplication()).getButtonName(15));
        assertEquals(null, record.getButtonName(16));
        // The account starts as an empty string and reads back as set.
        assertEquals("", record.getUUID());
        record.setUUID("user1");
        record.setPWD("pw1");
        assertArrayEquals(new String[]{"user1", "pw1"}, new String[]{record.getUUID(), record.getPWD()});
    }

    @Test
    public void permissionsCheckerFindsWhatTheManifestLacks() {
        PermissionsChecker checker = new PermissionsChecker(RuntimeEnvironment.getApplication());
        // INTERNET and ACCESS_WIFI_STATE are both granted, so nothing is lacking. Pairing INTERNET
        // with CAMERA, which is not granted, makes the result true.
        assertFalse(checker.lacksPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE));
        assertTrue(checker.lacksPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA));
    }

    @Test
    public void imageTextButtonShowsItsStates() {
        ImageTextButton1 button = new ImageTextButton1(RuntimeEnvironment.getApplication());
        ImageView image = button.findViewById(R.id.imgview);
        // DotShow and DotHide switch the dot between VISIBLE and INVISIBLE. Each state method sets
        // the image's background, which is compared by its resource id.
        button.DotShow();
        assertEquals(View.VISIBLE, button.findViewById(R.id.dot).getVisibility());
        button.DotHide();
        assertEquals(View.INVISIBLE, button.findViewById(R.id.dot).getVisibility());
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
