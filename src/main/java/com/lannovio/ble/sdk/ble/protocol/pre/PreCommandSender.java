/*
 * Builds request byte arrays for several instructions, sends them through a Sender chain, and
 * checks replies with PreCommandCodec. The constructor chooses both chains from
 * ConfigFile.mIsSupportWx. With the flag set, it sends via PreSendChannel, ProtoRequestSender,
 * HeaderSender and BusyGuardSender, and receives via WxProtocolReceiver, DumpReceiver,
 * FrameChecker and TerminalReceiver. Otherwise it uses only PreSendChannel over BusyGuardSender,
 * and FrameChecker before TerminalReceiver. Each method lays out a leading byte, a length byte and
 * an instruction plus data. It sends the request and, only on SUCCESS, hands the reply list to the
 * codec together with a reply byte.
 */
package com.lannovio.ble.sdk.ble.protocol.pre;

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
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PreCommandSender {
    public final Sender sender;
    public final PreCommandCodec builder;

    public PreCommandSender() {
        if (ConfigFile.mIsSupportWx) {
            sender = new PreSendChannel(
                        new ProtoRequestSender(
                            new HeaderSender(
                                new BusyGuardSender())));
            // The receive stage lives in static PreState, so the most recently constructed
            // PreCommandSender decides how every received reply is processed.
            PreState.setRecvStage(
                    new WxProtocolReceiver(
                        new DumpReceiver(
                            new FrameChecker(
                                new TerminalReceiver()
                            )
                        )
                    )
            );
        } else {
            sender = new PreSendChannel(
                    new BusyGuardSender());
            PreState.setRecvStage(
                    new FrameChecker(
                            new TerminalReceiver()
                    )
            );
        }
        builder = new PreCommandCodec();
    }

    /**
     * Request layout is [0xA0, len, ins, data...], where len counts ins plus data: 3 data bytes
     * give a 6-byte request with byte 1 = 4. respData must be a list the sender can add the reply
     * to.
     */
    public GvApiResult sendRawCommand(byte ins, byte[] data, List<byte[]> respData){
        byte[] bytData;
        int length;
        if (data != null && data.length > 0) {
            bytData = new byte[data.length + 3];
            System.arraycopy(data, 0, bytData, 3, data.length);
            length = data.length + 1;
        } else {
            bytData = new byte[3];
            length = 1;
        }
        bytData[0] = (byte) 0xA0;
        bytData[1] = (byte) length;         //ins + data len
        bytData[2] = ins;

        GvApiResult resultCode = sender.send(bytData,respData);

        if (resultCode != GvApiResult.SUCCESS)
            return resultCode;

        return builder.parseResponse((byte)0xB0,respData,4);
    }
    /**
     * A null or empty array returns DATA_PARAM_INVALID without sending anything. The reply list is
     * local, so the caller only gets the status from checkStatusWords.
     */
    public GvApiResult sendStringArray(String [] strData){
        List<byte[]> respData;

        if (strData != null && strData.length > 0){
            respData = new ArrayList<>();

            byte[] byRequest = builder.buildCommand((byte)0x00,(byte)0xA3,strData);

            GvApiResult resultCode = sender.send(byRequest, respData);

            if (resultCode != GvApiResult.SUCCESS) {
                return resultCode;
            }else{
                return builder.checkStatusWords((byte)0xB3,respData,strData,5);
            }
        }else{
            return GvApiResult.DATA_PARAM_INVALID;
        }
    }

    /**
     * How pData is read depends on u8Ins. For 0xD8 it is text, converted by Utils.strToHex and
     * preceded by its byte count. For 0xDB it goes through Utils.strToBin. For any other
     * instruction it is used as hex directly. Example: u8Ins 0x10 with "0102" gives sHex "100102"
     * and request [0xA5, 0x03, 0x10, 0x01, 0x02]. %02X prints a negative byte as its unsigned
     * value, so 0xD8 formats as "D8".
     */
    public GvApiResult sendHexCommand(byte u8Ins, String pData, List<byte[]> listMessages){
        if (pData == null) {
            pData = "";
        }
        String sHex;
        if (u8Ins == (byte) 0xD8) {
            String sDataHex = Utils.strToHex(pData);
            sHex = String.format("%02X%02X%s", u8Ins, sDataHex.length() / 2, sDataHex);
        } else if (u8Ins == (byte) 0xDB) {
            byte[] bytStr = Utils.strToBin(pData);
            sHex = String.format("%02X%s", u8Ins, Utils.binToHex(bytStr, 0, bytStr.length));
        } else {
            sHex = String.format("%02X%s", u8Ins, pData);
        }
        byte[] byData = Utils.hexToBin(sHex);

        byte[] byRequest = new byte[byData.length + 2];
        byRequest[0] = (byte)0xa5;
        byRequest[1] = (byte)(byData.length );
        System.arraycopy(byData, 0, byRequest, 2, byData.length);

        GvApiResult resultCode = sender.send(byRequest,listMessages);

        if (resultCode != GvApiResult.SUCCESS){
            return resultCode;
        }else{
            return builder.parseResponse((byte)0xb5,listMessages,4);
        }
    }

    /**
     * Unlike sendStringArray, there is no null or empty check, so strData goes straight to
     * buildCommand.
     */
    public GvApiResult sendStringArrayAlt(String [] strData){
        List<byte[]> respData = new ArrayList<>();
        byte[] bytData = builder.buildCommand((byte)0x00,(byte)0xac,strData);

        GvApiResult resultCode = sender.send(bytData,respData);
        if (resultCode != GvApiResult.SUCCESS)
            return resultCode;
        else
            return builder.checkStatusWords((byte)0xbc,respData,strData,5);
    }

    /**
     * Request layout is [0xAD, len low, len high, 0xC1, key bytes, spId bytes], where the
     * little-endian 16-bit len counts 0xC1 plus both values. A 16-byte key gives len 21 (0x15,
     * 0x00) and a 24-byte request.
     */
    public GvApiResult sendHexPair(String sessionKey, String spId){
        // spId must be exactly 8 hex characters, which is 4 bytes.
        if (TextUtils.isEmpty(sessionKey) ||
                null == spId || spId.length() != 8){
            return GvApiResult.DATA_PARAM_INVALID;
        }else {
            List<byte[]> listPr = new ArrayList<>();
            byte[] bytSessionKey = Utils.hexToBin(sessionKey);
            byte[] bytSpId = Utils.hexToBin(spId);
            int u16TLV0length = bytSessionKey.length + bytSpId.length + 1;
            byte[] byRequest = new byte[u16TLV0length + 3];
            System.arraycopy(bytSessionKey, 0, byRequest, 4, bytSessionKey.length);
            System.arraycopy(bytSpId, 0, byRequest, bytSessionKey.length + 4, bytSpId.length);
            byRequest[0] = (byte) 0xAD;
            byRequest[1] = (byte) (u16TLV0length & 0xFF);
            byRequest[2] = (byte) ((u16TLV0length >> 8) & 0xFF);
            byRequest[3] = (byte) 0xC1;

            GvApiResult resultCode = sender.send(byRequest, listPr);
            if (resultCode != GvApiResult.SUCCESS)
                return resultCode;
            else
                return builder.parseResponse((byte) 0xBD, listPr, 4);
        }
    }
    /**
     * Encodes pData exactly as sendHexCommand does, but uses lead byte 0xAE and reply byte 0xBE,
     * and logs pData for 0xDB.
     */
    public GvApiResult sendLoggedCommand(byte u8Ins, String pData,List<byte[]> listMessages){
        if (pData == null) {
            pData = "";
        }
        String sHex;
        if (u8Ins == (byte) 0xD8) {
            String sDataHex = Utils.strToHex(pData);
            sHex = String.format("%02X%02X%s", u8Ins, sDataHex.length() / 2, sDataHex);
        } else if (u8Ins == (byte) 0xDB) {
            Logger.log("commond:" + pData);
            byte[] bytStr = Utils.strToBin(pData);
            sHex = String.format("%02X%s", u8Ins, Utils.binToHex(bytStr, 0, bytStr.length));
        } else {
            sHex = String.format("%02X%s", u8Ins, pData);
        }
        byte[] byData = Utils.hexToBin(sHex);

        byte[] byRequest = new byte[byData.length + 2];
        byRequest[0] = (byte) 0xAE;
        byRequest[1] = (byte)(byData.length ); 			//encode len
        System.arraycopy(byData, 0, byRequest, 2, byData.length);

        GvApiResult resultCode = sender.send(byRequest,listMessages);
        if (resultCode != GvApiResult.SUCCESS){
            return resultCode;
        }else{
            return builder.parseResponse((byte)0xbe,listMessages,4);
        }

    }

}
