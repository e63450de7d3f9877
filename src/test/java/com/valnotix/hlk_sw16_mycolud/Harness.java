package com.valnotix.hlk_sw16_mycolud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.draterio.interFace.IGlinkTcpFacade;
import com.draterio.service.GlinkTcpService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in (stubs/standin.py, started once a run), Android's part in
 * starting the app's service, the phone's network, and waiting while the app works.
 */
public class Harness {
    /**
     * The stand-in board's ID, as its answer to the probe gives it, and its password.
     */
    public static final String BOARD = "C8E2650A1B2C";
    public static final String PASSWORD = "888888";

    public static synchronized void startStandin() throws Exception {
        if (System.getProperty("standin.pid") != null) {
            return;
        }
        final Process process = new ProcessBuilder("python3", "stubs/standin.py")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("standin ready")) {
            System.out.println("standin: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in did not start");
        }
        Thread drain = new Thread(() -> out.lines().forEach(l -> System.out.println("standin: " + l)));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("standin.pid", String.valueOf(process.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    /**
     * Readies the app's start as a phone would: the stand-in is up and the singletons of an
     * earlier test are gone. Returns the service HostedApplication started.
     */
    public static GlinkTcpService startApp() throws Exception {
        startStandin();
        for (String singleton : new String[]{"com.draterio.tcp.ScanDeviceUDP.scanDeviceUDP",
                "com.draterio.tcp.SocketThreadManager.socketThreadManager"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return HostedApplication.service;
    }

    public static int ip(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /**
     * The phone on a Wi-Fi named ssid whose DHCP gives it the address ip, mask 255.255.255.255
     * and the gateway ip; without ssid it is on a mobile network.
     */
    public static void network(Context context, String ssid, int ip) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = ssid != null;
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
        if (wifi) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = ip;
            dhcp.gateway = ip;
            dhcp.netmask = 0xFFFFFFFF;
            shadowOf(wm).setDhcpInfo(dhcp);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(wm).setConnectionInfo(info);
        }
    }

    /**
     * Lets the main thread run, with its clock going as fast as the real one, until the
     * condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Posts a JSON request to the stand-in's HTTP side and returns its answer.
     */
    public static JSONObject standin(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8090/" + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(json.getBytes("UTF-8"));
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }

    /**
     * One value of the stand-in board's state, e.g. board("relays", 2) for the third relay.
     */
    public static int board(String list, int index) {
        try {
            return standin("board", "{}").getJSONArray(list).getInt(index);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers a new account with the stand-in cloud (password "secret") and keeps it in
     * RecordData with keptPassword, as an earlier start would have; a wrong keptPassword keeps
     * the app's cloud channel from opening. Returns the account.
     */
    public static String keepAccount(String keptPassword) throws Exception {
        String user = UUID.randomUUID().toString().substring(0, 12);
        standin("register", "{\"user\":\"" + user + "\",\"pwd\":\"secret\"}");
        RecordData record = new RecordData(RuntimeEnvironment.getApplication());
        record.setUUID(user);
        record.setPWD(keptPassword);
        return user;
    }

    /**
     * Logs in to the board as a user would on the Login screen, and returns the screen.
     */
    public static Login login(String id, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_account)).setText(id);
        ((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        return login;
    }

    /**
     * The app started on the Wi-Fi, logged in to the stand-in board over the LAN: the control screen.
     */
    public static ControlDeviceActivity controlOnLan() throws Exception {
        startApp();
        network(RuntimeEnvironment.getApplication(), "home", ip(127, 0, 0, 1));
        final Login login = login(BOARD, PASSWORD);
        waitFor("the LAN link", login::isFinishing, 15000);
        return next(ControlDeviceActivity.class);
    }

    public static boolean isConnected(IGlinkTcpFacade facade) {
        try {
            return facade.isServiceConnected();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app take the answers already on their way, for a second.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end, 2000);
    }

    /**
     * The activity the last one started, created and shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
