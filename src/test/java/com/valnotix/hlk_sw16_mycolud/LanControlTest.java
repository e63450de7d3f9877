package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.ButtonInfoDao;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanControlTest {

    /**
     * The image a switch shows.
     */
    static int drawableOf(ControlDeviceActivity control, int switchId) {
        // Finds the state image inside the given switch view and reports the drawable resource it
        // was created from, so tests can compare it with define_open or define_close.
        ImageView image = control.findViewById(switchId).findViewById(R.id.imgState);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loginOnTheLanOpensTheControlScreenWhichSwitchesTheBoard() throws Exception {
        final ControlDeviceActivity control = Harness.controlOnLan();
        TextView title = control.findViewById(R.id.header_title);
        // The title and the stored device both use the board ID in lower case, so C8E2650A1B2C
        // becomes c8e2650a1b2c.
        assertEquals(Harness.BOARD.toLowerCase() + "(LAN)", title.getText().toString());
        assertEquals(Harness.BOARD.toLowerCase(), new DeviceInfoDao(control).fetchDeviceByID(Harness.BOARD.toLowerCase()).getUid());

        control.findViewById(R.id.btnAllClose).performClick();
        // Relay values read from the board are 2 where the image shows off and 1 where it shows
        // on. defined3 is the third switch, so it pairs with index 2.
        Harness.waitFor("all off", () -> Harness.board("relays", 2) == 2 && drawableOf(control, R.id.defined3) == R.drawable.define_close, 5000);
        control.findViewById(R.id.defined3).performClick();
        Harness.waitFor("relay 3 on", () -> Harness.board("relays", 2) == 1 && drawableOf(control, R.id.defined3) == R.drawable.define_open, 5000);
        // Switching relay 3 leaves relay 2 at the off value that all-off gave it.
        assertEquals(2, Harness.board("relays", 1));
        control.findViewById(R.id.btnAllOpen).performClick();
        Harness.waitFor("all on", () -> Harness.board("relays", 0) == 1 && drawableOf(control, R.id.defined1) == R.drawable.define_open, 5000);

        TextView version = control.findViewById(R.id.tvVersion);
        // The version text appears only after the board answers, so it is polled rather than read
        // once.
        Harness.waitFor("the version", () -> version.getText().toString().equals("MCU Ver：1.0"), 5000);
        control.findViewById(R.id.btnJiaoZhun).performClick();
        String done = control.getString(R.string.shi_jian_jiao_success);
        // The clock button's success shows only as a toast; after it, the time field starts with
        // the phone's current year.
        Harness.waitFor("the clock set", () -> done.equals(ShadowToast.getTextOfLatestToast()), 5000);
        TextView time = control.findViewById(R.id.tvTime);
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), time.getText().toString().substring(0, 4));
    }

    @Test
    public void loginWithoutIdOrPasswordSendsNothing() throws Exception {
        // Each login has one empty field. Each time, the zhang_mi_bu_neng toast appears and the
        // status line in textView2 stays blank.
        Harness.startApp();
        Login login = Harness.login("", Harness.PASSWORD);
        assertEquals(login.getString(R.string.zhang_mi_bu_neng), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) login.findViewById(R.id.textView2)).getText().toString());
        login = Harness.login(Harness.BOARD, "");
        assertEquals(login.getString(R.string.zhang_mi_bu_neng), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) login.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void loginWithNoNetworkAtAllWaitsForALanAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Harness.startApp();
        // A Wi-Fi-only tablet with its Wi-Fi off.
        Harness.network(app, null, 0);
        // Clearing the active network after Harness.network leaves neither Wi-Fi nor mobile
        // active, while the Wi-Fi entry stays registered as disconnected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiOff = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        Login login = Harness.login(Harness.BOARD, Harness.PASSWORD);
        // Login still begins, shown by the kai_shi_lian toast. The CONNECT_DEVICE_ERROR broadcast
        // for this board then yields the juyuwang_lixian toast once idling runs the receiver.
        assertEquals(login.getString(R.string.kai_shi_lian), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent("CONNECT_DEVICE_ERROR").putExtra("DEVICE_USER", Harness.BOARD));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.juyuwang_lixian), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boardFramesAreReassembledAndSetTheSwitches() throws Exception {
        Harness.startApp();
        // Marking the device LAN_ONLINE lets the screen act on LAN data without a login. Its MAC,
        // aabbccddeeff, still matches the upper-case AABBCCDDEEFF that send uses.
        DeviceInfoCache device = new DeviceInfoCache("1", "aabbccddeeff", "HLK-SW16K", "888888");
        device.setState(DeviceInfoCache.LAN_ONLINE);
        ControlDeviceActivity control = Robolectric.buildActivity(ControlDeviceActivity.class,
                new Intent().putExtra("device", device)).setup().get();
        // Junk, then a 0x0C frame (relays 1 and 16 on, 2 off, the rest unchanged) cut in two.
        String frame = "cc0c" + "0102" + "00000000000000000000000000" + "01" + "00" + "dd";
        // The frame is 40 hex digits. This first part is the junk 12ab plus 11 digits, which cuts
        // a byte in half, so no switch may change until the rest arrives.
        send(control, "12ab" + frame.substring(0, 11));
        assertEquals(R.drawable.define_close, drawableOf(control, R.id.defined1));
        // Once the halves are joined, relay byte 01 turns a switch on, 02 turns it off and 00
        // leaves it alone: relay 1 goes on, relay 2 off and relay 16 on.
        send(control, frame.substring(11));
        assertEquals(R.drawable.define_open, drawableOf(control, R.id.defined1));
        assertEquals(R.drawable.define_close, drawableOf(control, R.id.defined2));
        assertEquals(R.drawable.define_open, drawableOf(control, R.id.defined16));
        // Data from another board is left alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("BROADCAST_RECVPIPE_STRING_LAN")
                .putExtra("result_data", "cc0c0201" + "00000000000000000000000000000000" + "dd").putExtra("result_mac", "001122334455"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // That frame from 001122334455 carries 02 for relay 1, yet relay 1 stays on.
        assertEquals(R.drawable.define_open, drawableOf(control, R.id.defined1));
    }

    /**
     * Delivers hex as LAN data from MAC AABBCCDDEEFF, then idles the main looper so the screen's
     * receiver has run before the caller asserts.
     */
    private static void send(ControlDeviceActivity control, String hex) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("BROADCAST_RECVPIPE_STRING_LAN")
                .putExtra("result_data", hex).putExtra("result_mac", "AABBCCDDEEFF"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void devicesAndButtonsSurviveTheDatabase() throws Exception {
        DeviceInfoDao devices = new DeviceInfoDao(RuntimeEnvironment.getApplication());
        // The test starts with no such device. The name passed in is not what comes back, while
        // the password is kept as given.
        assertFalse(devices.isDeviceExist("aabbccddeeff"));
        devices.insertSingleData(new DeviceInfoCache("", "aabbccddeeff", "设备", "123456"));
        DeviceInfoCache stored = devices.fetchDeviceByID("aabbccddeeff");
        assertEquals("123456", stored.getPwd());
        assertNotEquals("设备", stored.getName());
        stored.setPwd("654321");
        // updateData writes the changed password. deleteData then reports one row removed, and the
        // device can no longer be fetched.
        devices.updateData(stored);
        assertEquals("654321", devices.queryAllDevice().get(0).getPwd());
        assertEquals(1, devices.deleteData(stored));
        assertNull(devices.fetchDeviceByID("aabbccddeeff"));
        devices.closeDb();

        ButtonInfoDao buttons = new ButtonInfoDao(RuntimeEnvironment.getApplication());
        buttons.insertSingleData(new ButtonInfoCache(1, "Lamp", "aabbccddeeff"));
        buttons.insertSingleData(new ButtonInfoCache(0, "Fan", "aabbccddeeff"));
        buttons.insertSingleData(new ButtonInfoCache(0, "Pump", "001122334455"));
        // The query is filtered by MAC. Lamp, inserted first with number 1, comes back second
        // after Fan with number 0, and Pump under the other MAC is excluded.
        ButtonInfoCache lamp = buttons.queryAllDevice("aabbccddeeff").get(1);
        lamp.setName("Light");
        // updateData reports one row changed, and the list for that MAC still holds exactly two
        // buttons.
        assertEquals(1, buttons.updateData(lamp));
        List<ButtonInfoCache> mine = buttons.queryAllDevice("aabbccddeeff");
        assertEquals(2, mine.size());
        assertEquals("Fan", mine.get(0).getName());
        assertEquals("Light", mine.get(1).getName());
        assertEquals("Pump", buttons.queryAllDevice("001122334455").get(0).getName());
        buttons.closeDb();
    }
}
