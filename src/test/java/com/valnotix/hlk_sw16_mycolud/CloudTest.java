/*
 * Runs the app under Robolectric with Harness and checks four things: cloud sign-in, WAN login
 * through the Login screen, relay control from ControlDeviceActivity, and every IGlinkTcpFacade
 * call with its listener. It also checks that cloud frames split or joined across socket reads are
 * reassembled. startSignedIn sets the network, records every SOCKET_ON_CONNECTED,
 * BROADCAST_RECVPIPE_STRING_WAN and DEVICE_STATUS_WAN broadcast into heard, starts the service and
 * waits for the connected broadcast. The tests then poll heard, on-screen text or Harness.board
 * through Harness.waitFor, because answers arrive asynchronously. Pushes sent with Harness.standin
 * drive status changes and notices.
 */
package com.valnotix.hlk_sw16_mycolud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.TextView;

import com.draterio.interFace.DeviceRelationBindListener;
import com.draterio.interFace.GDevice;
import com.draterio.interFace.GetBindDeviceListListener;
import com.draterio.interFace.IGlinkTcpFacade;
import com.draterio.interFace.LoginListener;
import com.draterio.interFace.MessageEntity;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.interFace.RegisterListener;
import com.draterio.interFace.SubDeviceListener;
import com.draterio.interFace.UnBindDeviceListener;
import com.draterio.interFace.UpdatePwdDeviceListener;
import com.draterio.netty.ChatClient;
import com.draterio.service.GlinkTcpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * A receiver fills this list while polling lambdas read it, so it is a synchronized list and
     * heardAll holds its lock while iterating.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * Starts the app, on a mobile network unless ssid is given, and waits until it has signed in
     * to the stand-in cloud and opened its channel.
     */
    private GlinkTcpService startSignedIn(String ssid, int ip) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null ssid puts the app on a mobile network; an ssid with an ip gives a Wi-Fi with that
        // address.
        Harness.network(app, ssid, ip);
        IntentFilter filter = new IntentFilter("SOCKET_ON_CONNECTED");
        filter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        filter.addAction("DEVICE_STATUS_WAN");
        // The receiver is registered before the app starts, so the first SOCKET_ON_CONNECTED is
        // not missed. It is never unregistered, so heard keeps growing until a test clears it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        GlinkTcpService service = Harness.startApp();
        // Waits up to 20000 ms for the first connected broadcast before handing the service back.
        Harness.waitFor("the cloud channel", () -> heardAction("SOCKET_ON_CONNECTED") != null, 20000);
        return service;
    }

    private Intent heardAction(String action) {
        List<Intent> all = heardAll(action);
        // Returns the earliest matching broadcast, or null while none has arrived; callers poll
        // until it is non-null.
        return all.isEmpty() ? null : all.get(0);
    }

    private List<Intent> heardAll(String action) {
        List<Intent> all = new ArrayList<Intent>();
        // Iterating a synchronizedList needs the list's own lock; without it, a broadcast added
        // during the loop could throw ConcurrentModificationException.
        synchronized (heard) {
            for (Intent intent : heard) {
                if (intent.getAction().equals(action)) {
                    all.add(intent);
                }
            }
        }
        return all;
    }

    /**
     * Opens Login through Harness.login and waits up to 15 seconds for the status line to stop
     * reading R.string.kai_shi_lian, then returns what it shows.
     */
    private static String loginSays(String id, String password) throws Exception {
        final Login login = Harness.login(id, password);
        final String asked = login.getString(R.string.kai_shi_lian);
        final TextView status = login.findViewById(R.id.textView2);
        Harness.waitFor("the cloud's answer", () -> !status.getText().toString().equals(asked), 15000);
        return status.getText().toString();
    }

    @Test
    public void theAppSignsInWithTheAccountItKeeps() throws Exception {
        // keepAccount returns the user it stored; the later RecordData UUID check shows that the
        // sign-in used it.
        String user = Harness.keepAccount("secret");
        startSignedIn(null, 0);
        assertTrue(GlinkTcpService.isHeart);
        assertEquals(user, new RecordData(RuntimeEnvironment.getApplication()).getUUID());
    }

    @Test
    public void withoutItsCloudTokenTheLoginSaysTheNetworkFailed() throws Exception {
        // The kept account's password is no longer the cloud's: the app never gets its token.
        Harness.keepAccount("stale");
        Context app = RuntimeEnvironment.getApplication();
        Harness.network(app, null, 0);
        // Unlike startSignedIn, nothing waits for the channel here, because the app never gets its
        // token.
        Harness.startApp();
        assertEquals(app.getString(R.string.wangluo_yichang), loginSays(Harness.BOARD, Harness.PASSWORD));
    }

    @Test
    public void loginOnAMobileNetworkAsksTheCloudForTheBoard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startSignedIn(null, 0);
        // Each loginSays call drives a fresh Login: first a wrong password, then an unknown MAC,
        // then the board pushed offline; each gets its own status text.
        assertEquals(app.getString(R.string.mi_ma_cuo), loginSays(Harness.BOARD, "000000"));
        assertEquals(app.getString(R.string.feifa_shebei), loginSays("001122334455", Harness.PASSWORD));
        Harness.standin("push", "{\"kind\":\"status\",\"status\":2}");
        // The finally pushes status 1 even if the assertion fails, so the next login sees the
        // board online again.
        try {
            assertEquals(app.getString(R.string.yuancheng_lixian), loginSays(Harness.BOARD, Harness.PASSWORD));
        } finally {
            Harness.standin("push", "{\"kind\":\"status\",\"status\":1}");
        }
        assertEquals(app.getString(R.string.yuancheng_zaixian), loginSays(Harness.BOARD, Harness.PASSWORD));
        // After the successful login, ControlDeviceActivity's title is the lower-case MAC with the
        // (WAN) suffix.
        ControlDeviceActivity control = Harness.next(ControlDeviceActivity.class);
        assertEquals(Harness.BOARD.toLowerCase() + "(WAN)", ((TextView) control.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void onWifiWithoutTheBoardTheLoginGoesThroughTheCloud() throws Exception {
        // Nothing answers the probe at 127.0.0.2.
        startSignedIn("home", Harness.ip(127, 0, 0, 2));
        Context app = RuntimeEnvironment.getApplication();
        // With Wi-Fi up but no board answering locally, the status texts match those on a mobile
        // network, which shows the login went through the cloud.
        assertEquals(app.getString(R.string.feifa_shebei), loginSays("001122334455", Harness.PASSWORD));
        assertEquals(app.getString(R.string.yuancheng_zaixian), loginSays(Harness.BOARD, Harness.PASSWORD));
        ControlDeviceActivity control = Harness.next(ControlDeviceActivity.class);
        assertEquals(Harness.BOARD.toLowerCase() + "(WAN)", ((TextView) control.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void theControlScreenWorksThroughTheCloudRelay() throws Exception {
        startSignedIn(null, 0);
        final Login login = Harness.login(Harness.BOARD, Harness.PASSWORD);
        // Login finishing shows that the WAN login succeeded and handed over to the control
        // screen.
        Harness.waitFor("the WAN login", login::isFinishing, 15000);
        final ControlDeviceActivity control = Harness.next(ControlDeviceActivity.class);
        final TextView title = control.findViewById(R.id.header_title);

        control.findViewById(R.id.btnAllClose).performClick();
        // Index 4 holds the board's state for the relay behind defined5: 2 after all-off and 1
        // after switching it on. The screen's drawable must agree as well.
        Harness.waitFor("all off", () -> Harness.board("relays", 4) == 2
                && LanControlTest.drawableOf(control, R.id.defined5) == R.drawable.define_close, 5000);
        control.findViewById(R.id.defined5).performClick();
        Harness.waitFor("relay 5 on through the cloud", () -> Harness.board("relays", 4) == 1
                && LanControlTest.drawableOf(control, R.id.defined5) == R.drawable.define_open, 5000);
        // At least one relayed answer came back tagged with the board's lower-case MAC.
        assertTrue(heardAll("BROADCAST_RECVPIPE_STRING_WAN").stream()
                .anyMatch(i -> Harness.BOARD.toLowerCase().equals(i.getStringExtra("result_mac"))));

        Harness.standin("push", "{\"kind\":\"status\",\"status\":2}");
        try {
            Harness.waitFor("the board offline", () -> title.getText().toString().endsWith("(Offline)"), 5000);
        } finally {
            // The status 1 push in finally brings the board back even if the offline wait fails,
            // and the title must then return to (WAN).
            Harness.standin("push", "{\"kind\":\"status\",\"status\":1,\"frame\":7}");
        }
        Harness.waitFor("the board back", () -> title.getText().toString().endsWith("(WAN)"), 5000);

        Harness.standin("push", "{\"kind\":\"notice\",\"title\":\"Maintenance\",\"desc\":\"tonight\"}");
        // If no toast text is there yet, String.valueOf gives "null" instead of contains being
        // called on null.
        Harness.waitFor("the message shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Maintenance"), 5000);
    }

    /**
     * Collects a listener's answer.
     */
    private static class Answers {
        /**
         * Listeners add answers from other threads while next polls and removes them, so the list
         * is synchronized; answers are taken in arrival order.
         */
        final List<String> said = Collections.synchronizedList(new ArrayList<String>());

        String next(String what) throws Exception {
            Harness.waitFor(what, () -> !said.isEmpty(), 10000);
            // Takes the oldest answer. Each request here is sent only after the previous answer
            // was taken, so each answer pairs with the request just made.
            return said.remove(0);
        }
    }

    @Test
    public void everyServiceCallAnswersThroughItsListener() throws Exception {
        GlinkTcpService service = startSignedIn(null, 0);
        // Stub.asInterface wraps the binder from onBind(null), giving the facade without going
        // through bindService.
        IGlinkTcpFacade facade = IGlinkTcpFacade.Stub.asInterface(service.onBind(null));
        final Answers answers = new Answers();
        // A 12-character random name keeps the account new on each run.
        String user = UUID.randomUUID().toString().substring(0, 12);

        facade.registerUser(user, "pw", new RegisterListener() {
            public void onRegisterUser(MessageEntity retMsg, int msgType, String msgInfo) {
                answers.said.add(msgType + " " + msgInfo);
            }

            public IBinder asBinder() {
                return null;
            }
        });
        // Each listener records its answer as "code text"; here code 1 marks success and 2 a
        // refused password.
        assertTrue(answers.next("register").startsWith("1 "));
        LoginListener login = new LoginListener() {
            public void onLoginUser(MessageEntity retMsg, int code, String msg) {
                answers.said.add(code + " " + msg);
            }

            public IBinder asBinder() {
                return null;
            }
        };
        facade.loginUser(user, "wrong", login);
        assertEquals("2 密码错误", answers.next("a refused login"));
        facade.loginUser(user, "pw", login);
        assertTrue(answers.next("the login").startsWith("1 "));

        SubDeviceListener sub = new SubDeviceListener() {
            public void onSubDevice(String mac, int resultCode, int reason) {
                answers.said.add(mac + " " + resultCode + " " + reason);
            }

            public IBinder asBinder() {
                return null;
            }
        };
        facade.subDevice("001122334455", sub);
        // An unknown MAC answers result 0 with reason 119, and the known board answers result 1
        // with reason 0.
        assertEquals("001122334455 0 119", answers.next("an unknown board"));
        facade.subDevice(Harness.BOARD, sub);
        assertEquals(Harness.BOARD + " 1 0", answers.next("the subscription"));

        facade.getBindDeviceList(new GetBindDeviceListListener() {
            public void onGetBindDeviceList(List<GDevice> devices, int result) {
                // Only the first bound device is checked: its MAC and a status of 1.
                answers.said.add(result + " " + devices.get(0).getMacAdress() + " " + devices.get(0).getDeviceStatus());
            }

            public IBinder asBinder() {
                return null;
            }
        });
        assertEquals("1 " + Harness.BOARD + " 1", answers.next("the bound boards"));

        QueryDeviceStateListener query = new QueryDeviceStateListener() {
            public void onQueryDeviceState(List<GDevice> devices, int reason) {
                answers.said.add(reason + " " + devices.get(0).getDeviceStatus());
            }

            public IBinder asBinder() {
                return null;
            }
        };
        GDevice device = new GDevice();
        device.setMacAdress(Harness.BOARD);
        device.setDevicePswd(Harness.PASSWORD);
        facade.queryDeviceState(Collections.singletonList(device), query);
        assertEquals("1 1", answers.next("the state"));
        // On a mobile network, connectDevice answers like queryDeviceState, through the same
        // listener.
        facade.connectDevice(Collections.singletonList(device), query);
        assertEquals("1 1", answers.next("the state on a mobile network"));

        UpdatePwdDeviceListener pwd = new UpdatePwdDeviceListener() {
            public void onUpdatePwdDevice(String mac, int result) {
                answers.said.add(String.valueOf(result));
            }

            public IBinder asBinder() {
                return null;
            }
        };
        // A wrong old password is refused with 0. The password is then changed and changed back,
        // so the board ends with Harness.PASSWORD for later steps.
        facade.onUpdateDevice(Harness.BOARD, "000000", "123456", pwd);
        assertEquals("0", answers.next("a refused password change"));
        facade.onUpdateDevice(Harness.BOARD, Harness.PASSWORD, "123456", pwd);
        assertEquals("1", answers.next("the password change"));
        facade.onUpdateDevice(Harness.BOARD, "123456", Harness.PASSWORD, pwd);
        assertEquals("1", answers.next("the password back"));

        facade.deviceRelationBind(Harness.BOARD, "020000000001", true, new DeviceRelationBindListener() {
            public void onDeviceRelationBind(String mac, int result) {
                answers.said.add(String.valueOf(result));
            }

            public IBinder asBinder() {
                return null;
            }
        });
        assertEquals("1", answers.next("the relation"));
        UnBindDeviceListener unbind = new UnBindDeviceListener() {
            public void onUnBindDevice(String mac, int result) {
                answers.said.add(String.valueOf(result));
            }

            public IBinder asBinder() {
                return null;
            }
        };
        facade.unBindDevice(Harness.BOARD, unbind);
        assertEquals("1", answers.next("the unbinding"));
        // A second unbind of the same board answers 0, because it is already unbound.
        facade.unBindDevice(Harness.BOARD, unbind);
        assertEquals("0", answers.next("a second unbinding"));

        // Cleared so the wait below sees only the answer to this message, not relayed answers from
        // earlier steps.
        heard.clear();
        // The hex command goes through the cloud to the board's lower-case MAC; the reply arrives
        // as a WAN broadcast whose data starts with cc0c.
        facade.sendMsg(null, new MessageEntity("aa1e" + "0000000000000000000000000000000000" + "bb", "000000",
                Harness.BOARD.toLowerCase()), null);
        Harness.waitFor("the board's answer", () -> heardAction("BROADCAST_RECVPIPE_STRING_WAN") != null, 5000);
        assertTrue(heardAction("BROADCAST_RECVPIPE_STRING_WAN").getStringExtra("result_data").startsWith("cc0c"));

        assertTrue(facade.isServiceConnected());
        // Stopping and restarting the channel is checked by polling Harness.isConnected, because
        // the state changes asynchronously.
        facade.stopTcpConnect();
        Harness.waitFor("the channel closed", () -> !Harness.isConnected(facade), 5000);
        facade.startTcpConnect();
        Harness.waitFor("the channel again", () -> Harness.isConnected(facade), 5000);
    }

    @Test
    public void cloudFramesAreReassembledAcrossReads() throws Exception {
        GlinkTcpService service = startSignedIn(null, 0);
        // The frames come from this test's own server; the service's channel to the cloud is closed.
        IGlinkTcpFacade facade = IGlinkTcpFacade.Stub.asInterface(service.onBind(null));
        // Closing the service's own cloud channel first keeps cloud traffic out of heard, so only
        // the frames written below are counted.
        facade.stopTcpConnect();
        Harness.waitFor("the cloud channel closed", () -> !Harness.isConnected(facade), 5000);
        heard.clear();
        // This is the board answer's payload; frame04's body is two zero bytes, then a MAC, then
        // this data.
        String data = "cc0c" + "01020102010201020102010201020102" + "00dd";
        // frame04 is 39 bytes: a 10-byte head (seven marker bytes, the type and two length bytes),
        // 28 body bytes and 1 checksum byte. Its first 30 hex characters are the head plus 5 body
        // bytes.
        String frame04 = frame("04", "0000" + "aabbccddeeff" + data);
        try (ServerSocket server = new ServerSocket(0)) {
            // A first connection drops halfway through a frame.
            new ChatClient().start("127.0.0.1", server.getLocalPort(), service);
            Socket dropped = server.accept();
            dropped.getOutputStream().write(BaseVolume.hexStringToBytes(frame04.substring(0, 30)));
            // The pause lets the client read the half frame before the drop, so the test covers a
            // partial frame left behind by a closed connection.
            Thread.sleep(300);
            dropped.close();
            new ChatClient().start("127.0.0.1", server.getLocalPort(), service);
            Socket cloud = server.accept();
            OutputStream out = cloud.getOutputStream();
            // A stray byte, a board's 0x0C answer (frame 04) in two reads, then a status push
            // (06) and a board's data push (07) in one.
            out.write(BaseVolume.hexStringToBytes("00" + frame04.substring(0, 30)));
            out.flush();
            // Spacing the writes makes it likely that the two halves arrive in separate reads.
            Thread.sleep(300);
            out.write(BaseVolume.hexStringToBytes(frame04.substring(30) + frame("06", "0000aabbccddeeff02")
                    + frame("07", "0000aabbccddeeff01")));
            out.flush();
            // The wait ends when frames 06 and 07 have each produced a status broadcast.
            Harness.waitFor("the three frames", () -> heardAll("DEVICE_STATUS_WAN").size() == 2, 5000);
            cloud.close();
        }
        Intent answer = heardAction("BROADCAST_RECVPIPE_STRING_WAN");
        assertEquals(data, answer.getStringExtra("result_data"));
        assertEquals("aabbccddeeff", answer.getStringExtra("result_mac"));
        List<Intent> states = heardAll("DEVICE_STATUS_WAN");
        // The 06 push gives an upper-case MAC and the 07 push a lower-case one, each with the
        // status taken from the body's last byte.
        assertEquals("AABBCCDDEEFF 2", states.get(0).getStringExtra("DEVICE_MAC") + " " + states.get(0).getIntExtra("DEVICE_STATUS_WAN", 0));
        assertEquals("aabbccddeeff 1", states.get(1).getStringExtra("DEVICE_MAC") + " " + states.get(1).getIntExtra("DEVICE_STATUS_WAN", 0));
        // The two pushes reach the app's listener too, as the cloud's own data.
        Harness.waitFor("the pushes as data", () -> heardAll("BROADCAST_RECVPIPE_STRING_WAN").size() == 3, 5000);
        // The third relayed broadcast carries "MQW" in result_mac instead of a board MAC.
        assertEquals("MQW", heardAll("BROADCAST_RECVPIPE_STRING_WAN").get(2).getStringExtra("result_mac"));
    }

    /**
     * A frame as the cloud sends it: "gicisky", the type, the whole length in two bytes, the
     * body and a checksum byte.
     */
    private static String frame(String type, String body) {
        // The length counts the ten head bytes, the body and the checksum; for example, a 9-byte
        // body gives 10 + 9 + 1 = 20, written "0014".
        String head = "67696369736b79" + type + String.format("%04x", 10 + body.length() / 2 + 1) + body;
        int sum = 0;
        for (byte b : BaseVolume.hexStringToBytes(head)) {
            // Java bytes are signed, so bytes from 0x80 up add negative values; masking with 0xFF
            // at the end still yields the low byte of the unsigned sum.
            sum += b;
        }
        return head + String.format("%02x", sum & 0xFF);
    }
}
