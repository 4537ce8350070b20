/*
 * Plain holder for Bluetooth device details with six string fields. It is filled only through
 * setters or rebuilt from a Parcel, and nothing here parses raw data. Getters return "" for a null
 * field, while toString prints it as null. Parcelable support lets instances be passed between
 * Android components.
 */
package com.lannovio.ble.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * description: 蓝牙设备信息
 */
public class DeviceInformation implements Parcelable {

    /**
     * 设备名称
     */
    private String devName;

    /**
     * 设备蓝牙地址
     */
    private String devAddress;

    /**
     * 版本ID
     */
    private String verId;

    /**
     * 版本信息
     */
    private String version;

    /**
     * 电池信息
     */
    private String battery;

    /**
     * 设备序列号
     */
    private String sn;

    public DeviceInformation() {
    }

    public String getDevName() {
        return devName == null ? "" : devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevAddress() {
        return devAddress == null ? "" : devAddress;
    }

    public void setDevAddress(String devAddress) {
        this.devAddress = devAddress;
    }

    public String getVerId() {
        return verId == null ? "" : verId;
    }

    public void setVerId(String verId) {
        this.verId = verId;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBattery() {
        return battery == null ? "" : battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getSn() {
        return sn == null ? "" : sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return "DeviceInformation{" +
                "devName='" + devName + '\'' +
                ", devAddress='" + devAddress + '\'' +
                ", verId='" + verId + '\'' +
                ", version='" + version + '\'' +
                ", battery='" + battery + '\'' +
                ", sn='" + sn + '\'' +
                '}';
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the six fields in declaration order. A null string is written as null by Parcel and
     * comes back as null, which the getters then show as "".
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(devName);
        dest.writeString(devAddress);
        dest.writeString(verId);
        dest.writeString(version);
        dest.writeString(battery);
        dest.writeString(sn);
    }

    /**
     * Must read in exactly the order writeToParcel writes. All six fields are strings, so a
     * mismatch would shift values into the wrong fields without raising any error.
     */
    public DeviceInformation(Parcel in) {
        this.devName = in.readString();
        this.devAddress = in.readString();
        this.verId = in.readString();
        this.version = in.readString();
        this.battery = in.readString();
        this.sn = in.readString();
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor and to allocate typed
     * arrays.
     */
    public static final Creator<DeviceInformation> CREATOR = new Creator<DeviceInformation>() {
        @Override
        public DeviceInformation createFromParcel(Parcel source) {
            return new DeviceInformation(source);
        }

        @Override
        public DeviceInformation[] newArray(int size) {
            return new DeviceInformation[size];
        }
    };
}
