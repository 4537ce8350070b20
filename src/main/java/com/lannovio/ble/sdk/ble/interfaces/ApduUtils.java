package com.lannovio.ble.sdk.ble.interfaces;

import android.os.Handler;

import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.ble.protocol.auth.CardApiImpl;
import com.lannovio.ble.sdk.ble.protocol.pre.PreProtocolImpl;
import com.lannovio.ble.sdk.ble.recv.WxProtocolReceiver;
import com.lannovio.ble.sdk.callback.ProtocolChangeCallback;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.FrameConfig;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import com.google.protobuf.ByteString;

import java.util.Collections;
import java.util.List;

/**
 * ApduUtils
 *
 * A utility class for converting interface data into a adpu and vice versa
 */
public class ApduUtils {

    /**
     * One static slot: each setProtocolCallback replaces the previous callback.
     */
    public static ProtocolChangeCallback protocolCallback;

    /**
     * Choose which protocol to use.
     */
    public static CardApi createProtocol() {
        // Stays null for any protocol value without a case here.
        CardApi protocol = null;
        switch (ConfigFile.mProtocol) {
            case PROTOCOL_33_GD:
                protocol = new CardApiImpl();
                break;
            case PROTOCOL_33_PRE:
                protocol = new PreProtocolImpl();
                break;
        }
        if (protocolCallback != null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The 100 ms delay lets the caller store the returned protocol before
            // the callback runs.
            new Handler().postDelayed(() ->
                    protocolCallback.onProtocolChanged(), 100);
        }
        return protocol;
    }

    public static void setProtocolCallback(ProtocolChangeCallback callback) {
        protocolCallback = callback;
    }

    /**
     * Strip the frame header messages and keep only the payload section.
     */
    public static void stripFrameHeaders(List<byte[]> frames) {
        // Drops the 8-byte header from each frame in place. A frame shorter than 8 bytes throws,
        // and the list must support set.
        for (int i = 0; i < frames.size(); i++) {
            byte[] p = new byte[frames.get(i).length - 8];
            System.arraycopy(frames.get(i), 8, p, 0, frames.get(i).length - 8);
            frames.set(i, p);
        }
    }

    /**
     * Append frame header message to each frame of data.
     */
    public static void fillFrameHeader(byte[] frame) {
        // Overwrites the first 8 bytes of frame, so the payload must start at offset 8. The length
        // field is the whole frame length: a 20-byte frame gets 00 14 in bytes 2 and 3. All three
        // fields are 16-bit big-endian, and higher bits are dropped.
        FrameConfig frameConfig = WxProtocolReceiver.sharedState;
        int v;
        frameConfig.nTotalBytes = v = frame.length;
        frame[0] = -2;
        frame[1] = 1;

        frame[2] = (byte) ((v >> 8) & 0xff);
        frame[3] = (byte) ((v) & 0xff);

        v = frameConfig.nCmdId;
        frame[4] = (byte) ((v >> 8) & 0xff);
        frame[5] = (byte) ((v) & 0xff);

        v = frameConfig.nStartPos;
        frame[6] = (byte) ((v >> 8) & 0xff);
        frame[7] = (byte) ((v) & 0xff);
    }

    /**
     * Strip out the payload part of the protobuf structure.
     */
    public static void parseProtobufFrames(List<byte[]> frames) {
        try {
            FrameConfig frameConfig = WxProtocolReceiver.sharedState;
            // Resets the shared header fields before parsing. A parse error is printed and every
            // entry is set to null, the failure that the callers check for.
            frameConfig.nCmdId = 30001;
            frameConfig.nStartPos = 0;
            for (int i = 0; i < frames.size(); i++) {
                ByteString data = BleProbuf.SendDataRequest.parseFrom(frames.get(i)).getData();
                byte[] p = data.toByteArray();
                // Copied so that the list holds its own array, not the parsed message's.
                byte[] p1 = new byte[p.length];
                System.arraycopy(p, 0, p1, 0, p.length);
                frames.set(i, p1);
            }
        }catch (Exception e){
            e.printStackTrace();
            Collections.fill(frames, null);
        }

    }

    /**
     * Constructing 0xC9 APDUs for authentication
     *
     * @return full APDU, or null if the auth data is malformed
     */
    public static String buildAuthC9Apdu( String recentAuthC9) {
        // The MAC is always the last 8 bytes of the input.
        byte[] authData = Utils.hexToBin(recentAuthC9);
        if (authData == null || authData.length < 8) {
            return null;
        }
        byte[] mac = new byte[8];
        int macOffset = authData.length - 8;
        System.arraycopy(authData, macOffset, mac, 0, 8);
        Logger.log("getRecentAuthC9Mac", "mac:" + Utils.binToHex(mac, 0, 8));
        // 密钥密文,ts,plain
        byte[] keyData;
        if (authData.length < 2) {
            return null;
        }
        // Byte 1 is the cipher length L. As a signed byte, 0x80 and above read negative and are
        // rejected. The key data length sits at offset L+3 and key data starts at L+4; with L = 16
        // those are offsets 19 and 20.
        int keyDataCipherLen = authData[1];
        if (keyDataCipherLen < 0 || keyDataCipherLen + 3 >= authData.length) {
            return null;
        }
        // Also signed, so accepted lengths are 112 to 127. Only the first 112 bytes are used: 96
        // cipher bytes, then 16 ts bytes.
        int keyDataLen = authData[keyDataCipherLen+3];
        if (keyDataLen < 112 || keyDataLen > authData.length - (keyDataCipherLen + 4)) {
            return null;
        }
        keyData = new byte[keyDataLen];
        System.arraycopy(authData,keyDataCipherLen+4,keyData,0,keyData.length);
        Logger.log("getRecentAuthC9KeyData", "keyData:" + Utils.binToHex(keyData, 0, keyData.length));
        String keyDataCipher = Utils.binToHex(keyData, 0, 96);
        String ts = Utils.binToHex(keyData, 96, 16);
        String keyPlain = Utils.binToHex(mac, 0, 8);
        // The result is always 7 + 96 + 4 + 16 + 8 = 131 bytes, or 262 hex characters.
        return "80D9DA017E0400" + keyDataCipher + "00000010" + ts + keyPlain;
    }

    /**
     * Constructing a M1 write data APDUs
     *
     * @return full APDU, or null if the auth data is malformed
     *
     */
    public static String buildWriteDataApdu(String authm) {
        byte[] miwenData;
        byte[] p = Utils.hexToBin(authm);
        if (p == null || p.length < 2) {
            return null;
        }
        // Byte 1 is the data length N, and data starts at offset 2. N is signed, so only 0 to 127
        // pass.
        byte dataLen = p[1];
        if (dataLen < 0 || dataLen > p.length - 2) {
            return null;
        }
        miwenData = new byte[dataLen];
        System.arraycopy(p,2,miwenData,0,dataLen);
        // Lengths that are already a multiple of 16, including 0, get no padding. N = 20 gives rem
        // 4, 12 pad bytes and 32 bytes in all.
        int rem = dataLen % 16;
        if (rem > 0) {
            // pad to a multiple of 16 with 0x80 followed by zeros
            byte padlen = (byte) (16 - rem);
            byte[] pad = new byte[padlen];
            for (int i = 0; i < padlen; i++) {
                if (i == 0) {
                    pad[i] = (byte) 0x80;
                } else {
                    pad[i] = (byte) 0x00;
                }
            }
            byte[] t = new byte[dataLen + padlen];
            System.arraycopy(miwenData, 0, t, 0, miwenData.length);
            System.arraycopy(pad, 0, t, t.length - pad.length, pad.length);
            miwenData = t;
        }
        Logger.log("getRecentAuthC9MiwenData", "miwenData:" + Utils.binToHex(miwenData, 0, miwenData.length));
        String ret = "80d70200";
        // The padded length is at most 128, so it always fits in two hex digits.
        ret += String.format("%02x", miwenData.length);
        ret += Utils.binToHex(miwenData, 0, miwenData.length);
        return ret;
    }

    /**
     * Builds a 0xCB command.
     * 0 Connect 1 Disconnect 2 Enter GAC 3 Exit GAC 4 Get power on ATR information
     *
     * @param slotno Card slot number from 0~f, stored in the low nibble
     * @param cmd CCID instruction to connect to the chip card, stored in the high nibble
     * @param sam hex data appended after the two header bytes
     * @return command bytes
     */
    public static byte[] buildCbCommand(byte slotno, byte cmd, String sam) {
        // sam must be valid hex. Both values are masked to 4 bits, so cmd 0x13 acts as 3; slot 2
        // with cmd 4 gives CB 42.
        byte[] data = Utils.hexToBin(sam);
        byte[] r = new byte[2 + data.length];
        r[0] = (byte) 0xCB;
        slotno &= 0x0f;
        cmd &= 0x0f;
        r[1] = (byte) ((cmd << 4) & 0xf0 | (slotno & 0x0f));
        System.arraycopy(data, 0, r, 2, data.length);
        return r;
    }

    /**
     * 异或运算
     */
    public static byte xor(byte[] tmp, int start, int end) {
        // XOR over tmp from start up to but not including end; start >= end gives 0.
        byte r = 0;
        for (int i = start; i < end; i++) {
            r ^= tmp[i];
        }
        return r;
    }

    /**
     * Assemble TLV structures
     *
     * @param count        Number of strings contained in the sequence
     * @param info Hex string array, one value per field
     * @return  the TLV structure of the APDU sequence, or null if it exceeds 384 bytes
     */
    public static byte[] buildTlvRecords(int count, String[] info) {
        // Each field costs a tag byte, a length of 1 byte up to 128, 2 bytes up to 255 or 3
        // beyond, plus its value. The outer 0x80 tag and length wrap that sum. Two 10-byte fields
        // give v = 24 and total = 26. info needs at least count hex entries.
        int v = 0;
        int[] strlen = new int[count];
        for (int i = 0; i < count; i++) {
            strlen[i] = info[i].length() >> 1;
            if (strlen[i] > 128) {
                if (strlen[i] >= 256) {
                    v += strlen[i] + 3 + 1; //长度本身被计算上了
                } else {
                    v += strlen[i] + 2 + 1; //长度本身被计算上了
                }
            } else {
                v += strlen[i] + 1 + 1;
            }
        }
        int total;
        if (v > 128) {
            if (v >= 256) {
                total = v + 3 + 1;
            } else total = v + 2 + 1;
        } else total = v + 1 + 1;

        // Checked before allocation, which also keeps every length passed to encodeTlvLength
        // within its 384 limit.
        if (total > 384) {
            return null;
        }

        byte[] tlv = new byte[total];

        byte[] t = encodeTlvLength(v);
        tlv[0] = (byte) 0x80;
        System.arraycopy(t, 0, tlv, 1, t.length);
        int offset = 1 + t.length;

        for (int i = 0; i < count; i++) {
            // Tags are numbered 1 to count in array order.
            tlv[offset++] = (byte) (i + 1);
            byte[] fieldLength = encodeTlvLength(strlen[i]);
            System.arraycopy(fieldLength, 0, tlv, offset, fieldLength.length);
            offset += fieldLength.length;
            byte[] fieldValue = Utils.hexToBin(info[i]);
            System.arraycopy(fieldValue, 0, tlv, offset, fieldValue.length);
            offset += fieldValue.length;
        }
        return tlv;
    }


    /**
     * Parsing TLV records of APDU request sequences
     *
     * @param tlvbuf The target string, must not be null
     * @param count The number of fields arranged according to the TLV format should not be zero.
     * @param strv receives the hex value of each field
     * @return true on success; false if the format is invalid or a field exceeds the buffer
     */
    public static boolean parseTlvRecords(String tlvbuf, int count, String[] strv) {
        // A negative count throws here, before the checks below.
        int[] fieldLens = new int[count];
        if (count == 0 || tlvbuf == null) return false;
        int index = 0, len;
        byte[] r = Utils.hexToBin(tlvbuf);
        // The outer tag must be 0x81. buildTlvRecords writes 0x80, so its output is not accepted
        // here.
        if (r == null || r.length < 2 || r[index++] != (byte) 0x81)
            return false;
        // skip the outer length bytes
        len = r[index++] & 0xff;
        // 0x81 means one length byte follows; anything above means two.
        if (len == 0x81) {
            if (index >= r.length) return false;
            len = r[index++] & 0xff;
        } else if (len > 0x81) {
            if (index + 2 > r.length) return false;
            len = ((r[index++] << 8) & 0xff00) | (r[index++] & 0xff);
        }
        // strv needs at least count slots, and fields never reached stay null.
        for (int i = 0; i < count; i++) strv[i] = null;
        for (int i = 0; i < count; i++) {
            // skip the field tag
            index++;
            if (index >= r.length) return false;
            fieldLens[i] = r[index++] & 0xff;
            // Same length forms as encodeTlvLength: 128 and below is a single byte.
            if (fieldLens[i] > 128) {
                if (fieldLens[i] == 129) {
                    if (index >= r.length) return false;
                    fieldLens[i] = r[index++] & 0xff;
                } else {
                    if (index + 2 > r.length) return false;
                    fieldLens[i] = ((r[index++] << 8) & 0xff00) | (r[index++] & 0xff);
                }
            }
            if (r.length - index < fieldLens[i]) return false;
            strv[i] = Utils.binToHex(r, index, fieldLens[i]);
            index += fieldLens[i];
            // A buffer that ends early still returns true, with the remaining strv entries null.
            if (index >= r.length) break;
        }
        return true;
    }

    /**
     * Encoding length in hex format for APDU
     *
     * @return Length bytes, prefixed with '81' or '82' above 128; null when length exceeds 384 bytes
     */
    public static byte[] encodeTlvLength(int len) {
        // 0 to 128 is one byte, 129 to 255 is 81 nn, and 256 to 384 is 82 hh ll; 300 gives 82 01
        // 2C.
        if (len > 384) return null;

        byte[] r;
        if (len > 128) {
            if (len >= 256) {
                r = new byte[3];
                r[0] = (byte) 0x82;
                r[1] = (byte) ((len >> 8) & 0xff);
                r[2] = (byte) ((len) & 0xff);
            } else {
                r = new byte[2];
                r[0] = (byte) 0x81;
                r[1] = (byte) ((len) & 0xff);
            }
        } else {
            r = new byte[1];
            r[0] = (byte) ((len) & 0xff);
        }
        return r;
    }

    /**
     * Checks the bytes of input as UTF-8. It rejects lead bytes 0x80 to 0xC1 and above 0xF4,
     * cut-off sequences, overlong forms, surrogates and values above 10FFFF. Empty input is valid.
     */
    public static boolean isValidUtf8(ByteString input) {
        int i = 0;
        // Check the input byte array for UTF-8 text.
        int length = input.size();
        while (i < length) {
            int byte1 = input.byteAt(i++) & 0xFF;
            if (byte1 < 0x80) {
                // 1 byte, 7 bits: 0xxxxxxx
            } else if (byte1 < 0xC2 || byte1 > 0xF4) {
                // Not a valid lead byte of a multi-byte sequence
                return false;
            } else if (i >= length) {
                return false;
            } else {
                int byte2 = input.byteAt(i++) & 0xFF;
                if (byte2 < 0x80 || byte2 > 0xBF) {
                    return false;
                }
                if (byte1 <= 0xDF) {
                    // 2-byte pattern: 110xxxxx 10xxxxxx
                } else {
                    // 3 or 4 bytes pattern
                    if (i >= length) {
                        return false;
                    }
                    int byte3 = input.byteAt(i++) & 0xFF;
                    if (byte3 < 0x80 || byte3 > 0xBF) {
                        return false;
                    }
                    if (byte1 <= 0xEF) {
                        // 3 byte model: 1110xxxx 10xxxxxx
                        // Not overlong encoding:
                        if (byte1 == 0xE0 && byte2 < 0xA0) {
                            return false;
                        }
                        // Excluding UTF-16 surrogates:
                        if (byte1 == 0xED && byte2 > 0x9F) {
                            return false;
                        }
                    } else {
                        // 4-byte model: 11110xxx 10xxxxxx
                        if (i >= length) {
                            return false;
                        }
                        int byte4 = input.byteAt(i++) & 0xFF;
                        if (byte4 < 0x80 || byte4 > 0xBF) {
                            return false;
                        }
                        // Not overlong encoding:
                        if (byte1 == 0xF0 && byte2 < 0x90) {
                            return false;
                        }
                        // Inside the Unicode range (<= 10FFFF):
                        if (byte1 == 0xF4 && byte2 > 0x8F) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
