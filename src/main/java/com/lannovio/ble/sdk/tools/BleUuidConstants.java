/*
 * Holds the GATT UUIDs that GattUuids groups into service, write and read sets; each is a 16-bit
 * value placed into the Bluetooth base UUID.
 */
package com.lannovio.ble.sdk.tools;

import java.util.UUID;

/**
 * 声明UUID等常量
 */
public class BleUuidConstants {
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications or indications on.
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID fee7ServiceUuid = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");
    public static final UUID fec7Uuid = UUID.fromString("0000FEC7-0000-1000-8000-00805f9b34fb");
    public static final UUID fec8Uuid = UUID.fromString("0000FEC8-0000-1000-8000-00805f9b34fb");

    public static final UUID ff12Uuid = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
    public static final UUID ff01Uuid = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
    public static final UUID ff02Uuid = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

    public static final UUID ff15Uuid = UUID.fromString("0000FF15-0000-1000-8000-00805f9b34fb");
    public static final UUID fec5Uuid = UUID.fromString("0000FEC5-0000-1000-8000-00805f9b34fb");
    public static final UUID fec6Uuid = UUID.fromString("0000FEC6-0000-1000-8000-00805f9b34fb");

    public static final UUID ff16Uuid = UUID.fromString("0000FF16-0000-1000-8000-00805f9b34fb");
    /**
     * These two equal fec5Uuid and fec6Uuid, so in GattUuids the FF15 and FF16 sets differ only in
     * their service UUID.
     */
    public static final UUID fec5AltUuid  = UUID.fromString("0000FEC5-0000-1000-8000-00805f9b34fb");
    public static final UUID fec6AltUuid  = UUID.fromString("0000FEC6-0000-1000-8000-00805f9b34fb");

}
