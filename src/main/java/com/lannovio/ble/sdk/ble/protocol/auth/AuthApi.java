/*
 * Runs the device authentication commands over the Sender and CommandCodec that init stores, so
 * init must come first. Each command builds a frame with buildCommand and sends it, then lets
 * parseResponse check the first reply for type 0xB6 and a zero status. All but C7 then check the
 * reply's length field and size before copying fixed byte ranges into static hex-string fields
 * that the getters read. Every command except C7 clears the fields it fills before sending. C6
 * returns in one reply the sn, rnd1, s1 and A1 that C0 and C3 otherwise supply, and C3 also
 * overwrites the s1 and e1 from C1.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import com.lannovio.ble.sdk.ble.send.Sender;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 认证协议使用的API
 */
public class AuthApi {
    /**
     * Both fields are set only by init; any command called before it dereferences null and throws.
     */
    public static Sender frameSender;
    public static CommandCodec commandCodec;

    /**
     * 设置指令发送器和指令编解码器
     * @param frameSender
     * @param codec
     */
    public static void init(Sender frameSender,CommandCodec codec) {
        AuthApi.frameSender = frameSender;
        commandCodec = codec;
    }

    //============================================认证指令C0
    public static String rnd1;//读取rnd1返回的数据
    /**
     * A1 holds one byte as two hex characters; rnd1 holds 32 bytes after C0 but 16 bytes after C6.
     */
    public static String A1;//读取rnd1返回的数据
    /**
     * 获取随机数Rnd1和A1。
     */
    public static GvApiResult auth_C0() {
        // Clearing first means a failed call leaves these getters returning null instead of an
        // earlier result.
        rnd1 = null;//清空历史结果
        A1 = null;//清空历史结果
        //构造数据
        byte[] command = commandCodec.buildCommand((byte) 0xC0, null);
        List<byte[]> rspByteList = new ArrayList<>();
        //发送指令
        GvApiResult result = frameSender.send(command, rspByteList);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }

        //解析数据
        result = commandCodec.parseResponse((byte) 0xB6, rspByteList, 0);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }

        // parseResponse with subIndex 0 leaves the reply untrimmed, so the offsets below count
        // from its 0xB6 type byte; it guaranteed only two bytes, so bytes 2 and 3 are checked
        // before they are read.
        if (!hasBytes(rspByteList.get(0), 4)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        // Bytes 2 and 3 hold a little-endian length counting from byte 4 on: bytes 0x22, 0x00 give
        // 34, and 4 + 34 = 38 is the full reply size checked below.
        int L1 = (rspByteList.get(0)[2] & 0xFF) | (rspByteList.get(0)[3] << 8 & 0xFF00);
        if (L1 != 0x22) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        if (!hasBytes(rspByteList.get(0), 38)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        // Byte 4 is skipped, rnd1 takes bytes 5 to 36 and A1 takes byte 37.
        rnd1 = Utils.binToHex(rspByteList.get(0), 5, 32);
        A1 = Utils.binToHex(rspByteList.get(0), 37, 1);
        Logger.log("认证指令1成功");
        return result;
    }

    public static String getRnd1() {
        return rnd1;
    }

    public static String getA1(){
        return A1;
    }

    //============================================认证指令C1
    public static String s1;//读取认证C1响应数据
    public static String e1;//读取认证C1响应数据
    public static String devCert;//读取认证C1响应数据

    /**
     * 下发版本号、E1和签名数据，获取S1、E1和设备证书。
     * @param protocolVersion
     * @param e1
     * @param signature1
     * @return
     */
    public static GvApiResult auth_C1(byte protocolVersion, String e1, String signature1) {
        //检查参数合法性
        if (!(protocolVersion == 1 || protocolVersion == 2 || protocolVersion == 3)) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        if (signature1 == null || e1 == null) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // signature1 must be exactly 64 characters and e1 at least 128, with no upper bound; the
        // version is written as two hex digits in front, so version 2 sends 02, then e1, then
        // signature1.
        if (signature1.length() != 64) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        if (e1.length() < 128) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        s1 = null;
        AuthApi.e1 = null;
        devCert = null;
        //构造数据
        String dataStr = String.format("%02X%s%s", protocolVersion, e1, signature1);
        byte[] command = commandCodec.buildCommand((byte) 0xC1,dataStr);
        List<byte[]> rspByteList = new ArrayList<>();
        //发送指令
        GvApiResult result = frameSender.send(command, rspByteList);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        //解析数据
        result = commandCodec.parseResponse((byte) 0xB6, rspByteList, 0);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        if (!hasBytes(rspByteList.get(0), 4)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        int L1 = (rspByteList.get(0)[2] & 0xFF) | (rspByteList.get(0)[3] << 8 & 0xFF00);
        // The reply holds one byte, s1 and e1 of 128 bytes each, then the certificate, so the
        // certificate takes L1 - 257 bytes: L1 400 gives 143 bytes in a 404-byte reply, and the
        // minimum 385 leaves 128.
        if (L1 < 385) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        if (!hasBytes(rspByteList.get(0), L1 + 4)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        s1 = Utils.binToHex(rspByteList.get(0), 5, 128);
        // AuthApi.e1 names the static field, because the parameter e1 hides it here.
        AuthApi.e1 = Utils.binToHex(rspByteList.get(0), 133, 128);
        devCert = Utils.binToHex(rspByteList.get(0), 261, L1 - 257);
        Logger.log("认证指令2成功");
        return result;
    }

    public static String getS1(){
        return s1;
    }

    public static String getE1() {
        return e1;
    }

    public static String getDevCert(){
        return devCert;
    }

    //============================================认证指令C2
    public static String f2;//认证C2响应数据
    /**
     * 下发S1摘要，获取F2。
     * @param s1Hash
     * @return
     */
    public static GvApiResult auth_C2(String s1Hash) {
        //检查参数合法性
        if (s1Hash == null) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // 40 hex characters encode the 20-byte hash.
        if (s1Hash.length() != 40) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        f2 = null;
        byte[] command = commandCodec.buildCommand((byte) 0xC2,s1Hash);
        List<byte[]> rspByteList = new ArrayList<>();
        //发送指令
        GvApiResult result = frameSender.send(command, rspByteList);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        //解析数据
        result = commandCodec.parseResponse((byte) 0xB6, rspByteList, 0);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        if (!hasBytes(rspByteList.get(0), 4)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        int L1 = (rspByteList.get(0)[2] & 0xFF) | (rspByteList.get(0)[3] << 8 & 0xFF00);
        // 0x15 = 21 is one byte plus the 20-byte F2, so the whole reply is 25 bytes.
        if (L1 != 0x15) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        if (!hasBytes(rspByteList.get(0), 25)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        f2 = Utils.binToHex(rspByteList.get(0), 5, 20);
        Logger.log("认证指令3成功");
        return result;
    }

    public static String getF2(){
        return f2;
    }

    //============================================认证指令C3
    public static String sn;//认证C3响应数据
    /**
     * 下发版本号和签名数据，获取S1、E1和SN。
     * @param protocolVersion
     * @param signature2
     * @return
     */
    public static GvApiResult auth_C3(byte protocolVersion, String signature2) {
        //检查参数合法性
        if (!(protocolVersion == 1 || protocolVersion == 2 || protocolVersion == 3)) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        if (signature2 == null) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        if (signature2.length() != 64) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // e1 here is the static field, since this method has no parameter of that name; C3
        // replaces the s1 and e1 left by C1.
        s1 = null;
        e1 = null;
        sn = null;
        //构造数据
        String dataStr = String.format("%02X%s", protocolVersion, signature2);
        byte[] command = commandCodec.buildCommand((byte) 0xC3,dataStr);
        List<byte[]> rspByteList = new ArrayList<>();
        //发送指令
        GvApiResult result = frameSender.send(command, rspByteList);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        //解析数据
        result = commandCodec.parseResponse((byte) 0xB6, rspByteList, 0);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        if (!hasBytes(rspByteList.get(0), 4)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        int L1 = (rspByteList.get(0)[2] & 0xFF) | (rspByteList.get(0)[3] << 8 & 0xFF00);
        // 0x109 = 265 is one byte, 128 for s1, 128 for e1 and 8 for sn, so the reply is 269 bytes.
        if (L1 != 0x109) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        if (!hasBytes(rspByteList.get(0), 269)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        s1 = Utils.binToHex(rspByteList.get(0), 5, 128);
        e1 = Utils.binToHex(rspByteList.get(0), 133, 128);
        sn = Utils.binToHex(rspByteList.get(0), 261, 8);
        Logger.log("认证指令4成功");
        return result;
    }

    public static String getSN(){
        return sn;
    }

    //============================================认证指令C6
    /**
     * 获取SN、随机数Rnd1、S1和A1。
     * @return
     */
    public static GvApiResult auth_C6() {
        // e1 is not cleared or refilled, so getE1 may still return a value from C1 or C3.
        rnd1 = null;//清空C0的历史数据
        A1 = null;
        sn = null;//清空C3的历史数据
        s1 = null;
        //构造数据
        byte[] command = commandCodec.buildCommand((byte) 0xC6, null);
        List<byte[]> rspByteList = new ArrayList<>();
        //发送指令
        GvApiResult result = frameSender.send(command, rspByteList);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        //解析数据
        result = commandCodec.parseResponse((byte) 0xB6, rspByteList, 0);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        if (!hasBytes(rspByteList.get(0), 4)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        int L1 = (rspByteList.get(0)[2] & 0xFF) | (rspByteList.get(0)[3] << 8 & 0xFF00);
        // 0x9A = 154 = 1 + 8 (sn) + 16 (rnd1) + 128 (s1) + 1 (A1), so 158 bytes in all.
        if (L1 != 0x9A) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        if (!hasBytes(rspByteList.get(0), 158)) {
            return GvApiResult.RECV_DATA_INVALID_ERROR;
        }

        sn = Utils.binToHex(rspByteList.get(0), 5, 8);
        rnd1 = Utils.binToHex(rspByteList.get(0), 13, 16);
        s1 = Utils.binToHex(rspByteList.get(0), 29, 128);
        A1 = Utils.binToHex(rspByteList.get(0), 157, 1);

        Logger.log("认证指令1成功");
        return result;
    }
    //============================================认证指令C7
    /**
     * 下发设备证书和A1。
     * @param devCert
     * @param a1
     * @return
     */
    public static GvApiResult auth_C7(byte[] devCert, byte[] a1) {
        // The certificate hex comes first and the a1 hex after it; null arrays throw on length.
        // Only the reply's type and status are checked, and nothing is stored.
        String dataStr = String.format("%s%s", Utils.binToHex(devCert, 0, devCert.length), Utils.binToHex(a1, 0, a1.length));
        byte[] command = commandCodec.buildCommand((byte) 0xC7, dataStr);
        List<byte[]> rspByteList = new ArrayList<>();
        //发送指令
        GvApiResult result = frameSender.send(command, rspByteList);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }
        //解析数据
        result = commandCodec.parseResponse((byte) 0xB6, rspByteList, 0);
        if (result != GvApiResult.SUCCESS) {
            return result;
        }

        Logger.log("认证指令2成功");
        return result;
    }

    private static boolean hasBytes(byte[] data, int length) {
        // Guards each fixed-offset read; a null array counts as too short.
        return data != null && data.length >= length;
    }
}
