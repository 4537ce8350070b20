/*
 * Splits an outgoing request into chunks, each with a 4-byte header and a trailing XOR check byte,
 * and passes each chunk to the next sender. It then waits for the reply assembled by a receive
 * callback registered with BleWorker or BleService. The callback accumulates incoming bytes in
 * PreState until the expected length is reached. It collects frames until the count read from the
 * first frame is met, runs PreState.recvStage over them, and publishes the joined bytes in static
 * recvPayload. send clears recvPayload, sends the chunks, then polls that field, so the two sides
 * meet only through static state.
 */
package com.lannovio.ble.sdk.ble.protocol.pre;

import android.util.Log;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.send.DelegatingSender;
import com.lannovio.ble.sdk.ble.send.Sender;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分包发送，并汇总接收到的分包数据
 */
public class PreSendChannel extends DelegatingSender {

    /**
     * Payload bytes per outgoing chunk; the chunk is 5 bytes larger, and byte 3 holds the size, so
     * this must stay at most 255.
     */
    public static int maxChunkSize = 200;
    /**
     * Shared by all instances: it is incremented before each request and wraps from 15 back to 0,
     * cycling 1..15, 0, 1.
     */
    public static int sequence=0;

    /**
     * Volatile because the receive callback writes it and the polling loop in send reads it on
     * another thread.
     */
    public static volatile byte[] recvPayload;

    public RecvDataCallback recvCallback = new RecvDataCallback() {

        @Override
        public void onRecvData(byte[] data) {
            Logger.log(Log.INFO,"PreSendData","recvData："+
                    Utils.binToHex(data,0,data.length));

            GvApiResult resultCode;
            byte[] recvBytes = null;

            // Rejects empty data and a first chunk under 4 bytes. Without the flag it rejects any
            // chunk not starting with 0x33; with it, a first chunk not starting with 0xFE. A
            // rejection leaves the buffer untouched and ends with recvPayload set to null.
            if (data.length <= 0 || (PreState.recvBuffer.size() == 0 && data.length < 4) ||
                (!ConfigFile.mIsSupportWx && data[0] != 0x33) ||
                (ConfigFile.mIsSupportWx && PreState.recvBuffer.size() == 0 && data[0] != (byte) 0xfe)) {
                // header magic code 0x33
                resultCode = GvApiResult.RECV_DATA_INVALID_ERROR;
            } else {
                // The expected length is read only from the first chunk of a frame. The wx path
                // reads it big-endian from bytes 2 and 3; a plain frame is its payload length + 5.
                if (PreState.recvBuffer.size() == 0) {
                    // wx: two length bytes
                    PreState.expectedLength = ConfigFile.mIsSupportWx ?
                            (data[2] & 0xFF) << 8 | (data[3] & 0xFF) : (data[3] & 0xFF) + 5;
                }

                for (int i = 0; i < data.length; i++) {
                    PreState.recvBuffer.add(data[i]);
                }

                // A partial frame also counts as RECV_DATA_INVALID_ERROR and leaves recvPayload
                // null, so send keeps polling until a later chunk completes the frame.
                if (PreState.recvBuffer.size() != PreState.expectedLength) {
                    resultCode = GvApiResult.RECV_DATA_INVALID_ERROR;
                } else {
                    boolean isFrameValid = true;
                    // The frame count is set only when the first frame completes. In the plain
                    // path, byte 2 = 0x82 gives 0x82 - 0x80 + 1 = 3 frames, matching what send
                    // writes into the first chunk of a 3-chunk message.
                    if (PreState.frameList.size() == 0) {
                        byte[] bytTemp = Utils.listToArray(PreState.recvBuffer,0,PreState.recvBuffer.size());
                        if (ConfigFile.mIsSupportWx) {
                            if (bytTemp == null || bytTemp.length < 6) {
                                isFrameValid = false;
                            } else {

                            // 这两个命令ID不再解析，按单帧处理
                            int u16CmdID = bytTemp[4] << 8 & 0XFF00 | bytTemp[5] & 0XFF;

                            if (u16CmdID == 0x2711 || u16CmdID == 0x2713){
                                    PreState.frameCount = 1;
                            }else{

                                // Other command IDs are stripped and parsed by ApduUtils, and byte
                                // 2 of the first result yields the frame count by the same
                                // formula.
                                List<byte[]> bytRecv = new ArrayList<>();
                                bytRecv.add(bytTemp);

                                ApduUtils.stripFrameHeaders(bytRecv);
                                ApduUtils.parseProtobufFrames(bytRecv);

                                if (bytRecv.isEmpty() || bytRecv.get(0) == null || bytRecv.get(0).length < 3) {
                                    isFrameValid = false;
                                } else {
                                    bytTemp = bytRecv.get(0);

                                    PreState.frameCount = (bytTemp[2] & 0XFF) - 0X80 + 1;
                                }

                            }
                            }

                        } else if (bytTemp == null || bytTemp.length < 3) {
                            isFrameValid = false;
                        } else {
                            PreState.frameCount = (bytTemp[2] & 0xFF) - 0X80 + 1;
                        }
                    }
                    // An unreadable first frame discards all assembly state, so the next chunk
                    // must start a new message.
                    if (!isFrameValid) {
                        PreState.reset();
                        resultCode = GvApiResult.RECV_DATA_INVALID_ERROR;
                    } else {
                        PreState.frameList.add(Utils.listToArray(PreState.recvBuffer,0,PreState.recvBuffer.size()));
                        PreState.recvBuffer.clear();
                        // Example: with frameCount 3, the first two completed frames give
                        // RECV_DATA_IMPERFECT and the third gives SUCCESS.
                        if (PreState.frameCount == PreState.frameList.size()) {
                            resultCode = GvApiResult.SUCCESS;
                        } else {
                            resultCode = GvApiResult.RECV_DATA_IMPERFECT;
                        }
                    }
                }
            }

            PreState.lastResult = resultCode;
            if (resultCode == GvApiResult.SUCCESS) {
                // The list is taken before reset, which installs a new frameList, so the collected
                // frames survive for recvStage.
                List<byte[]> listRecvDatas = PreState.frameList;
                PreState.reset();

                for (byte[] frame : listRecvDatas) {
                    Logger.log(Log.INFO, "frameRecv-data："+Utils.binToHex(frame,0,frame.length));
                }

                // recvStage may rewrite entries in place, as FrameChecker does, and the rewritten
                // entries are then joined through a hex string into one array.
                PreState.lastResult = PreState.recvStage.handle(listRecvDatas);
                if(PreState.lastResult != null){
                    if(listRecvDatas.size() > 0 ){
                        Logger.log("recv-datas："+Utils.binToHex(listRecvDatas.get(0),0,listRecvDatas.get(0).length));
                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte[] bytV1 : listRecvDatas){
                            stringBuilder.append(Utils.binToHex(bytV1,0,bytV1.length));
                        }
                        recvBytes = Utils.hexToBin(stringBuilder.toString());
                    }else{
                        recvBytes = null;
                    }
                }
            }
            // Each callback ends by writing recvPayload. It is non-null only after a complete
            // reply, even when recvStage returned an error, and send reports that error from
            // lastResult.
            recvPayload = recvBytes;
        }
    };

    /**
     * Registers this instance's callback with BleWorker or BleService, whichever
     * ConfigFile.BLE_IMPL_TYPE selects.
     */
    public PreSendChannel(final Sender nextSender) {
        super(nextSender);

        Logger.log("PreSendData");
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.setRecvDataCallback(recvCallback);
        } else {
            BleService.setRecvDataCallback(recvCallback);
        }
    }

    @Override
    public GvApiResult send(byte[] sendBytes, List<byte[]> listRecvDatas) {
        final int MAX_TIMEOUT = 5000;
        // Cleared first so that a reply left over from an earlier request is not taken as this
        // one's.
        recvPayload = null;

        ++sequence;
        if (sequence > 15){
            sequence = 0;
        }

        int sentSize = 0;
        int nextSize;
        int remainingSize = sendBytes.length;
        // Example: 450 bytes with maxChunkSize 200 gives 3 chunks of 200, 200 and 50 payload
        // bytes, with byte 2 set to 0x82, 0x01 and 0x00. Empty input still sends one chunk with no
        // payload, and its byte 2 is 0xFF.
        int frameCount = sendBytes.length / maxChunkSize;
        int frameNumber = 1;
        GvApiResult resultCode;
        if ((sendBytes.length % maxChunkSize) != 0){
            frameCount++;
        }
        do {

            nextSize = Math.min(remainingSize, maxChunkSize);
            // do subpackage
            byte[] subBytes = new byte[nextSize + 5];//magic code + Sequence + Total + ChunkSize + BCC
            System.arraycopy(sendBytes, sentSize, subBytes, 4, nextSize);
            subBytes[0] = 0x33;
            subBytes[1] = (byte) sequence; 				//Sequence
            if ( 1 == frameNumber) {
                subBytes[2] = (byte) ((frameCount - frameNumber) & 0X7F | 0X80); //Total: |= 0X80
            }else{
                subBytes[2] = (byte) ((frameCount - frameNumber) & 0X7F);
            }
            subBytes[3] = (byte) (nextSize & 0XFF); 		//chunk.Size
            subBytes[nextSize + 4] = ApduUtils.xor(subBytes,1, nextSize + 4);

            frameNumber++;
            sentSize += nextSize;
            remainingSize -= nextSize;

            // A failing chunk returns at once, so the remaining chunks are not sent and no reply
            // is awaited.
            resultCode = super.send(subBytes,listRecvDatas);

            if (resultCode != GvApiResult.SUCCESS) {
                return resultCode;
            }
        } while (remainingSize > 0);

        long startTime = System.currentTimeMillis();
        boolean isTimeout = true;
        // Polls every 5 ms for up to MAX_TIMEOUT ms. The reply is read once: a later chunk may set
        // recvPayload back to null.
        byte[] reply;
        while (true) {
            if ((reply = recvPayload) != null) {
                isTimeout = false;
                break;
            }
            Utils.delayms(5);
            if (System.currentTimeMillis() - startTime > MAX_TIMEOUT) {
                break;
            }
        }
        // On timeout nothing is added to listRecvDatas; otherwise the whole joined reply is added
        // as a single entry.
        if (isTimeout) {
            resultCode = GvApiResult.RECV_DATA_TIMEOUT;
        } else {
            Logger.log(Log.INFO, "PreSendData","接收数据："+
                    Utils.binToHex(reply,0,reply.length));

            listRecvDatas.add(reply);
            resultCode = PreState.lastResult;
        }

        return resultCode;
    }
}
