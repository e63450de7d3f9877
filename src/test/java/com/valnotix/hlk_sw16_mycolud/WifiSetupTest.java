/*
 * Drives the Wi-Fi setup pages under Robolectric. SmartLinkActivity takes the home network name
 * and password, ConnectDeviceWifiActivity reacts on each resume to the network Harness reports,
 * and WaitConnectActivity waits for the board and shows the result in a dialog. Every test starts
 * the app through Harness before building a page, and dialog text is read through dialogMessage,
 * which looks only at the latest dialog. The tests cover the full setup, a refused blank name, the
 * search stopping when its page is destroyed, the timeout at 100, the question before closing, and
 * the cloud path.
 */
package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.interFace.IGlinkTcpFacade;
import com.draterio.service.GlinkTcpService;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix.hlk_sw16.dao.DeviceInfoDao;
import com.valnotix.hlk_sw16_view.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {

    /**
     * The message of the last AreaAddWindowHint shown, or "" when the last dialog is another.
     */
    private static String dialogMessage() {
        // Before any dialog getLatestDialog is null, and a dialog without tvMessage gives a null
        // view; both return "", so assertEquals fails with a message instead of throwing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.tvMessage);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * The app started with a kept account the cloud refuses, so its cloud channel never opens.
     */
    private static void startWithoutCloud() throws Exception {
        Harness.keepAccount("stale");
        Harness.startApp();
    }

    private static ActivityController<WaitConnectActivity> waitFor(String mac) {
        // Each call builds and sets up a new page whose DEVICE extra carries the given MAC, so two
        // calls give two independent pages.
        return Robolectric.buildActivity(WaitConnectActivity.class, new Intent()
                .putExtra("DEVICE", new DeviceInfoCache("", mac, "HLK-SW16K", "888888"))).setup();
    }

    @Test
    public void aNewBoardIsPutOnTheHomeWifiAndStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.startApp();
        // A random six-character suffix gives each run a fresh name, so the SSID prefilled on the
        // SmartLink page can only come from the network set on the next line.
        String home = "Home-" + UUID.randomUUID().toString().substring(0, 6);
        Harness.network(app, home, Harness.ip(127, 0, 0, 1));
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.tvTitleRight).performClick();
        SmartLinkActivity smartLink = Harness.next(SmartLinkActivity.class);
        assertEquals(home, ((EditText) smartLink.findViewById(R.id.etSsid)).getText().toString());
        ((EditText) smartLink.findViewById(R.id.etPwd)).setText("home-pass");
        smartLink.findViewById(R.id.btnNext).performClick();

        // The intent SmartLink started is reused, so ConnectDeviceWifiActivity receives the SSID
        // and password just entered.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<ConnectDeviceWifiActivity> connect = Robolectric.buildActivity(ConnectDeviceWifiActivity.class, intent).setup();
        // Back from the Wi-Fi settings, still on the home Wi-Fi: the page asks for the board's hotspot.
        connect.pause().resume();
        assertEquals(app.getString(R.string.lianjie_tishi), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Only after switching to the HI-LINK_1B2C network and resuming again does the page go on
        // to configure the board.
        Harness.network(app, "HI-LINK_1B2C", Harness.ip(127, 0, 0, 1));
        connect.pause().resume();
        // The page finishing within 15000 marks the end of the configuration; the board's stored
        // wifi_ssid and wifi_pwd then have to equal the home name and "home-pass".
        Harness.waitFor("the board configured", () -> connect.get().isFinishing(), 15000);
        assertEquals(home, Harness.standin("board", "{}").getString("wifi_ssid"));
        assertEquals("home-pass", Harness.standin("board", "{}").getString("wifi_pwd"));

        // Back on the home network, the next page started is WaitConnectActivity, which must find
        // and store the board and show bang_ding_cheng_gong within 20000.
        Harness.network(app, home, Harness.ip(127, 0, 0, 1));
        WaitConnectActivity wait = Harness.next(WaitConnectActivity.class);
        Harness.waitFor("the board on the LAN", () -> app.getString(R.string.bang_ding_cheng_gong).equals(dialogMessage()), 20000);
        assertTrue(new DeviceInfoDao(app).isDeviceExist(Harness.BOARD));
        // OK on the success dialog is what finishes the wait page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(wait.isFinishing());
    }

    @Test
    public void leavingThePageStopsTheSearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.startApp();
        // Nothing answers the search at 127.0.0.2.
        Harness.network(app, "HI-LINK_1B2C", Harness.ip(127, 0, 0, 2));
        ActivityController<ConnectDeviceWifiActivity> connect = Robolectric.buildActivity(ConnectDeviceWifiActivity.class,
                new Intent().putExtra("ssid", "Home").putExtra("pwd", "home-pass")).setup();
        connect.pause().resume();
        // After resume findRunnable is posted on the page's handler; after destroy it must be
        // gone, so no search keeps running once the page is left.
        assertTrue(connect.get().handler.hasCallbacks(connect.get().findRunnable));
        connect.pause().stop().destroy();
        assertFalse(connect.get().handler.hasCallbacks(connect.get().findRunnable));
    }

    @Test
    public void anEmptyWifiNameIsRefused() throws Exception {
        Harness.startApp();
        Harness.network(RuntimeEnvironment.getApplication(), "Home", Harness.ip(127, 0, 0, 1));
        SmartLinkActivity smartLink = Robolectric.buildActivity(SmartLinkActivity.class).setup().get();
        ((EditText) smartLink.findViewById(R.id.etSsid)).setText(" ");
        smartLink.findViewById(R.id.btnNext).performClick();
        assertEquals(smartLink.getString(R.string.zhi_bu_neng), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(smartLink).getNextStartedActivity());
    }

    @Test
    public void theWaitEndsInFailureAtOneHundredAndGoesBackToTheSetup() throws Exception {
        startWithoutCloud();
        WaitConnectActivity wait = waitFor("001122334455").get();
        // Running 102 seconds of main-looper time executes every delayed message due in that span;
        // the bar must then read exactly 100 and the failure dialog be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(102));
        assertEquals(100, ((CircleProgressBar) wait.findViewById(R.id.circleProgressBar)).getNowValue());
        assertEquals(wait.getString(R.string.bang_ding_shi_bai), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // OK on the failure dialog sends the user back to SmartLinkActivity and finishes the wait
        // page.
        assertEquals(SmartLinkActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wait.isFinishing());
    }

    @Test
    public void closingTheWaitAsksFirst() throws Exception {
        startWithoutCloud();
        WaitConnectActivity wait = waitFor("001122334455").get();
        // Both the tvDelete button and the Back key must ask with zhengzai_jieshu; Cancel keeps
        // the page open, and only OK on the second dialog finishes it.
        wait.findViewById(R.id.tvDelete).performClick();
        assertEquals(wait.getString(R.string.zhengzai_jieshu), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!wait.isFinishing());
        // Kept in ask so the OK click below goes to the dialog raised by Back.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(wait.getString(R.string.zhengzai_jieshu), dialogMessage());
        ask.findViewById(R.id.btnOk).performClick();
        assertTrue(wait.isFinishing());
    }

    @Test
    public void whenTheCloudChannelOpensTheWaitAsksTheCloud() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the app starts, with no network name and address 0.
        Harness.network(app, null, 0);
        GlinkTcpService service = Harness.startApp();
        // The service's binder is wrapped as the IGlinkTcpFacade stub interface, so the test can
        // watch the sign-in and restart the TCP connection as a bound client would.
        IGlinkTcpFacade facade = IGlinkTcpFacade.Stub.asInterface(service.onBind(null));
        Harness.waitFor("the sign-in", () -> Harness.isConnected(facade), 20000);
        // Both pages are built only after the facade reports a connection.
        WaitConnectActivity wait = waitFor(Harness.BOARD).get();
        // A board the cloud does not know: its page queues another subscription, and closing drops it.
        ActivityController<WaitConnectActivity> unknown = waitFor("001122334455");
        // Stopping and restarting the TCP connection makes the channel open again while both pages
        // exist, so their reaction to that event is what the rest of the test checks.
        facade.stopTcpConnect();
        facade.startTcpConnect();
        Harness.waitFor("the board online in the cloud", () -> app.getString(R.string.bang_ding_cheng_gong).equals(dialogMessage()), 10000);
        assertTrue(new DeviceInfoDao(app).isDeviceExist(Harness.BOARD));
        // The success dialog is showing, yet the page stays open until OK is pressed.
        assertTrue(!wait.isFinishing());

        // Message 999 on the unknown board's handler is the queued retry; destroying the page must
        // remove it, so no retry runs for a page that is gone.
        Harness.waitFor("a subscription retry", () -> unknown.get().handler.hasMessages(999), 10000);
        unknown.pause().stop().destroy();
        assertFalse(unknown.get().handler.hasMessages(999));
    }
}
