/*
 * Parses a card owner record from a hex string into five text fields, and is Serializable. Fields
 * start as "" and keep that value until parseFromString succeeds or a setter runs. Getters also
 * map a null set through a setter back to "".
 */
package com.lannovio.ble.sdk.entity;

import com.lannovio.ble.sdk.utils.Utils;

import java.io.Serializable;

public class CardOwner implements Serializable {
    //车主ID
    private String ownerId = "";
    //车主员工号
    private String staffId = "";
    //车主姓名
    private String ownerName = "";
    //驾驶证号
    private String ownerLicenseNumber = "";
    //驾驶证类型
    private String ownerLicenseType = "";


    @Override
    public String toString() {
        return "CardOwner{" +
                "ownerId='" + ownerId + '\'' +
                ", staffId='" + staffId + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", ownerLicenseNumber='" + ownerLicenseNumber + '\'' +
                ", ownerLicenseType='" + ownerLicenseType + '\'' +
                '}';
    }

    /**
     * Returns false for null or for input shorter than 110 characters, leaving every field
     * unchanged. Longer input is accepted, and characters past 110 are ignored.
     */
    public boolean parseFromString(String ownerInfo) {
        if (ownerInfo == null) {
            return false;
        }

        if (ownerInfo.length() < 110) {
            return false;
        }

        // The name is 20 bytes at characters 4-43 and the licence number is 32 bytes at 44-107;
        // Utils.hexToStr decodes both to text without trimming. Owner ID, staff ID and licence
        // type stay as two-character hex.
        ownerName = Utils.hexToStr(ownerInfo.substring(4,44));
        ownerLicenseNumber = Utils.hexToStr(ownerInfo.substring(44,108));
        ownerId = ownerInfo.substring(0,2);
        staffId = ownerInfo.substring(2,4);
        ownerLicenseType = ownerInfo.substring(108,110);

        return true;
    }



    public String getOwnerId() {
        return ownerId == null ? "" : ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getStaffId() {
        return staffId == null ? "" : staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getOwnerName() {
        return ownerName == null? "" :ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerLicenseNumber() {
        return ownerLicenseNumber == null ? "" : ownerLicenseNumber;
    }

    public void setOwnerLicenseNumber(String ownerLicenseNumber) {
        this.ownerLicenseNumber = ownerLicenseNumber;
    }

    public String getOwnerLicenseType() {
        return ownerLicenseType == null ? "" : ownerLicenseType;
    }

    public void setOwnerLicenseType(String ownerLicenseType) {
        this.ownerLicenseType = ownerLicenseType;
    }
}
