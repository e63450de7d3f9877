/*
 * Holds one stored board: its identifiers, name and password, the GDevice used to reach it, and
 * its current reachability state. Because it is Serializable, screens receive it as an Intent
 * extra.
 */
package com.valnotix.hlk_sw16.dao;

import com.draterio.interFace.GDevice;

import java.io.Serializable;

/**
 * A board the app keeps in DeviceInfo, with the way it is reached now.
 */
public class DeviceInfoCache implements Serializable {
    /**
     * Reachability values for state; 3 equals 1 plus 2 and stands for a board reachable both ways.
     */
    public static final int NOT_CONNECTING = 0;
    public static final int LAN_ONLINE = 1;
    public static final int WAN_ONLINE = 2;
    public static final int LAN_AND_WAN_ONLINE = 3;

    private String id;
    private String uid;
    private String name;
    private String pwd;
    /**
     * Neither constructor sets this; it stays null until setGDevice. Because it is not transient,
     * it is serialized along with the other fields.
     */
    private GDevice gDevice;
    /**
     * Every new instance starts as not connecting until setState changes it.
     */
    private int state = NOT_CONNECTING;

    public DeviceInfoCache() {
    }

    public DeviceInfoCache(String id, String uid, String name, String pwd) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.pwd = pwd;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public GDevice getGDevice() {
        return gDevice;
    }

    public void setGDevice(GDevice gDevice) {
        this.gDevice = gDevice;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
