/*
 * Builds the request frames for the device protocol, sends each through a Sender, and hands the
 * reply list to a CommandCodec for parsing. The constructor wires the sender chain, installs the
 * matching receive chain in ProtocolState, and gives the same sender and codec to AuthApi. Each
 * request header pairs with a reply tag 0x10 higher: A1 with B1, A3 with B3, A5 with B5, A6 with
 * B6, AC with BC, AD with BD and AE with BE. Every method returns the sender's error before any
 * parsing.
 */
package com.lannovio.ble.sdk.ble.protocol.auth;

import android.text.TextUtils;

import com.lannovio.ble.sdk.ble.recv.DumpReceiver;
import com.lannovio.ble.sdk.ble.recv.TerminalReceiver;
import com.lannovio.ble.sdk.ble.recv.WxProtocolReceiver;
import com.lannovio.ble.sdk.ble.send.BusyGuardSender;
import com.lannovio.ble.sdk.ble.send.HeaderSender;
import com.lannovio.ble.sdk.ble.send.ProtoRequestSender;
import com.lannovio.ble.sdk.ble.send.Sender;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher {

    /**
     * CardApiImpl uses this field directly to send an unframed 0xA2 request; all other requests go
     * through this class's methods.
     */
    public Sender sender;
    public CommandCodec frameBuilder;


    public CommandDispatcher() {
        // 1、建立接收链
        if (ConfigFile.mIsSupportWx) {
            sender = new GdSendData(new ProtoRequestSender(new HeaderSender(new BusyGuardSender())));
            // The receiver is static in ProtocolState, so the chain in place is the one from the
            // most recently constructed dispatcher.
            ProtocolState.setReceiver(new WxProtocolReceiver(
                    new DumpReceiver(
                            new FrameReceiver(
                                    new TerminalReceiver()))));
        } else {
            sender = new GdSendData(new BusyGuardSender());
            ProtocolState.setReceiver(new FrameReceiver(
                    new TerminalReceiver()));
        }
        frameBuilder = new CommandCodec();
        AuthApi.init(sender, frameBuilder);
    }



    public GvApiResult exchangeWithType(byte apduType, String[] apdu) {
        // 发送报文和接收报文的保存列表
        byte[] apduByte;
        List<byte[]> apduList = new ArrayList<byte[]>();
        GvApiResult apiResult;
        if (apdu == null || apdu.length <= 0) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // Only the low four bits of apduType survive, moved into the high nibble: type 2 becomes
        // 0x20 and type 0 stays 0x00.
        apduType = (byte) (apduType << 4);
        apduByte = frameBuilder.buildTlvFrame(apduType,
                (byte) 0xA1, apdu);
        apiResult = sender.send(apduByte, apduList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        // The apdu array is handed to the parser along with the replies, and callers read their
        // results back from that array afterwards.
        apiResult = frameBuilder.parseTlvResponse(
                (byte) 0xB1, apduList, apdu, 5);
        return apiResult;
    }


    public GvApiResult exchangeApdus(String[] apdu) {
        byte[] apduByte;
        List<byte[]> apduList = new ArrayList<byte[]>();
        GvApiResult apiResult;
        if (apdu == null || apdu.length <= 0) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // This is the exchangeWithType path with header A3, reply tag B3 and a fixed type byte of
        // 0.
        apduByte = frameBuilder.buildTlvFrame(
                (byte) 0, (byte) 0xA3, apdu);
        apiResult = sender.send(apduByte, apduList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        apiResult = frameBuilder.parseTlvResponse((byte) 0xB3,
                apduList, apdu, 5);
        return apiResult;
    }


    /**
     * 发送带标签的指令，data按十六进制原样拼接
     */
    public GvApiResult sendTaggedCommand(byte cmdTag, String data,
                                         List<byte[]> replyList) {
        String strCmd;
        if (TextUtils.isEmpty(data)) {
            strCmd = String.format("%02X", cmdTag);
        } else {
            strCmd = String.format("%02X%s", cmdTag, data);
        }
        // For example, tag 0xC2 with data "0102" gives "C20102", binCmd C2 01 02 and frame A5 03
        // C2 01 02. With no data the frame is A5 01 C2.
        byte[] binCmd = Utils.hexToBin(strCmd);
        byte[] frameCmd = new byte[2 + binCmd.length];
        frameCmd[0] = (byte) 0XA5; // 帧头
        frameCmd[1] = (byte) binCmd.length; // binCmd数据域的长度
        // 开始拷贝数据到frameCmd
        System.arraycopy(binCmd, 0, frameCmd, 2, binCmd.length);
        // 3、发送数据,获取数据
        GvApiResult apiResult = sender.send(frameCmd, replyList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        // *** 解析数据#
        return frameBuilder.parseResponse((byte) 0xB5, replyList, 4);
    }


    /**
     * 发送帧
     */
    public GvApiResult sendFrame(byte[] binCmd, List<byte[]> replyList) {
        GvApiResult apiResult;
        // 帧头 + 两字节长度（低位在前）+ 数据
        byte[] frameCmd = new byte[3 + binCmd.length];
        frameCmd[0] = (byte) 0xA6;
        // The length goes low byte first, so a 300-byte binCmd (0x012C) gives the frame A6 2C 01
        // followed by the data.
        frameCmd[1] = (byte) (binCmd.length & 0xff);
        frameCmd[2] = (byte) (binCmd.length >> 8 & 0xff);
        System.arraycopy(binCmd, 0, frameCmd, 3, binCmd.length);
        // 3、发送数据,获取数据
        apiResult = sender.send(frameCmd, replyList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        // *** 解析数据#
        return frameBuilder.parseResponse((byte) 0xB6, replyList, 0);
    }


    /**
     * 发送报文型指令，data不参与组包
     */
    public GvApiResult sendCommandBytes(byte binCmd, byte[] data,
                                        List<byte[]> replyList) {
        // The frame is always four bytes, AC 01 00 and then binCmd: a one-byte body whose length
        // is written low byte first, as in sendFrame.
        byte[] frameCmd = new byte[4];
        frameCmd[0] = (byte) 0xAC;
        frameCmd[1] = 1;
        frameCmd[2] = 0;
        frameCmd[3] = binCmd;
        // 3、发送数据,获取数据
        GvApiResult apiResult = sender.send(frameCmd, replyList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        // *** 解析数据
        return frameBuilder.parseResponse((byte) 0xBC, replyList, 5);


    }


    /**
     * 发送认证指令
     */
    public GvApiResult sendAuthData(String sessionKey, String spId) {
        if (TextUtils.isEmpty(sessionKey)) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // spId is 8 hex digits, i.e. 4 bytes.
        if (spId == null || spId.length() != 8) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        // *** 组包
        List<byte[]> replyList = new ArrayList<byte[]>();
        byte[] binSessionKey = Utils.hexToBin(sessionKey);
        byte[] binSpId = Utils.hexToBin(spId);
        // 长度包含一字节标签
        int subLen = binSessionKey.length + binSpId.length + 1;
        // Layout is AD, length low, length high, C1, session key, spId bytes. A 10-byte session
        // key gives subLen 15, an 18-byte frame and length bytes 0F 00.
        byte[] frameCmd = new byte[3 + subLen];
        // The body is copied before the header bytes are set. The two touch separate indexes, so
        // this order does not affect the result.
        System.arraycopy(binSessionKey, 0, frameCmd, 4, binSessionKey.length);
        System.arraycopy(binSpId, 0, frameCmd, 4 + binSessionKey.length,
                binSpId.length);
        // 组包
        frameCmd[0] = (byte) 0XAD;
        frameCmd[1] = (byte) (subLen & 0xff);
        frameCmd[2] = (byte) (subLen >> 8 & 0xff);
        frameCmd[3] = (byte) 0xC1;
        // 3、发送数据,获取数据
        GvApiResult apiResult = sender.send(frameCmd, replyList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        // *** 解析数据
        return frameBuilder.parseResponse((byte) 0xBD, replyList, 4);
    }

    /**
     * 发送带标签的指令，data先转换为十六进制再拼接
     */
    public GvApiResult sendTaggedHexCommand(byte cmdTag, String data, List<byte[]> replyList) {
        String strCmd;
        if (TextUtils.isEmpty(data)) {
            strCmd = String.format("%02X", cmdTag);
        } else {
            // Here data is text converted to hex by Utils.strToHex before it is appended, and the
            // header is AE. Tag 0xCC with no data gives AE 01 CC.
            strCmd = String.format("%02X%s", cmdTag, Utils.strToHex(data));
        }
        byte[] binCmd = Utils.hexToBin(strCmd);
        byte[] frameCmd = new byte[2 + binCmd.length];
        frameCmd[0] = (byte) 0XAE; // 帧头
        frameCmd[1] = (byte) binCmd.length; // binCmd数据域的长度
        // 开始拷贝数据到frameCmd
        System.arraycopy(binCmd, 0, frameCmd, 2, binCmd.length);
        // 3、发送数据,获取数据
        GvApiResult apiResult = sender.send(frameCmd, replyList);
        if (apiResult != GvApiResult.SUCCESS) {
            return apiResult;
        }
        // *** 解析数据#
        return frameBuilder.parseResponse((byte) 0xBE, replyList, 4);
    }
}
