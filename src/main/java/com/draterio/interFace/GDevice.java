/*
 * Holds one board's MAC, password, status and network type, and can cross a binder as a Parcelable
 * or be serialized. The Parcel constructor reads the four fields in exactly the order
 * writeToParcel writes them, so a new field means changing both in step.
 */
package com.draterio.interFace;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A board as the service and the cloud know it: its MAC (the board's ID), password and state.
 */
public class GDevice implements Parcelable, Serializable {
    private String macAdress;
    private String devicePswd;
    /**
     * Filled from the cloud's status field by getBindDeviceList and doQueryDeviceState; 0 until
     * set.
     */
    private int deviceStatus;
    /**
     * Set and parcelled, but this class has no getter for it.
     */
    private int netType;

    public GDevice() {
    }

    protected GDevice(Parcel in) {
        macAdress = in.readString();
        devicePswd = in.readString();
        deviceStatus = in.readInt();
        netType = in.readInt();
    }

    /**
     * Used by createTypedArrayList in the listener stubs to rebuild device lists from a Parcel.
     */
    public static final Creator<GDevice> CREATOR = new Creator<GDevice>() {
        @Override
        public GDevice createFromParcel(Parcel in) {
            return new GDevice(in);
        }

        @Override
        public GDevice[] newArray(int size) {
            return new GDevice[size];
        }
    };

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public String getDevicePswd() {
        return devicePswd;
    }

    public void setDevicePswd(String devicePswd) {
        this.devicePswd = devicePswd;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macAdress);
        dest.writeString(devicePswd);
        // Ints follow the two strings; the constructor reads them in the same order.
        dest.writeInt(deviceStatus);
        dest.writeInt(netType);
    }
}
