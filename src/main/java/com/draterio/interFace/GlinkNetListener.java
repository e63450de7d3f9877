package com.draterio.interFace;

/**
 * What GlinkAgent reports to the app: the cloud channel opening and closing, the sign-in, and
 * the data boards send over the LAN or through the cloud.
 */
public interface GlinkNetListener {

    void onOpen();

    void onClose(int code, String reason);

    void onLogin(int code, String token);

    void onTextMessageByWan(String response, String DeviceMac);

    void onTextMessageByLan(String response, String DeviceMac);

    void onHexMessageByWan(byte[] bytes, String DeviceMac);

    void onHexMessageByLan(byte[] bytes, String DeviceMac);

    void onInitServer();
}
