package com.lannovio.ble.sdk.ble.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApduUtilsTest {

    private static String repeat(String hex, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(hex);
        }
        return sb.toString();
    }

    @Test
    public void authC9ApduTakesKeyCipherTsAndMac() {
        String cipher = repeat("11", 96);
        String ts = repeat("22", 16);
        String mac = "0102030405060708";
        // byte 1 = cipher length 16, key data length 112 at offset 19, key data from 20, MAC last
        String input = "0010" + repeat("AA", 16) + "00" + "70" + cipher + ts + mac;
        String apdu = ApduUtils.buildAuthC9Apdu(input);
        assertEquals("80D9DA017E0400" + cipher + "00000010" + ts + mac, apdu);
        assertEquals(262, apdu.length());

        assertNull(ApduUtils.buildAuthC9Apdu(null));
        assertNull(ApduUtils.buildAuthC9Apdu("0102"));
        // key data shorter than 112
        assertNull(ApduUtils.buildAuthC9Apdu("0010" + repeat("AA", 16) + "00" + "6F" + cipher + ts + mac));
        // cipher length with the sign bit set
        assertNull(ApduUtils.buildAuthC9Apdu("0090" + repeat("AA", 140)));
    }

    @Test
    public void writeDataApduPadsToSixteen() {
        String data = repeat("5A", 20);
        assertEquals("80d7020020" + data + "80" + repeat("00", 11), ApduUtils.buildWriteDataApdu("0014" + data + "FFFF"));
        assertEquals("80d7020010" + repeat("01", 16), ApduUtils.buildWriteDataApdu("0010" + repeat("01", 16)));

        assertNull(ApduUtils.buildWriteDataApdu("00"));
        // declared length past the end
        assertNull(ApduUtils.buildWriteDataApdu("0005AABB"));
        assertNull(ApduUtils.buildWriteDataApdu("0080" + repeat("00", 128)));
    }

    @Test
    public void cbCommandPacksCommandAndSlot() {
        assertArrayEquals(Utils.hexToBin("CB420102"), ApduUtils.buildCbCommand((byte) 2, (byte) 4, "0102"));
        assertArrayEquals(Utils.hexToBin("CB3F"), ApduUtils.buildCbCommand((byte) 0x1F, (byte) 0x13, ""));
    }

    @Test
    public void tlvRecordsBuildAndParse() {
        byte[] tlv = ApduUtils.buildTlvRecords(2, new String[]{"00A40000021001", "00B095002B"});
        assertEquals("8010" + "0107" + "00A40000021001" + "0205" + "00B095002B", Utils.binToHex(tlv, 0, tlv.length));
        assertNull(ApduUtils.buildTlvRecords(1, new String[]{repeat("00", 383)}));

        String[] fields = new String[2];
        assertTrue(ApduUtils.parseTlvRecords("810B" + "0103AABBCC" + "0204" + "11229000", 2, fields));
        assertArrayEquals(new String[]{"AABBCC", "11229000"}, fields);

        String longField = repeat("33", 200);
        String[] one = new String[1];
        assertTrue(ApduUtils.parseTlvRecords("8181CB" + "0181C8" + longField, 1, one));
        assertEquals(longField, one[0]);

        String big = repeat("44", 300);
        assertTrue(ApduUtils.parseTlvRecords("81820130" + "0182012C" + big, 1, one));
        assertEquals(big, one[0]);

        // a short buffer stops early and leaves later fields null
        assertTrue(ApduUtils.parseTlvRecords("81050102AABB", 2, fields));
        assertArrayEquals(new String[]{"AABB", null}, fields);

        assertFalse(ApduUtils.parseTlvRecords(Utils.binToHex(tlv, 0, tlv.length), 2, fields));
        assertFalse(ApduUtils.parseTlvRecords("810501", 1, one));
        assertFalse(ApduUtils.parseTlvRecords("81050105AABB", 1, one));
        assertFalse(ApduUtils.parseTlvRecords(null, 1, one));
        assertFalse(ApduUtils.parseTlvRecords("8105", 0, one));
    }

    @Test
    public void tlvLengthForms() {
        assertArrayEquals(new byte[]{(byte) 0x80}, ApduUtils.encodeTlvLength(128));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0xC8}, ApduUtils.encodeTlvLength(200));
        assertArrayEquals(new byte[]{(byte) 0x82, 0x01, 0x2C}, ApduUtils.encodeTlvLength(300));
        assertNull(ApduUtils.encodeTlvLength(385));
    }

    @Test
    public void protobufFramesGiveTheirDataOrAllNull() {
        byte[] frame = BleProbuf.SendDataRequest.newBuilder()
                .setData(ByteString.copyFrom(Utils.hexToBin("3301800000B0"))).build().toByteArray();
        List<byte[]> frames = new ArrayList<>(List.of(frame));
        ApduUtils.parseProtobufFrames(frames);
        assertArrayEquals(Utils.hexToBin("3301800000B0"), frames.get(0));

        // a frame cut short is no message: no entry is left half parsed
        frames = new ArrayList<>(List.of(frame, Arrays.copyOf(frame, 4)));
        ApduUtils.parseProtobufFrames(frames);
        assertEquals(Arrays.asList(null, null), frames);
    }

    @Test
    public void xorAndUtf8() {
        assertEquals((byte) 0x07, ApduUtils.xor(new byte[]{0x33, 0x01, 0x06, 0x00}, 1, 4));
        assertEquals(0, ApduUtils.xor(new byte[]{1, 2}, 2, 1));

        assertTrue(ApduUtils.isValidUtf8(ByteString.copyFromUtf8("粤B12345 ok \uD83D\uDE97")));
        assertTrue(ApduUtils.isValidUtf8(ByteString.EMPTY));
        assertFalse(ApduUtils.isValidUtf8(ByteString.copyFrom(Utils.hexToBin("C0AF"))));
        assertFalse(ApduUtils.isValidUtf8(ByteString.copyFrom(Utils.hexToBin("E282"))));
        assertFalse(ApduUtils.isValidUtf8(ByteString.copyFrom(Utils.hexToBin("EDA080"))));
        assertFalse(ApduUtils.isValidUtf8(ByteString.copyFrom(Utils.hexToBin("F4908080"))));
    }
}
