/*
 * Provides a singleton command facade whose getInstance, on every call, moves ConfigFile onto
 * PROTOCOL_33_GD unless a 3.3 protocol is already chosen, and rebuilds protocolApi to match.
 * Simple queries forward to protocolApi. The raw-command methods instead choose gdProtocol or
 * preProtocol through isGdProtocol, build and send frames themselves, check the tagged reply and
 * hex-encode the first reply buffer. Failures come back as a ServiceStatus built from the
 * GvApiResult, while methods that catch exceptions print them and return null. The load-credit
 * pair runs in order: loadCreditGetMac1 selects files, verifies the PIN and initialises the load,
 * then loadCreditWriteCard completes it.
 */
package com.lannovio.ble.sdk.manager.impl;

import android.content.Context;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.interfaces.ProtocolInterface;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.GattUuids;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用层接口
 */

public class TestInterface extends ProtocolInterface {


    /**
     * Volatile so the double-checked locking below publishes a fully built instance to other
     * threads.
     */
    public static volatile TestInterface instance = null;


    public TestInterface(Context context) {
        super(context);
    }
    public static TestInterface getInstance(Context context) {
        // The unlocked check avoids the lock after creation. The locked re-check stops two racing
        // threads from each constructing an instance.
        if (instance == null) {
            synchronized (TestInterface.class) {
                if (instance == null) {
                    instance = new TestInterface(context);
                }
            }
        }
        // Runs on every call, not just the first. A selected PROTOCOL_33_PRE is kept; any other
        // protocol is replaced by PROTOCOL_33_GD together with the FEE7 UUID and mIsSupportWx set
        // to true.
        if (ConfigFile.mProtocol != Protocol.PROTOCOL_33_GD && ConfigFile.mProtocol != Protocol.PROTOCOL_33_PRE) {
            ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
            ConfigFile.mIsSupportWx = true;
            ConfigFile.mUuid = GattUuids.FEE7_UUID;
            // protocolApi is reached from this static method, so it is a static field. Recreating
            // it here changes what every later forwarding call talks to.
            protocolApi = ApduUtils.createProtocol();
        }
        return instance;

    }


    /**
     * 初始化蓝牙
     * @param macAddress 设备蓝牙地址
     * @return 初始化结果和事件ID
     */
    @Override
    public <T> ServiceStatus<T> connectDevice(String macAddress) {
       // Overridden only to delegate; the connection behaviour is ProtocolInterface's.
       return super.connectDevice(macAddress);
    }

    /**
     * 断开蓝牙
     * @return 事件ID和状态
     *
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        // Returns protocolApi's last stored result. The actual link is closed by disconnect.
        return protocolApi.getLastResult();
    }

    /**
     * 断开蓝牙连接
     */
    public void disconnect() {
        // Any BLE_IMPL_TYPE other than BLE_WORKER uses BleService.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnect();
        }else {
            BleService.disconnect();
        }
    }


    /**
     * 获取OBU版本号
     */
    public ServiceStatus<String> getVersion() {
        return protocolApi.getVersion();
    }

    /**
     * 获取设备序列号
     */
    public ServiceStatus<String> getSn() {
         // The serial number comes from protocolApi's hardware-version query.
         return protocolApi.getHardwareVersion();
    }

    /**
     * 获取设备OBUID
     */
    public ServiceStatus<String> getObuId() {
        return protocolApi.getDeviceId();
    }

    /**
     * 获取蓝牙设备名称
     */
    public ServiceStatus<String> getActStatus() {
        // Returns the Bluetooth device name despite the method name.
        return protocolApi.getBleName();
    }

    /**
     * 设备认证
     * @param K --主密钥
     * @param kId  --密钥ID
     */
    public <T> ServiceStatus<T> intAuthDev(String K, String kId) {
        return protocolApi.transmit(K,kId);
    }

    /**
     * 获取设备信息
     * @return 事件ID和状态
     */
    public ServiceStatus<DeviceInformation> getDeviceInformation(){
        return protocolApi.getDeviceInformation();
    }

    /**
     * 获取发行方建卡信息
     * @return 事件ID和状态
     */
    public ServiceStatus<CardInformation> getCardInformation(){
        return protocolApi.getCardInformation();
    }

    /**
     * 获取系统信息
     * @return 事件ID和状态
     */
    public ServiceStatus<SystemInformation> getSystemInformation(){
        return protocolApi.getSystemInformation();
    }

    /**
     * 获取车主信息
     * @return 事件ID和状态
     */
    public ServiceStatus<CardOwner> getCardOwnerInformation(){
        return protocolApi.getCardOwner();
    }

    /**
     * 获取交易记录
     * @param pin 卡片口令(PIN)，查询前先校验
     * @param recordCount 要查询交易记录数
     * @return 事件ID和状态
     */
    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecord(String pin,int recordCount) {
        return protocolApi.getTransactionRecords(pin,recordCount);
    }

    /**
     * COS命令解包加密
     * @return 事件ID和状态(加密后命令)
     */
    public ServiceStatus<String[]> cosCommand(byte type, String[] apdus) {
        ServiceStatus<String[]> res;
        // On success both branches return the caller's own apdus array as data, so any processed
        // commands appear there only through what the exchange writes into that array.
        if (isGdProtocol()){
            try {
                // The GD path hands the type and commands to the dispatcher in a single call.
                GvApiResult apiResult=gdProtocol.dispatcher.exchangeWithType(type,apdus);
                if (apiResult==GvApiResult.SUCCESS){
                    return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),apdus);
                }
                res=new ServiceStatus<>(apiResult);
            }catch (Exception e){
                e.printStackTrace();
                // Exceptions give null rather than a failure status, so callers must check for
                // null.
                return null;
            }
        }else {
            try {
                GvApiResult apiResult;
                // A null or empty apdus array is rejected with DATA_PARAM_INVALID before anything
                // is sent.
                if (apdus!=null && apdus.length>0){
                    // 打包后的命令经通道发送，再按0xB1解析回复
                    byte[] packet=preProtocol.session.builder.buildCommand((byte)(type<<4),(byte)0xA1,apdus);
                    List<byte[]> receiveData=new ArrayList<>();
                    apiResult=preProtocol.session.sender.send(packet,receiveData);
                    if (apiResult==GvApiResult.SUCCESS){
                        // The reply is checked only after a successful send, so a transport
                        // failure keeps its own GvApiResult.
                        apiResult=preProtocol.session.builder.checkStatusWords((byte)0xB1,receiveData,apdus,5);
                    }
                }else {
                    apiResult=GvApiResult.DATA_PARAM_INVALID;
                }
                if (apiResult==GvApiResult.SUCCESS){
                    return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),apdus);
                }
                res=new ServiceStatus<>(apiResult);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return res;
    }

    /**
     * 卡OS命令解密解包
     * @param cardCommands 要解密命令
     * @return 事件ID和状态(解密后命令)
     */
    public ServiceStatus<String[]> cardCommand(String[] cardCommands){
        return protocolApi.wrapCommands(cardCommands);
    }


    /**
     * 消息验证码加密加包
     * @param esamCommands 要加密的命令
     * @return 事件ID和状态(加密后命令)
     */
    public ServiceStatus<String[]> esamCommand(String[] esamCommands){
       return protocolApi.unwrapCommands(esamCommands);
    }

    /**
     * AE命令(回写指令) AE TAGID ESAMCOMMAND
     * @param tagId ESAM_UUID的Tag
     * @param aeCommand 传输的指令
     * @return 事件ID和状态(ESAM回复的数据)
     */
    public ServiceStatus<String> aeCommand(byte tagId,String aeCommand){
        ServiceStatus<String> res=null;
        // The GD path sends tagId with aeCommand as hex and returns the first reply buffer as hex.
        // The other path hands the whole job to preProtocol.sendCommand, whose exceptions are not
        // caught here.
        if (isGdProtocol()){
            try {
                List<byte[]> receiveData=new ArrayList<>();
                GvApiResult apiResult=gdProtocol.dispatcher.sendTaggedHexCommand(tagId,aeCommand,receiveData);
                if (apiResult!=GvApiResult.SUCCESS){
                    res=new ServiceStatus<>(apiResult);
                }else {
                    // Only the first buffer in receiveData is used. If the list is empty, get(0)
                    // throws, the catch prints it and res stays null.
                    String strData= Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                    res=new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),strData);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            return preProtocol.sendCommand(tagId, aeCommand);
        }
        return res;
    }

    /**
     * A5命令
     * @param packetIndex 包序号
     * @param keyData 密钥数据
     * @return 事件ID和状态(ESAM回复的数据)
     */
    public ServiceStatus<String> a5Command(byte packetIndex,String keyData){
        ServiceStatus<String> res=null;
        // Both branches follow the same pattern and differ only in which sender is used. Send
        // packetIndex with keyData, then on success hex-encode the first reply buffer, otherwise
        // wrap the GvApiResult.
        if (isGdProtocol()){
            try {
                List<byte[]> receiveData=new ArrayList<>();
                GvApiResult apiResult=gdProtocol.dispatcher.sendTaggedCommand(packetIndex,keyData,receiveData);
                if (apiResult==GvApiResult.SUCCESS){
                    String strData= Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                    res=new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),strData);
                }else {
                    res=new ServiceStatus<>(apiResult);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            try {
                List<byte[]> receiveData=new ArrayList<>();
                // As in the GD branch, an exception from get(0) or the send leaves res null.
                GvApiResult apiResult=preProtocol.session.sendHexCommand(packetIndex,keyData,receiveData);
                if (apiResult==GvApiResult.SUCCESS){
                    String strData=Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                    res=new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),strData);
                }else {
                    res=new ServiceStatus<>(apiResult);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * 发起复位认证请求
     * @return 事件ID和状态(ESAM回复的数据)
     */
    public ServiceStatus<String> issueAuth(){
        // Uses preProtocol whatever isGdProtocol reports.
        ServiceStatus<String> result=null;
        try {
            List<byte[]> receiveData=new ArrayList<>();
            // The request is the single byte 0xAB, and the reply must be tagged 0xBB. The count 3
            // is passed to parseResponse here as in cardReset and esamReset.
            GvApiResult apiResult=preProtocol.session.sender.send(new byte[]{(byte)0xAB},receiveData);
            if (apiResult==GvApiResult.SUCCESS){
                apiResult=preProtocol.session.builder.parseResponse((byte)0xBB,receiveData,3);
            }
            if (apiResult!=GvApiResult.SUCCESS){
                // A failure keeps the GvApiResult's code and message with null data.
                result=new ServiceStatus<>(apiResult.getCode(),apiResult.getMsg(),null);
            }else {
                String authData= Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                result = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),authData);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return result;
    }

    /**
     * 复位CPU认证卡
     * @return 事件ID和状态(ESAM回复的数据)
     */
    public ServiceStatus<String> cardReset(){
        ServiceStatus<String> result=null;
        // The GD frame is 0xA9 followed by a zero byte, while the PRE frame is 0xA9 alone. Both
        // expect a reply tagged 0xB9 and return its first buffer as hex.
        if (isGdProtocol()){
            try {
                List<byte[]> receiveData=new ArrayList<>();
                GvApiResult apiResult=gdProtocol.dispatcher.sender.send(new byte[]{(byte)0xA9,0},receiveData);
                if (apiResult==GvApiResult.SUCCESS){
                    // GD parses its reply through frameBuilder, whereas PRE uses its session
                    // builder.
                    apiResult=gdProtocol.dispatcher.frameBuilder.parseResponse((byte)0xB9,receiveData,3);
                }
                if (apiResult==GvApiResult.SUCCESS){
                    String cardReset= Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                    result = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),cardReset);
                }else {
                    result=new ServiceStatus<>(apiResult.getCode(),apiResult.getMsg(),null);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            try {
                List<byte[]> receiveData=new ArrayList<>();
                GvApiResult apiResult=preProtocol.session.sender.send(new byte[]{(byte)0xA9},receiveData);
                if (apiResult==GvApiResult.SUCCESS){
                    apiResult=preProtocol.session.builder.parseResponse((byte)0xB9,receiveData,3);
                }
                if (apiResult!=GvApiResult.SUCCESS){
                    result=new ServiceStatus<>(apiResult.getCode(),apiResult.getMsg(),null);
                }else {
                    String cardReset= Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                    result = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),cardReset);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        return result;
    }

    /**
     * 获取ESAM卡复位信息
     * @return 事件ID和状态(ESAM回复的数据)
     */
    public ServiceStatus<String> esamReset(){

        ServiceStatus<String> result=null;
        try {
            List<byte[]> receiveData=new ArrayList<>();
            // 0xAA is answered by a reply tagged 0xBA, and only preProtocol is used. A thrown
            // exception leaves result null.
            GvApiResult apiResult=preProtocol.session.sender.send(new byte[]{(byte)0xAA},receiveData);
            if (apiResult==GvApiResult.SUCCESS){
                apiResult=preProtocol.session.builder.parseResponse((byte)0xBA,receiveData,3);
            }
            if (apiResult!=GvApiResult.SUCCESS){
                result=new ServiceStatus<>(apiResult.getCode(),apiResult.getMsg(),null);
            }else {
                String esamResetData= Utils.binToHex(receiveData.get(0),0,receiveData.get(0).length);
                result = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),esamResetData);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return result;
    }

    /**
     * 固件升级
     * @param newFirmware 新固件
     * @param onUpdateCallback 升级的回调函数
     */
    public void update(byte[] newFirmware,OnUpdateCallback onUpdateCallback){
        // Returns nothing, so progress and the outcome reach the caller only through
        // onUpdateCallback.
        protocolApi.upgradeFirmware(newFirmware,onUpdateCallback);
    }

    /**
     * 写硬件SN号
     * @param hardwareId 硬件SN号
     * @return 事件ID和状态
     */
    public <T> ServiceStatus<T> writeSn(String hardwareId){
        ServiceStatus<T> result=null;
        if (isGdProtocol()){
            try {
                List<byte[]> receiveData=new ArrayList<>();
                // Sends hardwareId as hex under tag 0xC8. Reply data is ignored, and success
                // carries only the code.
                GvApiResult apiResult=gdProtocol.dispatcher.sendTaggedHexCommand((byte)0xC8,hardwareId,receiveData);
                if (apiResult==GvApiResult.SUCCESS){
                    result=new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
                }else {
                    result=new ServiceStatus<>(apiResult);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            try {
                List<byte[]> receiveData=new ArrayList<>();
                // The PRE path uses sendLoggedCommand with the same 0xC8 tag.
                GvApiResult apiResult=preProtocol.session.sendLoggedCommand((byte)0xC8,hardwareId,receiveData);
                if (apiResult==GvApiResult.SUCCESS){
                    result=new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
                }else {
                    result=new ServiceStatus<>(apiResult);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 打开ETC功能
     * @return 事件ID和状态
     */
    public ServiceStatus<String> openEtc(){
       // Tag 0xD4 with "00" opens ETC and with "01" closes it. Both always go through preProtocol.
       return preProtocol.sendCommand((byte)0xD4,"00");
    }

    /**
     * 关闭ETC功能
     * @return 事件ID和状态
     */
    public ServiceStatus<String> closeEtc(){
        return preProtocol.sendCommand((byte)0xD4,"01");
    }

    /**
     * 获取ETC工作状态
     * @return ETC工作状态
     */
    public ServiceStatus<Integer> getEtcStatus(){
        // The 0xD5 status query carries no payload, hence the null argument.
        ServiceStatus<String> status=preProtocol.sendCommand((byte)0xD5,null);
        // A failed query carries its error code and no data. The reply data is hex, so "0A" gives 10.
        if (status.getCode() != GvApiResult.SUCCESS.getCode()) {
            return new ServiceStatus<>(status.getCode(), status.getMessage(), null);
        }
        // No catch is present, so data that is null or not hex makes Integer.parseInt throw
        // NumberFormatException to the caller.
        return new ServiceStatus<>(status.getCode(), Integer.parseInt(status.getData(), 16));
    }

    /**
     * Load Credit Get MAC1
     * @param amount 充值金额
     * @param terminalNo 终端交易序列号
     * @param keyIndex Ka索引
     * @param keyVersion Ka版本
     * @return  圈存初始化命令的响应数据
     */
    public  ServiceStatus<String> loadCreditGetMac1(String terminalNab,int amount,String terminalNo,String pin,String keyIndex,String keyVersion){
        // Runs three APDU exchanges on gdProtocol only, stopping at the first failure and
        // returning its status. A thrown exception leaves result null.
        ServiceStatus<String> result=null;
        try {
            // 先选择 MF 再选择 ADF 1001
            String[] selectCommands=new String[]{"00A40000023F00","00A40000021001"};
            GvApiResult apiResult=gdProtocol.dispatcher.exchangeApdus(selectCommands);
            if (apiResult!=GvApiResult.SUCCESS){
                result=new ServiceStatus<>(apiResult);
            }else {
                // The amount is turned into 4 bytes and then 8 hex characters for the data field.
                String amountHex=Utils.binToHex(Utils.bigIntToBytes(amount,4),0,4);
                // The length field is "0" plus the PIN's byte count, so "123456" gives 6/2 = 3 and
                // "03". It stays two characters only while the count is 0 to 9.
                String pinLength="0"+pin.length()/2;
                // ISO 7816 VERIFY: CLA 00, INS 20, P1 P2 0000, then the length and the PIN.
                String[] commands=new String[]{"00200000"+pinLength+pin};
                apiResult=gdProtocol.dispatcher.exchangeApdus(commands);
                if (apiResult!=GvApiResult.SUCCESS){
                    result=new ServiceStatus<>(apiResult);
                }else {
                    // The length field 0B is 11 bytes, made of key version 1, amount 4 and
                    // terminalNo 6. For that length to match, keyVersion must be one hex byte and
                    // terminalNo six; keyIndex fills P2, and the trailing 10 asks for 16 reply
                    // bytes.
                    commands[0]="805000"+keyIndex+"0B"+keyVersion+amountHex+terminalNo+"10";
                    apiResult=gdProtocol.dispatcher.exchangeApdus(commands);
                    if (apiResult!=GvApiResult.SUCCESS){
                        result=new ServiceStatus<>(apiResult);
                    }else {
                        // The data is commands[0] read after exchangeApdus, so it is whatever the
                        // dispatcher leaves in that slot.
                        result=new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),commands[0]);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Load Credit Write Card
     * @param mac2Tac  MAC2 TAC码
     * @return  响应数据的前8位
     */
    public  ServiceStatus<String> loadCreditWriteCard(String mac2Tac){
        ServiceStatus<String> result=null;
        try {
            // The fixed length field 0B means mac2Tac must be 11 bytes, that is 22 hex characters.
            String[] commands=new String[]{"805200000B"+mac2Tac};
            GvApiResult apiResult=gdProtocol.dispatcher.exchangeApdus(commands);
            if (apiResult!=GvApiResult.SUCCESS){
                result=new ServiceStatus<>(apiResult);
            }else {
                // commands[0] is read after exchangeApdus, as in loadCreditGetMac1. If it is
                // shorter than 8 characters, substring throws, the catch prints it and result
                // stays null.
                String response=commands[0].substring(0,8);
                result=new ServiceStatus<>(GvApiResult.SUCCESS.getCode(),response);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

}
