/*
 * Names the four GATT profiles a device may expose, each bundling a service UUID, the
 * characteristic used for writing, the one used for reading and a short label. toString and toUuid
 * convert between a constant and its label, and getUuids lists all four.
 */
package com.lannovio.ble.sdk.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 设备主服务和特征值UUID
 * Gatt Uuids
 **/
public enum GattUuids {
    /**
     * Gatt UUid
     */
    FEE7_UUID(BleUuidConstants.fee7ServiceUuid, BleUuidConstants.fec7Uuid, BleUuidConstants.fec8Uuid, "FEE7"),
    FF12_UUID(BleUuidConstants.ff12Uuid, BleUuidConstants.ff01Uuid, BleUuidConstants.ff02Uuid,"FF12"),
    FF15_UUID(BleUuidConstants.ff15Uuid, BleUuidConstants.fec5Uuid, BleUuidConstants.fec6Uuid, "FF15"),
    /**
     * FF16 uses the Alt constants, which equal FF15's characteristic UUIDs, so only the service
     * UUID tells the two apart.
     */
    FF16_UUID(BleUuidConstants.ff16Uuid, BleUuidConstants.fec5AltUuid, BleUuidConstants.fec6AltUuid, "FF16");

    private UUID serviceUuid;
    private UUID writeUuid;
    private UUID readUuid;

    private String uuidStr;

    GattUuids(UUID serviceUuid, UUID writeUuid, UUID readUuid, String uuidStr) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.readUuid = readUuid;
        this.uuidStr = uuidStr;
    }

    /**
     * Finds the label by comparing against each constant in turn; a null argument matches none and
     * raises IllegalStateException.
     */
    public static String toString(GattUuids uuid) {
        if (FEE7_UUID == uuid) {
            return FEE7_UUID.uuidStr;
        } else if (FF12_UUID == uuid) {
            return FF12_UUID.uuidStr;
        } else if (FF15_UUID == uuid) {
            return FF15_UUID.uuidStr;
        } else if (FF16_UUID == uuid) {
            return FF16_UUID.uuidStr;
        }
        throw new IllegalStateException("Unexpected value: " + uuid);
    }

    /**
     * Inverse of toString with an exact, case-sensitive match: "fee7" throws
     * IllegalStateException, and a null name throws NullPointerException from the string switch.
     */
    public static GattUuids toUuid(String name) {
        switch (name) {
            case "FEE7":
                return FEE7_UUID;
            case "FF12":
                return FF12_UUID;
            case "FF15":
                return FF15_UUID;
            case "FF16":
                return FF16_UUID;
            default:
                throw new IllegalStateException("Unexpected value: " + name);
        }
    }

    /**
     * Builds a new modifiable list in declaration order on each call, so callers may change it
     * without touching the enum.
     */
    public static List<GattUuids> getUuids(){
        List<GattUuids> list = new ArrayList<>();
        list.add(FEE7_UUID);
        list.add(FF12_UUID);
        list.add(FF15_UUID);
        list.add(FF16_UUID);
        return list;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getWriteUuid() {
        return writeUuid;
    }

    public UUID getReadUuid() {
        return readUuid;
    }

    public String getUuidStr() {
        return uuidStr;
    }

}
