/*
 * Parses a system-information record, given as hex, into string fields and adds a readable detach
 * status. The full input is kept in systemInfo and is also converted to bytes. The provider is
 * built from those bytes and the detach status from a single byte, while the other fields are hex
 * slices. Unlike the card and device entities, getters here return null for unset fields.
 * writeToParcel and the Parcel constructor must keep the same nine-field order.
 */
package com.lannovio.ble.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannovio.ble.sdk.utils.Utils;

/**
 * description: 系统信息
 */
public class SystemInformation implements Parcelable {

    /**
     * 发行商
     */
    private String provider;

    /**
     * 类型
     */
    private String type;

    /**
     * 版本
     */
    private String version;

    /**
     * 序列号
     */
    private String serialNumber;

    /**
     * 签发日期
     */
    private String signedDate;

    /**
     * 有效日期
     */
    private String expiredDate;

    /**
     * 拆卸认证
     */
    private String tearFlag;

    /**
     * 拆卸状态描述
     */
    private String tearFlagStr;

    /**
     * 系统信息
     */
    private String systemInfo;

    public SystemInformation() {
    }

    @Override
    public String toString() {
        return "SystemInformation{" +
                "provider='" + provider + '\'' +
                ", type='" + type + '\'' +
                ", version='" + version + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", signedDate='" + signedDate + '\'' +
                ", expiredDate='" + expiredDate + '\'' +
                ", tearFlag='" + tearFlag + '\'' +
                ", tearFlagStr='" + tearFlagStr + '\'' +
                ", systemInfo='" + systemInfo + '\'' +
                '}';
    }

    /**
     * 以string的方式来解析系统信息
     *
     * @param string 系统信息
     */
    public void parseFromString(String string) {
        // Null input, or input shorter than 54 characters (27 bytes), returns with nothing
        // changed. Longer input is accepted, and the extra data stays in systemInfo.
        if (string == null || string.length() < 2 * 27) {
            return;
        }
        this.systemInfo = string;
        // At two characters per byte, the length check above leaves bytes 0 to 26 for the provider
        // and the detach byte read below.
        byte[] systemData = Utils.hexToBin(string);
        // The provider is the first 8 bytes passed to Utils.byteToString, not a hex slice as in
        // CardInformation.
        provider = Utils.byteToString(systemData, 0, 8);
        type = string.substring(16, 18);
        version = string.substring(18, 20);
        // The serial number is 8 bytes at characters 20-35. The two dates that follow are 4 bytes
        // each, kept as hex text.
        serialNumber = string.substring(20, 36);
        signedDate = string.substring(36, 44);
        expiredDate = string.substring(44, 52);

        // 拆卸标志为 00 表示已拆卸
        tearFlag = string.substring(52, 54);
        // systemData[26] is the same byte as tearFlag at characters 52-53. So tearFlag "00" gives
        // "已拆卸", and any other value gives "未拆卸".
        if (systemData[26] == 0x00) {
            tearFlagStr = "已拆卸";
        } else {
            tearFlagStr = "未拆卸";
        }

    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSignedDate() {
        return signedDate;
    }

    public void setSignedDate(String signedDate) {
        this.signedDate = signedDate;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getTearFlag() {
        return tearFlag;
    }

    public void setTearFlag(String tearFlag) {
        this.tearFlag = tearFlag;
    }

    public String getTearFlagStr() {
        return tearFlagStr;
    }

    public void setTearFlagStr(String tearFlagStr) {
        this.tearFlagStr = tearFlagStr;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(String systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the nine strings, including the derived tearFlagStr and the full systemInfo, in the
     * order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeString(type);
        dest.writeString(version);
        dest.writeString(serialNumber);
        dest.writeString(signedDate);
        dest.writeString(expiredDate);
        dest.writeString(tearFlag);
        dest.writeString(tearFlagStr);
        dest.writeString(systemInfo);
    }

    /**
     * Restores the fields as written without running parseFromString again. tearFlagStr therefore
     * comes from the Parcel instead of being recomputed from tearFlag.
     */
    public SystemInformation(Parcel in) {
        this.provider = in.readString();
        this.type = in.readString();
        this.version = in.readString();
        this.serialNumber = in.readString();
        this.signedDate = in.readString();
        this.expiredDate = in.readString();
        this.tearFlag = in.readString();
        this.tearFlagStr = in.readString();
        this.systemInfo = in.readString();
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor and to allocate typed
     * arrays.
     */
    public static final Creator<SystemInformation> CREATOR = new Creator<SystemInformation>() {
        @Override
        public SystemInformation createFromParcel(Parcel source) {
            return new SystemInformation(source);
        }

        @Override
        public SystemInformation[] newArray(int size) {
            return new SystemInformation[size];
        }
    };
}
