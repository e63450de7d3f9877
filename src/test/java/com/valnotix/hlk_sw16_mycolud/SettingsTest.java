package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.ButtonTimerInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Types the value into the AreaAddWindow a click opened and presses OK.
     */
    private static void answer(String value) {
        // Takes whatever dialog is newest, so the click that opens it must come just before.
        // Idling then runs the work the OK button posts to the main looper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etValue)).setText(value);
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickMode(int modeId) {
        // Clicks a mode entry in the most recently shown popup window, so rlMode must have been
        // clicked first.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(modeId).performClick();
    }

    private static SetValueActivity open(DeviceInfoCache device) {
        return Robolectric.buildActivity(SetValueActivity.class, new Intent().putExtra("device", device)).setup().get();
    }

    /**
     * Matches timers as two-digit hour:minute text, for example 06:45. A null adapter, before the
     * list is first filled, counts as not listed.
     */
    private static boolean listed(SetValueActivity screen, String time) {
        ListAdapter timers = ((ListView) screen.findViewById(R.id.lvTimer)).getAdapter();
        for (int i = 0; timers != null && i < timers.getCount(); i++) {
            if ((((ButtonTimerInfoCache) timers.getItem(i)).getStrHour() + ":" + ((ButtonTimerInfoCache) timers.getItem(i)).getStrMinute()).equals(time)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aButtonIsRenamedAndItsModeJogTimeAndTimersAreSet() throws Exception {
        ControlDeviceActivity control = Harness.controlOnLan();
        control.findViewById(R.id.tvSetValue).performClick();
        // The control screen's tvSetValue opens the settings screen and passes the device in its
        // intent. settle then lets the board's current values arrive.
        final SetValueActivity settings = Harness.next(SetValueActivity.class);
        DeviceInfoCache device = (DeviceInfoCache) settings.getIntent().getSerializableExtra("device");
        Harness.settle();

        settings.findViewById(R.id.rlName).performClick();
        answer("Lamp");
        // The new name shows at once on the control screen's first switch.
        assertEquals("Lamp", ((TextView) control.findViewById(R.id.defined1).findViewById(R.id.tvName)).getText().toString());

        settings.findViewById(R.id.rlMode).performClick();
        pickMode(R.id.tvDianDong);
        Harness.settle();
        // The jog-time row follows picking jog mode, and the value reaches the board only with
        // tvCommit. After that, the first button shows mode 1 and jog time 7.
        settings.findViewById(R.id.rlDianDong).performClick();
        answer("7");
        settings.findViewById(R.id.tvCommit).performClick();
        Harness.waitFor("jog mode on the board", () -> Harness.board("modes", 0) == 1 && Harness.board("jog", 0) == 7, 5000);

        // A new settings screen reads the mode back and shows 7 with its seconds unit. It and a
        // newly built control screen both show Lamp, so the name was kept.
        final SetValueActivity reopened = open(device);
        Harness.waitFor("the jog mode read back", () -> text(reopened, R.id.tvDianValue).equals("7秒")
                && text(reopened, R.id.tvMode).equals(reopened.getString(R.string.dian_dong)), 5000);
        assertEquals("Lamp", text(reopened, R.id.tvName));
        ControlDeviceActivity control2 = Robolectric.buildActivity(ControlDeviceActivity.class,
                new Intent().putExtra("device", device)).setup().get();
        assertEquals("Lamp", ((TextView) control2.findViewById(R.id.defined1).findViewById(R.id.tvName)).getText().toString());

        reopened.findViewById(R.id.rlMode).performClick();
        pickMode(R.id.tvDingShi);
        reopened.findViewById(R.id.tvCommit).performClick();
        // Timer mode appears on the board as mode 2.
        Harness.waitFor("timer mode on the board", () -> Harness.board("modes", 0) == 2, 5000);

        reopened.findViewById(R.id.tvAddTimer).performClick();
        AddTimerActivity add = Harness.next(AddTimerActivity.class);
        ((EditText) add.findViewById(R.id.etHour)).setText("6");
        ((EditText) add.findViewById(R.id.etMinute)).setText("45");
        ((CheckBox) add.findViewById(R.id.cbWeek1)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.cbWeek3)).setChecked(true);
        add.findViewById(R.id.btnAdd).performClick();
        // AddTimerActivity finishes once the board takes the 06:45 timer for days 1 and 3, and the
        // success toast confirms it.
        Harness.waitFor("the board to take the timer", add::isFinishing, 5000);
        assertEquals(add.getString(R.string.tian_jia_cheng_gong), ShadowToast.getTextOfLatestToast());

        // tvCha asks the board for its timers. The loop finds the row whose hour is 06, whose week
        // text holds the labels for days 1 and 3. Long-pressing that row and confirming removes
        // the timer from the list.
        reopened.findViewById(R.id.tvCha).performClick();
        Harness.waitFor("the timer listed", () -> listed(reopened, "06:45"), 5000);
        ListView timers = reopened.findViewById(R.id.lvTimer);
        int position = 0;
        while (!(((ButtonTimerInfoCache) timers.getAdapter().getItem(position)).getStrHour()).equals("06")) {
            position++;
        }
        View row = timers.getAdapter().getView(position, null, timers);
        assertEquals("一 三", ((TextView) row.findViewById(R.id.tvWeek)).getText().toString());
        timers.getOnItemLongClickListener().onItemLongClick(timers, row, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the timer gone", () -> !listed(reopened, "06:45"), 5000);
    }

    @Test
    public void namesJogTimesAndFullTimerSlotsAreRefused() throws Exception {
        ControlDeviceActivity control = Harness.controlOnLan();
        DeviceInfoCache device = (DeviceInfoCache) control.getIntent().getSerializableExtra("device");
        SetValueActivity settings = open(device);
        Harness.settle();
        settings.findViewById(R.id.rlName).performClick();
        // An empty name is refused with a toast, and the name keeps its default of 1.
        answer("");
        assertEquals(settings.getString(R.string.zhi_bu_neng), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(settings, R.id.tvName));

        settings.findViewById(R.id.rlMode).performClick();
        pickMode(R.id.tvDianDong);
        Harness.settle();
        // Each of these jog times is refused with the same toast and does not become the shown
        // value. The toast is reset first, so an earlier toast cannot satisfy the check.
        for (String value : new String[]{"256", "abc", "-1"}) {
            ShadowToast.reset();
            settings.findViewById(R.id.rlDianDong).performClick();
            answer(value);
            assertEquals(settings.getString(R.string.qing_shu_zhi), ShadowToast.getTextOfLatestToast());
            assertTrue(!text(settings, R.id.tvDianValue).startsWith(value));
        }

        String refused = settings.getString(R.string.tian_jia_shi_bai);
        // Adds Sunday-only off timers for button number 5 at 20:00, 20:01 and so on, each from a
        // fresh AddTimerActivity. It stops when the board refuses one or after six tries. Then
        // each of that button's five off slots on the board holds a nonzero third value.
        for (int tries = 0; tries < 6 && !refused.equals(ShadowToast.getTextOfLatestToast()); tries++) {
            final AddTimerActivity add = Robolectric.buildActivity(AddTimerActivity.class, new Intent()
                    .putExtra("device", device).putExtra("button", new ButtonInfoCache(5, "6", device.getUid()))).setup().get();
            ((EditText) add.findViewById(R.id.etHour)).setText("20");
            ((EditText) add.findViewById(R.id.etMinute)).setText(String.valueOf(tries));
            ((CheckBox) add.findViewById(R.id.cbWeek7)).setChecked(true);
            add.findViewById(R.id.rbClose).performClick();
            // Resetting before the click makes the wait see this try's answer, not the previous
            // one.
            ShadowToast.reset();
            add.findViewById(R.id.btnAdd).performClick();
            Harness.waitFor("the board's answer", () -> ShadowToast.getTextOfLatestToast() != null, 5000);
            add.finish();
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        for (int slot = 0; slot < 5; slot++) {
            assertTrue(Harness.standin("board", "{}").getJSONArray("timers_off").getJSONArray(5).getJSONArray(slot).getInt(2) != 0);
        }
    }

    @Test
    public void timerListsSkipEmptySlots() throws Exception {
        Harness.startApp();
        DeviceInfoCache device = new DeviceInfoCache("1", "aabbccddeeff", "HLK-SW16K", "888888");
        Robolectric.buildActivity(ControlDeviceActivity.class, new Intent().putExtra("device", device)).setup();
        SetValueActivity settings = open(device);
        // Button 0's on timers: 07:30 Monday and Wednesday, slot 2 empty, 23:05 Sunday; off: 00:00 every day in slot 5.
        byte[] on = BaseVolume.hexStringToBytes("cc2e00" + "071e05" + "000000" + "170540" + "000000" + "000000" + "00dd");
        // Each frame is CC, the command, the button, five 3-byte slots of hour, minute and week
        // bits, then 00 DD. For example, on-slot 1 is 07 1E 05: 07:30 with week bits 00000101.
        byte[] off = BaseVolume.hexStringToBytes("cc2f00" + "000000" + "000000" + "000000" + "000000" + "00007f" + "00dd");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SetValueActivity.REQUEST_DATA_BY_TIMER_OPEN).putExtra("data", on).putExtra("action", true));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SetValueActivity.REQUEST_DATA_BY_TIMER_CLOSE).putExtra("data", off).putExtra("action", false));
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter timers = ((ListView) settings.findViewById(R.id.lvTimer)).getAdapter();
        // Slots of all zero bytes are left out, leaving three entries; the 00:00 off timer stays
        // because its week byte 7F is set. Numbers are the zero-based slot, so slots 1, 3 and 5
        // give 0, 2 and 4.
        assertEquals(3, timers.getCount());
        String[] expected = {"07:30 0 true 00000101", "23:05 2 true 01000000", "00:00 4 false 01111111"};
        for (int i = 0; i < 3; i++) {
            ButtonTimerInfoCache timer = (ButtonTimerInfoCache) timers.getItem(i);
            assertEquals(expected[i], timer.getStrHour() + ":" + timer.getStrMinute() + " " + timer.getNumber() + " "
                    + timer.isBlAction() + " " + timer.getStrWeek());
        }
        View row = timers.getView(2, null, settings.findViewById(R.id.lvTimer));
        // Week bits 01111111 show seven day labels, separated by spaces.
        assertEquals("一 二 三 四 五 六 日", ((TextView) row.findViewById(R.id.tvWeek)).getText().toString());
    }

    @Test
    public void weekBitsGoBothWays() {
        // byte2bits writes the most significant bit first, so 0x05 gives 00000101. bit2byte reads
        // the same order, turning 01000101 into 0x45, and 0x80 survives the round trip.
        assertEquals("00000101", Utils.byte2bits((byte) 0x05));
        assertEquals("10000000", Utils.byte2bits((byte) 0x80));
        assertEquals((byte) 0x45, Utils.bit2byte("01000101"));
        assertEquals((byte) 0x80, Utils.bit2byte(Utils.byte2bits((byte) 0x80)));
    }
}
