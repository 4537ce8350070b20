/*
 * Holds the fields of a card record and carries them between Android components as a Parcelable.
 * The fields are filled either by slicing a hex string in parseFromString or through the setters.
 * Parser offsets count hex characters, two per byte, so the 43-to-50 byte bounds appear as
 * 86-to-100 characters. The balance is never read from the hex string and must be set separately.
 * Each String getter turns null into an empty string, while toString prints unset fields as null.
 */
package com.lannovio.ble.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannovio.ble.sdk.utils.Utils;

/**
 * description: 卡片信息
 */
public class CardInformation implements Parcelable {

    /**
     * 发行商
     */
    private String provider;

    /**
     * 卡类型
     */
    private String cardType;

    /**
     * 卡版本
     */
    private String cardVersion;

    /**
     * 卡ID
     */
    private String cardId;

    /**
     * 发行日期
     */
    private String signedDate;

    /**
     * 有效期
     */
    private String expiredDate;

    /**
     * 车牌号
     */
    private String vehicleNumber;

    /**
     * 用户类型
     */
    private String userType;

    /**
     * 车牌颜色
     */
    private String plateColor;

    /**
     * 车型
     */
    private String vehicleModel;

    /**
     * CPU卡余额
     */
    private int balance;

    /**
     * 以string的方式来解析卡片信息
     *
     * @param string 卡信息
     */
    public void parseFromString(String string) {
        // Null input, or input shorter than 86 or longer than 100 characters, returns without
        // touching any field. Earlier values stay, and the caller gets no sign that parsing was
        // skipped.
        if (string == null || string.length() < 2 * 43 || string.length() > 2 * 50) {
            return;
        }
        // Every slice has a fixed position. The provider is bytes 0 to 7, the card ID is the 10
        // bytes at characters 20 to 39, and each date is 4 bytes kept as hex text.
        provider = string.substring(0, 16);
        cardType = string.substring(16, 18);
        cardVersion = string.substring(18, 20);
        cardId = string.substring(20, 40);
        signedDate = string.substring(40, 48);
        expiredDate = string.substring(48, 56);
        // The 12-byte plate field at characters 56 to 79 is decoded from hex by Utils.hexToStr.
        // The result is then trimmed of leading and trailing whitespace.
        vehicleNumber = Utils.hexToStr(string.substring(56, 80)).trim();
        userType = string.substring(80, 82);
        // The tail layout depends on the first digit of cardVersion. With version "40", plate
        // colour comes from characters 82-83 and model from 84-85. With version "16", characters
        // 82-83 are skipped, plate colour comes from 84-85 and model is set to "00". Both branches
        // read no further than character 86, which the 86-character minimum guarantees.
        if (cardVersion.startsWith("4")) {
            plateColor = string.substring(82, 84);
            vehicleModel = string.substring(84, 86);
        } else {
            plateColor = string.substring(84, 86);
            vehicleModel = "00";
        }
    }

    public String getProvider() {
        return provider == null ? "" : provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getCardType() {
        return cardType == null ? "" : cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardVersion() {
        return cardVersion == null ? "" : cardVersion;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public String getCardId() {
        return cardId == null ? "" : cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getSignedDate() {
        return signedDate == null ? "" : signedDate;
    }

    public void setSignedDate(String signedDate) {
        this.signedDate = signedDate;
    }

    public String getExpiredDate() {
        return expiredDate == null ? "" : expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getVehicleNumber() {
        return vehicleNumber == null ? "" : vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getUserType() {
        return userType == null ? "" : userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPlateColor() {
        return plateColor == null ? "" : plateColor;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public String getVehicleModel() {
        return vehicleModel == null ? "" : vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    /**
     * On a new instance this stays 0 after parseFromString, because only setBalance or a Parcel
     * sets it.
     */
    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /**
     * Built from the raw fields, so a field that was never set shows as null here even though its
     * getter returns "".
     */
    @Override
    public String toString() {
        return "CardInformation{" +
                "cardId='" + cardId + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardVersion='" + cardVersion + '\'' +
                ", provider='" + provider + '\'' +
                ", signedDate='" + signedDate + '\'' +
                ", expiredDate='" + expiredDate + '\'' +
                ", vehicleNumber='" + vehicleNumber + '\'' +
                ", userType='" + userType + '\'' +
                ", plateColor='" + plateColor + '\'' +
                ", vehicleModel='" + vehicleModel + '\'' +
                ", balance='" + balance + '\'' +
                '}';
    }

    public CardInformation() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ten strings and then the int balance. The Parcel constructor reads them back in the
     * same order, so adding or moving a field means changing both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeString(cardType);
        dest.writeString(cardVersion);
        dest.writeString(provider);
        dest.writeString(signedDate);
        dest.writeString(expiredDate);
        dest.writeString(vehicleNumber);
        dest.writeString(userType);
        dest.writeString(plateColor);
        dest.writeString(vehicleModel);
        dest.writeInt(balance);
    }

    public CardInformation(Parcel in) {
        this.cardId = in.readString();
        this.cardType = in.readString();
        this.cardVersion = in.readString();
        this.provider = in.readString();
        this.signedDate = in.readString();
        this.expiredDate = in.readString();
        this.vehicleNumber = in.readString();
        this.userType = in.readString();
        this.plateColor = in.readString();
        this.vehicleModel = in.readString();
        this.balance = in.readInt();
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor and to allocate typed
     * arrays.
     */
    public static final Creator<CardInformation> CREATOR = new Creator<CardInformation>() {
        @Override
        public CardInformation createFromParcel(Parcel source) {
            return new CardInformation(source);
        }

        @Override
        public CardInformation[] newArray(int size) {
            return new CardInformation[size];
        }
    };
}
