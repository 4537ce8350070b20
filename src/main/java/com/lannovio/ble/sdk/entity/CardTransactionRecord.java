/*
 * Decodes one transaction record of at least 23 bytes, given as hex, into string fields. The
 * overdraft limit and the amount are converted to decimal text; the rest stay as raw hex slices.
 * The class is Serializable, and every field defaults to "".
 */
package com.lannovio.ble.sdk.entity;

import com.lannovio.ble.sdk.utils.Utils;

import java.io.Serializable;

public class CardTransactionRecord implements Serializable {
    /**
     * Serial field, the first 2 bytes kept as 4 hex characters. The end of parseFromString
     * compares it with "FFFF".
     */
    private String onlineSn = "";
    private String overdrawLimit = "";
    private String transAmount = "";
    private String transType = "";
    private String terminalNo = "";
    private String transDate = "";
    private String transTime = "";

    @Override
    public String toString() {
        return "CardTransactionRecord{" +
                "onlineSn='" + onlineSn + '\'' +
                ", overdrawLimit='" + overdrawLimit + '\'' +
                ", transAmount='" + transAmount + '\'' +
                ", transType='" + transType + '\'' +
                ", terminalNo='" + terminalNo + '\'' +
                ", transDate='" + transDate + '\'' +
                ", transTime='" + transTime + '\'' +
                '}';
    }

    public boolean parseFromString(String string) {
        if (string == null) {
            return false;
        }

        // Null input, or input shorter than 46 characters, returns false with no field changed.
        // Characters past 46 are ignored.
        if (string.length() < 23 * 2) {
            return false;
        }

        onlineSn = string.substring(0, 4);
        // 透支额度为3字节，高位补一个零字节后按4字节整数解析
        byte[] overDrawBuf = Utils.hexToBin("00" + string.substring(4, 10));

        overdrawLimit = "" + Utils.bigBytesToInt(overDrawBuf);

        // The amount is the 4 bytes at characters 10-17. They are passed whole to
        // Utils.bigBytesToInt and stored as a decimal string.
        byte[] transAmountBuf = Utils.hexToBin(string.substring(10, 18));

        transAmount = "" + Utils.bigBytesToInt(transAmountBuf);

        transType = string.substring(18, 20);

        // The terminal number is 6 bytes, the date 4 bytes and the time 3 bytes, all kept as hex
        // text.
        terminalNo = string.substring(20, 32);

        transDate = string.substring(32, 40);



        transTime = string.substring(40, 46);

        // This check runs after every field has been assigned. A false result here therefore still
        // leaves the parsed values on the object, unlike the earlier length failures.
        if ("FFFF".equals(onlineSn)) {
            return false;
        }

        return true;
    }

    public String getOnlineSn() {
        return onlineSn == null ? "" : onlineSn;
    }

    public void setOnlineSn(String onlineSn) {
        this.onlineSn = onlineSn;
    }

    public String getOverdrawLimit() {
        return overdrawLimit == null ? "" : overdrawLimit;
    }

    public void setOverdrawLimit(String overdrawLimit) {
        this.overdrawLimit = overdrawLimit;
    }

    public String getTransAmount() {
        return transAmount == null ? "" : transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getTransType() {
        return transType == null ? "" : transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTerminalNo() {
        return terminalNo == null ? "" : terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getTransDate() {
        return transDate == null ? "" : transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime == null ? "" : transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }
}
