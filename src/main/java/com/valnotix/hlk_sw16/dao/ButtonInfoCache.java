package com.valnotix.hlk_sw16.dao;

import java.io.Serializable;

/**
 * A relay's button: its number on the board (0 to 15), the name the user gave it and its board.
 */
public class ButtonInfoCache implements Serializable {
    private int id;
    private String name;
    private String deviceID;

    public ButtonInfoCache(int id, String name, String deviceID) {
        this.id = id;
        this.name = name;
        this.deviceID = deviceID;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
