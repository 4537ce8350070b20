/*
 * Decodes a fixed 25-byte handshake reply into seven string fields. The bytes are turned into one
 * hex string and sliced at fixed offsets. Only the device number is decoded into text; the other
 * fields stay as hex. The class has no Parcel or Serializable support, and getters return null
 * until parseData or a setter has run.
 */
package com.lannovio.ble.sdk.entity;

import androidx.annotation.NonNull;

import com.lannovio.ble.sdk.utils.Utils;

public class HandSharkeInfo {
    //设备类型
    private String deviceType;

    //设备号
    private String deviceNo;

    //ESAM版本号
    private String esamVersion;

    //OBU版本号
    private String obuVersion;

    //电池参数
    private String battery;

    //卡是否有效
    private String cardValid;

    //obu激活
    private String obuActived;

    @NonNull
    @Override
    public String toString() {
        return "HandSharkeInfo{" +
                "deviceType='" + deviceType + '\'' +
                ", deviceNo='" + deviceNo + '\'' +
                ", esamVersion='" + esamVersion + '\'' +
                ", obuVersion='" + obuVersion + '\'' +
                ", battery='" + battery + '\'' +
                ", cardValid='" + cardValid + '\'' +
                ", obuActived='" + obuActived + '\'' +
                '}';
    }

    /**
     * The data must hold at least 25 bytes. A shorter array makes a substring call throw
     * StringIndexOutOfBoundsException, and a null array throws NullPointerException. Bytes past
     * the 25th are ignored.
     */
    public void parseData(byte[] data){
        String hexData = Utils.binToHex(data,0,data.length);
        deviceType = hexData.substring(0,2);
        // Bytes 1 to 16 (characters 2-33) are decoded to text by Utils.hexToStr and are not
        // trimmed.
        deviceNo = Utils.hexToStr(hexData.substring(2,34));
        esamVersion = hexData.substring(34,38);
        // After the device number come the ESAM version (2 bytes) and the OBU version (3 bytes).
        // Then come the battery, card-valid and activation flags, one byte each.
        obuVersion = hexData.substring(38,44);
        battery = hexData.substring(44,46);
        cardValid = hexData.substring(46,48);
        obuActived = hexData.substring(48, 50);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getEsamVersion() {
        return esamVersion;
    }

    public void setEsamVersion(String esamVersion) {
        this.esamVersion = esamVersion;
    }

    public String getObuVersion() {
        return obuVersion;
    }

    public void setObuVersion(String obuVersion) {
        this.obuVersion = obuVersion;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getCardValid() {
        return cardValid;
    }

    public void setCardValid(String cardValid) {
        this.cardValid = cardValid;
    }

    public String getObuActived() {
        return obuActived;
    }

    public void setObuActived(String obuActived) {
        this.obuActived = obuActived;
    }
}
