/*
 * Sends each cloud call as a JSON POST to the configured server and maps the JSON reply onto a
 * binder listener callback, with fixed failure codes when the request fails. post does the network
 * work on a new thread for each call. It then always hands the reply to the main looper before
 * calling back, so listeners and handlers run on the main thread even on failure. Each public
 * method builds its body with json, and its Answer turns the reply, or null, into the listener's
 * arguments.
 */
package com.draterio.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.draterio.interFace.DeviceRelationBindListener;
import com.draterio.interFace.GDevice;
import com.draterio.interFace.GetBindDeviceListListener;
import com.draterio.interFace.LoginListener;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.interFace.RegisterListener;
import com.draterio.interFace.SubDeviceListener;
import com.draterio.interFace.UnBindDeviceListener;
import com.draterio.interFace.UpdatePwdDeviceListener;
import com.draterio.service.BaseServiceData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud server's HTTP calls: JSON posted on a worker thread, the answer handed to the
 * listener on the main thread (the listeners touch views).
 */
public class HttpUtl {

    /**
     * Adapter from one reply to one listener; it may throw RemoteException because the listeners
     * are binder interfaces that can live in another process.
     */
    private interface Answer {
        /**
         * answer is null when the request failed.
         */
        void onAnswer(JSONObject answer) throws RemoteException;
    }

    /**
     * Any exception leaves result null, so answer sees null rather than an exception: a timeout,
     * an error status (getInputStream throws), or a body that is not a JSON object.
     */
    private void post(final String path, final JSONObject body, final Answer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    URL url = new URL("http://" + BaseServiceData.SERVER_IP + ":" + BaseServiceData.SERVER_HTTP_PORT + "/" + path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Five seconds to connect and ten for each read, so a dead server turns into a
                    // null answer instead of a hang.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    // Reads until read returns -1 at end of stream, copying only the n bytes each
                    // call filled.
                    for (int n; (n = in.read(b)) > 0; ) {
                        buffer.write(b, 0, n);
                    }
                    in.close();
                    conn.disconnect();
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    result = new JSONObject(buffer.toString("UTF-8"));
                } catch (Exception e) {
                    Log.e("HttpUtl", path + ", request error: " + e);
                }
                final JSONObject answerJson = result;
                // A fresh Handler on the main looper is made for each call; the callback runs
                // there only after the worker has finished with the connection.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            answer.onAnswer(answerJson);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Arguments alternate key then value, so json("token", t, "mac", m) gives {"token":t,"mac":m};
     * each key must be a String and the count must be even.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * msgType 1: registered; otherwise msgInfo says why ("用户已存在" when the user exists).
     */
    public void registerUserInfo(String user, String pwd, final RegisterListener listener) {
        // retMsg is always null here; -1 with "network error" marks a failed request, otherwise
        // the reply's code and msg are passed on.
        post("register", json("user", user, "pwd", pwd), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                if (answer == null) {
                    listener.onRegisterUser(null, -1, "network error");
                } else {
                    listener.onRegisterUser(null, answer.optInt("code"), answer.optString("msg"));
                }
            }
        });
    }

    /**
     * msgType 2: failed, msgInfo says why ("用户不存在" when the user is unknown). Otherwise
     * msgInfo is the token, also handed to handler as what 3 with userName and strToken.
     */
    public void loginUserInfo(final String user, String pwd, final LoginListener listener, final Handler handler) {
        // A failed request is reported as msgType 2, the same as a refused login.
        post("login", json("user", user, "pwd", pwd), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                if (answer == null) {
                    listener.onLoginUser(null, 2, "network error");
                } else if (answer.optInt("code") == 2) {
                    listener.onLoginUser(null, 2, answer.optString("msg"));
                } else {
                    // Any code other than 2 counts as success. The handler message is queued
                    // before the listener is called, so the token message is already pending when
                    // the listener runs.
                    Bundle bundle = new Bundle();
                    bundle.putString("userName", user);
                    bundle.putString("strToken", answer.optString("token"));
                    handler.sendMessage(handler.obtainMessage(3, bundle));
                    listener.onLoginUser(null, answer.optInt("code"), answer.optString("token"));
                }
            }
        });
    }

    /**
     * On failure the listener gets an empty list and -2. Otherwise it gets one GDevice per entry
     * of the reply's devices array (mac, pwd, status) and the reply's code; a reply without that
     * array gives an empty list with its code.
     */
    public void getBindDeviceList(String token, final GetBindDeviceListListener listener) {
        post("bindlist", json("token", token), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                List<GDevice> devices = new ArrayList<GDevice>();
                if (answer == null) {
                    listener.onGetBindDeviceList(devices, -2);
                    return;
                }
                JSONArray array = answer.optJSONArray("devices");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    GDevice device = new GDevice();
                    device.setMacAdress(o.optString("mac"));
                    device.setDevicePswd(o.optString("pwd"));
                    device.setDeviceStatus(o.optInt("status"));
                    devices.add(device);
                }
                listener.onGetBindDeviceList(devices, answer.optInt("code"));
            }
        });
    }

    public void unBindDevice(final String mac, String token, final UnBindDeviceListener listener) {
        post("unbind", json("token", token, "mac", mac), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                // A failed request is reported as result 0, with the MAC captured from the call.
                listener.onUnBindDevice(mac, answer == null ? 0 : answer.optInt("code"));
            }
        });
    }

    /**
     * reason -2: the request failed. Otherwise each device carries its status: 0 illegal,
     * 1 online, 2 offline, 3 not activated, 4 not subscribed, 5 wrong password.
     */
    public void doQueryDeviceState(Context context, final List<GDevice> devices, String token,
                                   final QueryDeviceStateListener listener) {
        // The request lists each device's mac and pwd in the caller's order; the states in the
        // reply are matched back by position.
        JSONArray array = new JSONArray();
        for (GDevice device : devices) {
            array.put(json("mac", device.getMacAdress(), "pwd", device.getDevicePswd()));
        }
        post("query", json("token", token, "devices", array), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                // A failed request and any code other than 1 are both reported as -2, with the
                // devices left untouched.
                if (answer == null || answer.optInt("code") != 1) {
                    listener.onQueryDeviceState(devices, -2);
                    return;
                }
                JSONArray states = answer.optJSONArray("devices");
                // Statuses are written into the caller's own GDevice objects, and pairing stops at
                // the shorter list, so with three devices and two states the third keeps its old
                // status.
                for (int i = 0; i < devices.size() && i < states.length(); i++) {
                    devices.get(i).setDeviceStatus(states.optJSONObject(i).optInt("status"));
                }
                listener.onQueryDeviceState(devices, 1);
            }
        });
    }

    /**
     * resultCode 1: subscribed. Otherwise reason -1: the request failed, 119: unknown board.
     */
    public void setSubDevice(final String mac, String token, final SubDeviceListener listener) {
        post("subscribe", json("token", token, "mac", mac), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                // A failed request gives resultCode 0 and reason -1; otherwise both come from the
                // reply.
                if (answer == null) {
                    listener.onSubDevice(mac, 0, -1);
                } else {
                    listener.onSubDevice(mac, answer.optInt("code"), answer.optInt("reason"));
                }
            }
        });
    }

    public void deviceRelationBind(final String mac, String phoneMac, boolean isBind,
                                   final DeviceRelationBindListener listener) {
        // isBind is sent as a JSON boolean; a failed request is reported as result 0.
        post("relation", json("mac", mac, "phone", phoneMac, "bind", isBind), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                listener.onDeviceRelationBind(mac, answer == null ? 0 : answer.optInt("code"));
            }
        });
    }

    public void updateDevicePwd(final String mac, String oldPwd, String newPwd, String token,
                                final UpdatePwdDeviceListener listener) {
        post("updatepwd", json("token", token, "mac", mac, "old", oldPwd, "new", newPwd), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws RemoteException {
                listener.onUpdatePwdDevice(mac, answer == null ? 0 : answer.optInt("code"));
            }
        });
    }

    /**
     * Hands the message to handler as what 2: {result:{msgid,title,desc}, mymsg}.
     */
    public void getMessageInfo(String msgId, String token, final Handler handler) {
        // Unlike the other calls, a failed request sends nothing, so the handler hears only of
        // replies that parsed.
        post("message", json("token", token, "msgid", msgId), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (answer != null) {
                    // The whole reply JSONObject is the message's obj.
                    handler.sendMessage(handler.obtainMessage(2, answer));
                }
            }
        });
    }
}
