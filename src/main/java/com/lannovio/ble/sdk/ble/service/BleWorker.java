/*
 * Connects to one BLE device as a WorkManager job and then runs the connection as a timer-driven
 * state machine on the main looper. doWork checks the address, resets the shared static state,
 * arms a GATT-connect timer and an overall connect timer, and opens the link. From there
 * gattCallback drives service discovery, notification setup through enableRxNotification and,
 * after the descriptor write, the handshake in handleConnectState. The connected, failed and
 * disconnected outcomes are posted through onConnectCallback so they are handled on the main
 * thread. Because almost all state is static, a new doWork replaces the previous connection's
 * gatt, timers and counters; sendData writes over the same gatt and waits for the flag set in
 * onCharacteristicWrite.
 */
package com.lannovio.ble.sdk.ble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lannovio.ble.sdk.ble.interfaces.ApduUtils;
import com.lannovio.ble.sdk.ble.interfaces.ProtocolInterface;
import com.lannovio.ble.sdk.ble.protocol.auth.ProtocolState;
import com.lannovio.ble.sdk.ble.protocol.ml.MlRecvBuffer;
import com.lannovio.ble.sdk.ble.protocol.pre.PreSendChannel;
import com.lannovio.ble.sdk.ble.protocol.pre.PreState;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.BleUuidConstants;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.TaskExecutor;
import com.lannovio.ble.sdk.utils.Utils;

import java.lang.reflect.Field;

/**
 * 蓝牙连接任务
 */
public class BleWorker extends Worker {

    private static final String TAG = "BleWorker";

    /** 连接超时时间ms */
    public static int connectTimeout = 15 * 1000;
    /** Gatt连接超时时间ms */
    public int connectGattTimeout = 5 * 1000;
    /** Gatt重连次数 */
    public static int gattRetryCount;
    /** 搜索服务超时时间ms */
    public int discoverServiceTimeout = 5 * 1000;
    /** 搜索服务重连次数 */
    public int discoverRetryCount;
    /**
     * Set true by handleConnectState once any outcome is reported; onConnectionStateChange reads
     * it to tell a drop after a finished connection (report disconnect) from a drop while still
     * connecting (retry).
     */
    public static boolean connectFinished = false;
    /** 已连接（握手完成） */
    private static final int ACTION_GATT_SHAKE_HANDS = 0;
    /** 连接中 */
    private static final int ACTION_GATT_CONNECTING = 1;
    /** Gatt已连接，搜索服务中 */
    private static final int ACTION_GATT_CONNECTED = 2;
    /** 服务搜索完成 */
    private static final int ACTION_GATT_SERVICES_DISCOVER = 3;
    /** 通知已开启 */
    private static final int ACTION_GATT_SERVICES_COMPLETE = 4;
    /** 连接失败 */
    private static final int ACTION_GATT_CONNECT_FAIL = 5;
    /** 断开连接 */
    private static final int ACTION_GATT_DISCONNECTED = 6;
    /** 连接状态 */
    public static int connectStatus;

    /**
     * All timeout runnables are posted here, so removeCallbacks in handleConnectState and
     * retryConnect can cancel them by instance.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These three are recreated by every doWork, so removeCallbacks only cancels the instances
     * currently stored in these fields.
     */
    public static GattRunnable gattRunnable;
    public static ConnectRunnable connectRunnable;
    public static DiscoverServicesRunnable discoverServicesRunnable;
    /**
     * Kept static so retryConnect can open a new link from a timer without the worker's input
     * data.
     */
    public static BluetoothDevice device;
    /**
     * Shared link handle; close() sets it to null, and sendData, disconnect and handleConnectState
     * check for null before using it.
     */
    public static BluetoothGatt gatt;
    public final BluetoothAdapter bluetoothAdapter;
    public final Context context;
    /** 蓝牙状态回调 */
    public static OnConnectCallback connectCallback;
    /** 数据接收回调 */
    public static RecvDataCallback recvDataCallback;
    /**
     * One executor per worker; dispatchReadData hands received bytes to it so recvDataCallback
     * does not run on the thread delivering GATT events.
     */
    public final TaskExecutor recvExecutor;
    /**
     * Volatile because onCharacteristicWrite sets it on the GATT callback thread while sendData
     * polls it on the caller's thread.
     */
    public static volatile boolean writeAckReceived = false;
    /** 最后结果 */
    public static GvApiResult lastResult = GvApiResult.ERROR;

    /** 回调主线程 */
    public static Handler callbackHandler = new Handler(Looper.getMainLooper());

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which doWork reports as
     * ADAPTER_INVALID.
     */
    public BleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        recvExecutor = new TaskExecutor();
    }

    /**
     * Returns success as soon as connectGatt is issued; whether the device actually connects is
     * reported later through connectCallback, driven by gattCallback and the timers.
     */
    @NonNull
    @Override
    public Result doWork() {
        String address = getInputData().getString("address");
        lastResult = GvApiResult.ERROR;
        if (TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            onConnectCallback(ACTION_GATT_CONNECT_FAIL);
            return Result.failure();
        }
        if (null == bluetoothAdapter) {
            lastResult = GvApiResult.ADAPTER_INVALID;
            onConnectCallback(ACTION_GATT_CONNECT_FAIL);
            return Result.failure();
        }
        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            onConnectCallback(ACTION_GATT_CONNECT_FAIL);
            return Result.failure();
        }

        Logger.log(Log.INFO, TAG, "开始连接：" + device.getName() + "  " + device.getAddress());
        connectFinished = false;
        connectStatus = ACTION_GATT_CONNECTING;
        // Allows two more GATT connect attempts and one more service discovery before the attempt
        // is failed.
        gattRetryCount = 2;
        discoverRetryCount = 1;
        writeAckReceived = false;
        // Clears protocol buffers and any gatt left from a previous connection before the new one
        // is opened.
        close();

        gattRunnable = new GattRunnable();
        discoverServicesRunnable = new DiscoverServicesRunnable();
        connectRunnable = new ConnectRunnable();

        // With the defaults, gattRunnable retries the link at 5 s and 10 s, and connectRunnable
        // fails the attempt at 15 s unless the handshake state was reached.
        mainHandler.postDelayed(gattRunnable, connectGattTimeout);
        mainHandler.postDelayed(connectRunnable, connectTimeout);

        // The TRANSPORT_LE overload exists from API 23 and forces an LE link on dual-mode devices;
        // older versions fall back to the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        if (gatt == null) {
            Logger.log(Log.INFO, TAG, "mBluetoothGatt == null");
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Shared by doWork and retryConnect, so every attempt passes through the same handlers; the
     * stack calls these off the main looper, while timers and reporting run on it.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.log(Log.INFO, TAG, "onConnectionStateChange status：" + status + ",newState：" + newState);
            // The GATT timer is cancelled and the discovery timer armed before discoverServices,
            // so a discovery that never answers is retried by discoverServicesRunnable.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log(Log.INFO, TAG, "gatt connect success");
                connectStatus = ACTION_GATT_CONNECTED;
                //关闭gatt超时重连
                mainHandler.removeCallbacks(gattRunnable);
                //搜索蓝牙服务
                mainHandler.postDelayed(discoverServicesRunnable, discoverServiceTimeout);
                if (null != BleWorker.gatt) {
                    BleWorker.gatt.discoverServices();
                }
            } else {
                // Any other state releases the gatt; a drop after a completed handshake is
                // reported as a disconnect, a drop while connecting triggers another attempt, and
                // a drop after a reported failure does nothing more.
                Logger.log(Log.INFO, TAG, "gatt newState not success");
                Logger.log(Log.INFO, TAG, "isFinishConnect：" + connectFinished + "  mConnectStatus：" + connectStatus);
                close();
                if (connectFinished && connectStatus == ACTION_GATT_SHAKE_HANDS) {
                    onConnectCallback(ACTION_GATT_DISCONNECTED);
                } else {
                    if (!connectFinished) {
                        retryConnect(BleWorker.this);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the flow continues in onDescriptorWrite; a failed status does nothing
            // here and leaves discoverServicesRunnable posted to retry or fail.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, TAG, "onServicesDiscovered success");
                //关闭搜索服务超时重连
                mainHandler.removeCallbacks(discoverServicesRunnable);
                connectStatus = ACTION_GATT_SERVICES_DISCOVER;
                GvApiResult result = enableRxNotification();
                if (result != GvApiResult.SUCCESS) {
                    lastResult = result;
                    onConnectCallback(ACTION_GATT_CONNECT_FAIL);
                }
            } else {
                Logger.log(Log.INFO, TAG, "onServicesDiscovered fail");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // sendData polls this flag; a failed write leaves it false, so sendData ends with
            // RECV_ACK_TIMEOUT.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, TAG, "onCharacteristicWrite success");
                writeAckReceived = true;
            } else {
                Logger.log(Log.INFO, TAG, "onCharacteristicWrite fail");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.log(Log.INFO, TAG, "onCharacteristicChanged success");
            dispatchReadData(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write ends link setup; without mIsSupportWx it reports ready at once,
            // which starts the handshake, otherwise only connectStatus advances and no callback is
            // posted here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, TAG, "onDescriptorWrite success");
                if (!ConfigFile.mIsSupportWx) {
                    onConnectCallback(ACTION_GATT_SHAKE_HANDS);
                } else {
                    connectStatus = ACTION_GATT_SERVICES_COMPLETE;
                }
            } else {
                Logger.log(Log.INFO, TAG, "onDescriptorWrite fail");
                lastResult = GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
                onConnectCallback(ACTION_GATT_CONNECT_FAIL);
            }
        }
    };

    /**
     * Only asks the stack to drop the link; the handle is released in close(), which the resulting
     * state change reaches through onConnectionStateChange.
     */
    public static synchronized void disconnect() {
        if (BleWorker.gatt != null) {
            BleWorker.gatt.disconnect();
            Logger.log(Log.INFO, TAG, "disconnect");
        }
    }

    /**
     * Protocol state is reset even when there is no gatt, so a new connection never starts with
     * data buffered from the previous one.
     */
    public static void close() {
        //清除数据
        ProtocolState.reset();
        PreState.reset();
        MlRecvBuffer.reset();
        if (BleWorker.gatt != null) {
            try { // 刷新设备缓存
                Logger.log(Log.INFO, TAG, "refresh清除缓存");
                // refresh is not public API, so it is invoked by reflection to drop cached
                // services so the next discovery reads them again; any failure is only logged and
                // close still runs.
                BleWorker.gatt.getClass().getMethod("refresh").invoke(BleWorker.gatt);
            } catch (Exception e) {
                Log.e("refreshServices()", "An exception occured while refreshing device");
            }
            BleWorker.gatt.close();
            BleWorker.gatt = null;
        }
    }

    /**
     * 发送数据
     */
    public static GvApiResult sendData(byte[] data) {
        // Blocks the calling thread for up to about 2.5 s, until onCharacteristicWrite reports
        // success or the deadline passes.
        if (null == data || data.length <= 0 || null == BleWorker.gatt) {
            return GvApiResult.SEND_DATA_INVALID;
        }
        BluetoothGattService service = BleWorker.gatt.getService(ConfigFile.mUuid.getServiceUuid());
        if (null == service) {
            return GvApiResult.NOT_FIND_SERVICE;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
        if (null == characteristic) {
            return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
        }
        Logger.log(Log.INFO, TAG, "sendData：" + Utils.binToHex(data, 0, data.length));
        characteristic.setValue(data);
        // A late acknowledgement of an earlier write must not count for this one.
        writeAckReceived = false;
        if (!BleWorker.gatt.writeCharacteristic(characteristic)) {
            return GvApiResult.WRITE_DATA_ERROR;
        }
        // The inner loop sleeps 1 ms per poll and gives up after 302 polls, then the outer loop
        // checks the 2500 ms deadline; an ack arriving at 400 ms is missed by the first round and
        // seen by the second.
        long startTime = System.currentTimeMillis();
        while (true) {
            if ((System.currentTimeMillis() - startTime) > 2500) {
                return GvApiResult.RECV_ACK_TIMEOUT;
            }
            int pollCount = 0;
            boolean ack;
            while (!(ack = writeAckReceived)) {
                Utils.delayms(1);
                if (pollCount++ > 300) {
                    break;
                }
            }
            // One ack is consumed by one write; one that comes between rounds is seen by the next.
            if (ack) {
                writeAckReceived = false;
                return GvApiResult.SUCCESS;
            }
            Utils.delayms(1);
        }
    }

    /**
     * 回调状态
     */
    public static void onConnectCallback(int status) {
        // Posting means the caller returns before the state is handled, and several posted states
        // run one after another in posting order.
        callbackHandler.post(() -> handleConnectState(status));
    }

    /**
     * 处理连接状态回调
     */
    public static void handleConnectState(int status) {
        // Marking finished and removing all three timers first stops later timers or link changes
        // from starting a retry.
        connectFinished = true;
        mainHandler.removeCallbacks(gattRunnable);
        mainHandler.removeCallbacks(discoverServicesRunnable);
        mainHandler.removeCallbacks(connectRunnable);

        switch (status) {
            case ACTION_GATT_SHAKE_HANDS:
                //33协议要在此完成握手获取设备最大分包字节
                if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD
                        || ConfigFile.mProtocol == Protocol.PROTOCOL_33_PRE) {
                    // The handshake runs synchronously on the main looper; a non-zero code becomes
                    // lastResult through valueOf, and the failure is posted as a separate
                    // handleConnectState call.
                    Logger.log(Log.INFO, TAG, "蓝牙连接成功-》握手");
                    connectStatus = ACTION_GATT_SHAKE_HANDS;
                    GvApiResult result = GvApiResult.SUCCESS;

                    ServiceStatus<String> handshakeStatus = ProtocolInterface.protocolApi.handshake();
                    // A failed or missing handshake status is reported as its own result; the shared
                    // SUCCESS constant is never changed.
                    if (handshakeStatus == null || handshakeStatus.getCode() != 0) {
                        result = handshakeStatus == null ? GvApiResult.ERROR : GvApiResult.valueOf(handshakeStatus.getCode());
                    } else {
                        String reply = handshakeStatus.getData();
                        if (reply != null && reply.length() >= 8) {
                            // Worked example: a reply of "xx64yyyy" reads hex "64" = 100 from
                            // chars 2–3, and 100 − 5 gives maxChunkSize 95. At least 8 chars are
                            // required because chars 2–8 are read.
                            PreSendChannel.maxChunkSize = Integer.parseInt(reply.substring(2, 4), 16) - 5;
                            // 设备返回分包长度表示前装设备
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_PRE;
                            // Chars 4–8 only choose which log line is printed; both branches keep
                            // PROTOCOL_33_PRE.
                            String model = Utils.hexToStr(reply.substring(4, 8));
                            if ("OE".equals(model)) {
                                Logger.log(Log.INFO,TAG, "前装自定义协议，分包长度：" + PreSendChannel.maxChunkSize + "字节");
                            } else {
                                Logger.log(Log.INFO,TAG, "前装北京协议，分包长度：" + 95 + "字节");
                            }
                        } else {
                            // 没有返回分包长度表示后装 OBU
                            PreSendChannel.maxChunkSize = 95;
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
                            Logger.log(Log.INFO,TAG, "后装OBU，分包长度：" + PreSendChannel.maxChunkSize + "字节");
                        }
                        // 根据握手结果重新创建协议实例
                        ProtocolInterface.protocolApi = ApduUtils.createProtocol();
                    }
                    // A failed handshake returns here, before connectStatus, connection priority
                    // or onConnected are touched.
                    if (result != GvApiResult.SUCCESS) {
                        lastResult = result;
                        onConnectCallback(ACTION_GATT_CONNECT_FAIL);
                        return;
                    }
                }
                // Protocols other than the two 33 variants reach this point directly, with no
                // handshake.
                connectStatus = ACTION_GATT_SHAKE_HANDS;
                //请求高优先级连接, unless the link dropped and close() cleared the gatt meanwhile
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gatt != null) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                Logger.log(Log.INFO, TAG, "蓝牙连接成功");
                // With no callback registered, success is only logged.
                if (connectCallback != null) {
                    Logger.log(Log.INFO, TAG, "蓝牙协议：" + ConfigFile.mProtocol.toString());
                    connectCallback.onConnected();
                }
                break;
            case ACTION_GATT_CONNECT_FAIL:
                // disconnect asks for the drop; when the state change arrives, connectFinished is
                // true and the status is not SHAKE_HANDS, so gattCallback closes the gatt without
                // retrying or reporting again.
                connectStatus = ACTION_GATT_CONNECT_FAIL;
                disconnect();
                if (null != lastResult) {
                    Logger.log(Log.INFO, TAG, "蓝牙连接失败：" + lastResult.getMsg());
                    if (connectCallback != null) {
                        connectCallback.onConnectFail(lastResult);
                    }
                }
                break;
            case ACTION_GATT_DISCONNECTED:
                // 监听到蓝牙断开连接
                connectStatus = ACTION_GATT_DISCONNECTED;
                // Posted from onConnectionStateChange after close(), so the gatt is normally
                // already null and disconnect() does nothing in that path.
                Logger.log(Log.INFO, TAG, "蓝牙断开连接");
                disconnect();
                if (connectCallback != null) {
                    connectCallback.onDisconnect();
                }
                break;
        }
    }

    /**
     * 重连Gatt服务
     */
    public static void retryConnect(BleWorker worker) {
        // Callers close the old gatt first, so each retry opens a fresh link; the discovery timer
        // is cancelled because the new link restarts discovery, and an exhausted count fails with
        // CONNECT_GATT_ERROR.
        if (gattRetryCount > 0) {
            mainHandler.removeCallbacks(discoverServicesRunnable);
            Logger.log(Log.ERROR, TAG, "重新搜索Gatt服务");
            gattRetryCount--;
            // The timer of the attempt that failed is replaced, not left to close this one early.
            mainHandler.removeCallbacks(gattRunnable);
            mainHandler.postDelayed(gattRunnable, worker.connectGattTimeout);
            // This reuses gattCallback, so the retried connection goes through the same state
            // machine, and the LE transport as doWork does.
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(worker.context, false, worker.gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(worker.context, false, worker.gattCallback);
        } else {
            Logger.log(Log.ERROR, TAG, "连接Gatt服务超时,连接失败");
            lastResult = GvApiResult.CONNECT_GATT_ERROR;
            onConnectCallback(ACTION_GATT_CONNECT_FAIL);
        }
    }

    /**
     * Returns SUCCESS once the descriptor write is queued; its outcome arrives in
     * onDescriptorWrite. PROTOCOL_TY enables notifications on the read characteristic, every other
     * protocol indications.
     */
    public GvApiResult enableRxNotification() {
        if (null == gatt) {
            return GvApiResult.GATT_IS_NULL;
        }
        // 打印所有服务
        for (BluetoothGattService service : gatt.getServices()) {
            Logger.log(Log.INFO, TAG, "服务UUID：" + service.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Logger.log(Log.INFO, TAG, "特征值UUID：" + characteristic.getUuid().toString());
            }
        }
        BluetoothGattService service = gatt.getService(ConfigFile.mUuid.getServiceUuid());
        if (null == service) {
            return GvApiResult.NOT_FIND_SERVICE;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
        if (null == characteristic) {
            return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
        }
        // This only enables local delivery for the write characteristic; only the read
        // characteristic gets its client configuration descriptor written.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(ConfigFile.mUuid.getReadUuid());
        if (null == readCharacteristic) {
            return GvApiResult.NOT_FIND_READ_CHARACTERISTIC;
        }
        gatt.setCharacteristicNotification(readCharacteristic, true);
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(BleUuidConstants.clientConfigUuid);
        if (null == descriptor) {
            return GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
        }
        if (ConfigFile.mProtocol == Protocol.PROTOCOL_TY) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        if (!gatt.writeDescriptor(descriptor)) {
            return GvApiResult.WRITE_DESCRIPTOR_ERROR;
        }
        return GvApiResult.SUCCESS;
    }

    /**
     * 设置连接超时时间，ms
     */
    public void setConnectTimeout(int timeout) {
        // The timeout is static, so it applies to every worker and takes effect the next time
        // doWork posts connectRunnable.
        BleWorker.connectTimeout = timeout;
    }

    /**
     * 设置Gatt连接超时时间，ms
     */
    public void setConnectGattTimeout(int timeout) {
        // Instance value; retryConnect reads it through the worker it is given, so it applies to
        // this worker's later retries.
        this.connectGattTimeout = timeout;
    }

    /**
     * 设置服务搜索超时时间，ms
     */
    public void setDiscoverServiceTimeout(int timeout) {
        this.discoverServiceTimeout = timeout;
    }

    /**
     * 设置蓝牙状态回调
     */
    public static void setOnConnectCallback(OnConnectCallback callback) {
        connectCallback = callback;
    }

    /**
     * 设置数据接收回调
     */
    public static void setRecvDataCallback(RecvDataCallback callback) {
        recvDataCallback = callback;
    }

    /**
     * 通过反射读取对象字段
     */
    public static Object readField(Object target, String fieldName) {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones; any failure, including a missing field, is rethrown unchecked through sneakyThrow.
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 分发读取数据
     */
    public final void dispatchReadData(BluetoothGattCharacteristic characteristic) {
        // Only data from the read characteristic is passed on; empty values are dropped, and
        // recvDataCallback is checked when the task runs, not when it is queued.
        if (ConfigFile.mUuid.getReadUuid().equals(characteristic.getUuid())) {
            // read characteristic
            byte[] value = characteristic.getValue();
            if (value.length > 0) {
                recvExecutor.backgroundExecutor.execute(() -> {
                    if (null != recvDataCallback) {
                        recvDataCallback.onRecvData(value);
                    }
                });
            }
        }
    }

    /**
     * 不声明地抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked exception escapes without a throws clause; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...), it never
        // returns.
        throw (T) thrown;
    }

    /**
     * 搜索服务超时重连
     */
    public class DiscoverServicesRunnable implements Runnable {

        @Override
        public void run() {
            // With the default single retry, discovery is retried once after
            // discoverServiceTimeout and the next expiry fails the attempt with
            // DISCOVER_SERVICES_ERROR.
            if (discoverRetryCount > 0) {
                Logger.log(Log.ERROR, TAG, "重新搜索蓝牙服务");
                discoverRetryCount--;
                mainHandler.postDelayed(discoverServicesRunnable, discoverServiceTimeout);
                if (null != gatt) {
                    gatt.discoverServices();
                }
            } else {
                Logger.log(Log.ERROR, TAG, "搜索蓝牙服务超时,连接失败");
                lastResult = GvApiResult.DISCOVER_SERVICES_ERROR;
                onConnectCallback(ACTION_GATT_CONNECT_FAIL);
            }
        }
    }

    /**
     * 连接gatt超时任务
     */
    public class GattRunnable implements Runnable {

        @Override
        public void run() {
            // Closing first releases the pending link before retryConnect opens a new one.
            close();
            retryConnect(BleWorker.this);
        }
    }

    /**
     * 连接超时任务
     */
    public static class ConnectRunnable implements Runnable {

        @Override
        public void run() {
            // Static and stateless, so it only reads connectStatus; once the handshake state is
            // reached it does nothing, and handleConnectState removes it on any reported outcome.
            if (connectStatus != ACTION_GATT_SHAKE_HANDS) {
                Logger.log(Log.ERROR, TAG, "蓝牙连接超时");
                lastResult = GvApiResult.CONNECT_TIMEOUT;
                //连接超时
                onConnectCallback(ACTION_GATT_CONNECT_FAIL);
            }
        }
    }
}
