/*
 * Manages one BLE GATT connection at a time inside a bound Android service. connect() resets
 * shared state, arms timeout runnables on the main handler and opens GATT; the callback then
 * discovers services, enables notification or indication on the configured characteristics, and
 * posts a result that handleConnectState reports to connectCallback. The connection state lives in
 * static fields shared by the instance code, the runnables and the static helpers. sendData writes
 * to the write characteristic and polls ackReceived, which onCharacteristicWrite sets. Incoming
 * packets on the read characteristic go to recvDataCallback through mRecvExecutor, and
 * init(context) must be called before connect because connectGatt uses mContext.
 */
package com.lannovio.ble.sdk.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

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
import java.util.List;

public class BleService extends Service {

    // 日志级别
    private static final int LEVEL_INFO = 4;
    /**
     * These two values match the android.util.Log priorities INFO (4) and ERROR (6).
     */
    private static final int LEVEL_ERROR = 6;

    // 连接回调状态
    private static final int RECV_CONNECT_SUCCESS = 0;
    /**
     * These codes travel through onConnectCallback to the switch in handleConnectState; any other
     * value only clears the timers and sets finishConnect.
     */
    private static final int RECV_CONNECT_FAIL = 5;
    private static final int RECV_CONNECT_DISCONNECT = 6;

    // 蓝牙连接状态值
    private static final int CONNECT_STATUS_OPEN = 0;
    /**
     * connectStatus starts at 0x00, which equals CONNECT_STATUS_OPEN. OPEN is set only in
     * handleConnectState on success, and ConnectRunnable reports a timeout for every other value.
     */
    private static final int CONNECT_STATUS_CONNECTING = 1;
    private static final int CONNECT_STATUS_CONNECTED = 2;
    private static final int CONNECT_STATUS_SERVICE = 3;
    private static final int CONNECT_STATUS_WX_CONNECTING = 4;
    private static final int CONNECT_STATUS_CLOSE = 5;
    private static final int CONNECT_STATUS_DISCONNECT = 6;

    // 重试次数
    private static final int GATT_RETRY_COUNT = 2;
    /**
     * connect() loads these into gattRetryCount and discoverRetryCount. That allows two GATT
     * reopens and one extra discoverServices call before failure is reported.
     */
    private static final int GATT_DISCOVER_RETRY_COUNT = 1;

    /**
     * This is read once in the constructor. getDefaultAdapter returns null on hardware without
     * Bluetooth, and connect() checks for that.
     */
    public final BluetoothAdapter mBluetoothAdapter;   // 蓝牙Adapter
    /**
     * onCharacteristicReceived passes every packet to its backgroundExecutor instead of calling
     * recvDataCallback inline.
     */
    public final TaskExecutor mRecvExecutor = new TaskExecutor();    // 接收数据任务线程池
    public static BluetoothDevice mBluetoothDevice;    // 连接的蓝牙设备
    public static BluetoothGatt mBluetoothGatt;    // Gatt
    public static OnConnectCallback connectCallback = null;    // 连接回调接口
    public static RecvDataCallback recvDataCallback = null;    // 接收数据回调接口
    /**
     * All timeouts are in milliseconds. With the defaults, three GATT attempts that each time out
     * reach 5000 + 5000 + 5000 = 15000 ms, the moment connectRunnable is also due.
     */
    public static int connectTimeout = 15000;   // 连接超时时间
    public int connectGattTimeout = 5000;   // 搜索Gatt服务超时时间
    public int discoverServicesTimeout = 5000;   // 搜索蓝牙服务超时时间
    public static int connectStatus = 0x00;    // 蓝牙连接状态
    public static int gattRetryCount = 0;  // 搜索Gatt服务重连次数
    /**
     * While this is false, a dropped GATT link triggers a retry. Once handleConnectState sets it,
     * a drop on an open link is reported as a disconnect.
     */
    public static boolean finishConnect = false;   // 一次蓝牙连接结束标志
    /**
     * Every RECV_CONNECT_FAIL post sets this first, so onConnectFail receives the reason.
     */
    public static GvApiResult lastResult = GvApiResult.ERROR;  // 保存连接中间状态
    public static GattRunnable gattRunnable = null;    // 搜索Gatt服务
    public static DiscoverServicesRunnable discoverServicesRunnable = null;     // 搜索蓝牙服务
    public static ConnectRunnable connectRunnable = null;  // 蓝牙连接超时
    public int discoverRetryCount = 0;     // 搜索蓝牙服务重试次数
    public Context mContext;
    /**
     * It is volatile because the GATT callback writes it while sendData polls it on the caller's
     * thread.
     */
    public static volatile boolean ackReceived = false;    // 写入确认标志

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());  // 主线程
    /**
     * This also uses the main looper, so handleConnectState and the handshake it calls run on the
     * main thread.
     */
    public static Handler callbackHandler = new Handler(Looper.getMainLooper());   // 回调线程

    public BleService() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void init(Context context) {
        mContext = context;
    }

    // 发起连接
    public boolean connect(String address) {
        Logger.log("BleService-connect:" + address);
        // A stale reason from an earlier attempt is cleared before validation can replace it.
        lastResult = GvApiResult.ERROR;

        if (TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            onConnectCallback(RECV_CONNECT_FAIL);
            return false;
        }

        if (mBluetoothAdapter == null) {
            lastResult = GvApiResult.ADAPTER_INVALID;
            onConnectCallback(RECV_CONNECT_FAIL);
            return false;
        }

        // The address was validated above, so getRemoteDevice is not handed a malformed string.
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            onConnectCallback(RECV_CONNECT_FAIL);
            return false;
        }

        Logger.log(LEVEL_INFO, "BleService", "开始连接：" + mBluetoothDevice.getName()
                + "  " + mBluetoothDevice.getAddress());

        // All per-attempt state is rearmed before close(), so the retry budgets start full: 2 GATT
        // reopens and 1 rediscovery.
        finishConnect = false;
        connectStatus = CONNECT_STATUS_CONNECTING;
        gattRetryCount = GATT_RETRY_COUNT;
        discoverRetryCount = GATT_DISCOVER_RETRY_COUNT;
        ackReceived = false;

        // 重置连接
        close();

        // New runnables replace the static ones, and later removeCallbacks calls match by these
        // references.
        gattRunnable = new GattRunnable();
        discoverServicesRunnable = new DiscoverServicesRunnable();
        connectRunnable = new ConnectRunnable();

        // 等待回调超时
        mainHandler.postDelayed(gattRunnable, connectGattTimeout);
        mainHandler.postDelayed(connectRunnable, connectTimeout);

        // On API 23 and above the LE transport is forced; on older releases the system chooses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, gattCallback);
        }

        // The timers are still posted at this point, so gattRunnable will later close and retry. A
        // true return only means the attempt started; the outcome arrives through connectCallback.
        if (mBluetoothGatt == null) {
            Logger.log(LEVEL_INFO, "BleService", "mBluetoothGatt == null");
            return false;
        }

        return true;
    }

    /**
     * This only requests a disconnect. The gatt stays open until close() runs from the resulting
     * state-change callback.
     */
    public static synchronized void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            Logger.log(LEVEL_INFO, "BleService", "disconnect");
        }
    }

    public static void close() {
        // Protocol and receive-buffer state is reset even when no gatt exists, so each new
        // connection starts parsing from scratch.
        ProtocolState.reset();
        PreState.reset();
        MlRecvBuffer.reset();

        if (mBluetoothGatt != null) {
            try {
                // 清除缓存
                Logger.log(LEVEL_INFO, "BleService", "refresh清除缓存");
                // refresh is a hidden BluetoothGatt method that clears the cached service table so
                // the next discovery reads the device again. Any failure is logged and ignored,
                // and close() still runs.
                mBluetoothGatt.getClass().getMethod("refresh").invoke(mBluetoothGatt);
            } catch (Exception e) {
                Log.e("refreshServices()", "An exception occured while refreshing device");
            }

            // After this, mBluetoothGatt is null, so sendData returns SEND_DATA_INVALID until a
            // new connection opens.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The first loop only logs what was discovered. The lookups that follow return the first
     * missing piece as a specific error, and SUCCESS means only that the descriptor write was
     * queued; its result arrives in onDescriptorWrite.
     */
    public GvApiResult enableRxNotification() {
        if (mBluetoothGatt == null) {
            return GvApiResult.GATT_IS_NULL;
        }

        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            final String serviceUuid = gattService.getUuid().toString();
            Logger.log(LEVEL_INFO, "BleService", "服务UUID：" + serviceUuid);
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                final String uuid = gattCharacteristic.getUuid().toString();
                Logger.log(LEVEL_INFO, "BleService", "特征值UUID：" + uuid);
            }
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(ConfigFile.mUuid.getServiceUuid());
        if (gattService == null) {
            return GvApiResult.NOT_FIND_SERVICE;
        }
        BluetoothGattCharacteristic gattWriteCharacteristic = gattService.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
        if (gattWriteCharacteristic == null) {
            return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
        }
        // setCharacteristicNotification only enables local delivery. The remote side starts
        // sending only after the client configuration descriptor below is written.
        mBluetoothGatt.setCharacteristicNotification(gattWriteCharacteristic, true);

        BluetoothGattCharacteristic recvCharacteristic =
                gattService.getCharacteristic(ConfigFile.mUuid.getReadUuid());
        if (recvCharacteristic == null) {
            return GvApiResult.NOT_FIND_READ_CHARACTERISTIC;
        }
        mBluetoothGatt.setCharacteristicNotification(recvCharacteristic, true);

        // 读需要设置descriptor
        BluetoothGattDescriptor descriptor = recvCharacteristic.getDescriptor(BleUuidConstants.clientConfigUuid);
        // PROTOCOL_TY devices are asked for notifications, and every other protocol is asked for
        // indications.
        if (descriptor == null) {
            return GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
        }
        if (ConfigFile.mProtocol == Protocol.PROTOCOL_TY) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        if (mBluetoothGatt.writeDescriptor(descriptor)) {
            return GvApiResult.SUCCESS;
        } else {
            return GvApiResult.WRITE_DESCRIPTOR_ERROR;
        }
    }

    /**
     * This fires when discovery has not completed in time. With discoverRetryCount at 1, the first
     * firing re-arms itself and rediscovers, and the second reports DISCOVER_SERVICES_ERROR, about
     * 10000 ms after the link came up with the defaults.
     */
    public class DiscoverServicesRunnable implements Runnable {
        @Override
        public void run() {
            if (discoverRetryCount > 0) {
                Logger.log(LEVEL_ERROR, "BleService", "重新搜索蓝牙服务");
                discoverRetryCount--;
                mainHandler.postDelayed(discoverServicesRunnable, discoverServicesTimeout);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            } else {
                Logger.log(LEVEL_ERROR, "BleService", "搜索蓝牙服务超时,连接失败");
                lastResult = GvApiResult.DISCOVER_SERVICES_ERROR;
                onConnectCallback(RECV_CONNECT_FAIL);
            }
        }
    }

    /**
     * This fires when no STATE_CONNECTED arrives within connectGattTimeout. The old gatt is
     * released before retryConnectGatt opens a new one.
     */
    public class GattRunnable implements Runnable {
        @Override
        public void run() {
            close();
            retryConnectGatt(BleService.this);
        }
    }

    /**
     * This is the overall deadline for the whole attempt. It is normally removed in
     * handleConnectState before it can fire.
     */
    public static class ConnectRunnable implements Runnable {
        @Override
        public void run() {
            if (connectStatus != CONNECT_STATUS_OPEN) {
                Logger.log(LEVEL_ERROR, "BleService", "蓝牙连接超时");
                lastResult = GvApiResult.CONNECT_TIMEOUT;
                onConnectCallback(RECV_CONNECT_FAIL);
            }
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On connect, the GATT timer is swapped for the discovery timer before discovery starts.
        // On any other state, close() runs first; an open, finished link is then reported as a
        // disconnect, and an unfinished attempt is retried. A finished attempt in any other state,
        // such as CLOSE after a reported failure, gets no further action.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log(LEVEL_INFO, "BleService", "gatt connect success");

                connectStatus = CONNECT_STATUS_CONNECTED;

                mainHandler.removeCallbacks(gattRunnable);
                mainHandler.postDelayed(discoverServicesRunnable, discoverServicesTimeout);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            } else {
                Logger.log(LEVEL_INFO, "BleService", "gatt newState not success");
                Logger.log(LEVEL_INFO, "BleService", "isFinishConnect："
                        + finishConnect + "  mConnectStatus：" + connectStatus);

                // 连接失败，重置状态
                close();

                if (finishConnect && connectStatus == CONNECT_STATUS_OPEN) {
                    onConnectCallback(RECV_CONNECT_DISCONNECT);
                } else if (!finishConnect) {
                    retryConnectGatt(BleService.this);
                }
            }
        }

        // A failed status only logs. The discovery timer stays armed and later retries or reports
        // failure.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(LEVEL_INFO, "BleService", "onServicesDiscovered success");
                mainHandler.removeCallbacks(discoverServicesRunnable);
                connectStatus = CONNECT_STATUS_SERVICE;
                GvApiResult result = enableRxNotification();
                if (result != GvApiResult.SUCCESS) {
                    lastResult = result;
                    onConnectCallback(RECV_CONNECT_FAIL);
                }
            } else {
                Logger.log(LEVEL_INFO, "BleService", "onServicesDiscovered fail");
            }
        }

        // Only a successful write releases sendData. A failed write leaves it polling until
        // RECV_ACK_TIMEOUT.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(LEVEL_INFO, "BleService", "onCharacteristicWrite success");
                ackReceived = true;
            } else {
                Logger.log(LEVEL_INFO, "BleService", "onCharacteristicWrite fail");
            }
        }

        // Filtering by the read UUID is done in onCharacteristicReceived.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.log(LEVEL_INFO, "BleService", "onCharacteristicChanged success");
            onCharacteristicReceived(characteristic);
        }

        // With mIsSupportWx set, only the status changes here: no callback is posted and the
        // connect timer stays armed.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(LEVEL_INFO, "BleService", "onDescriptorWrite success");
                if (!ConfigFile.mIsSupportWx) {
                    onConnectCallback(RECV_CONNECT_SUCCESS);
                } else {
                    connectStatus = CONNECT_STATUS_WX_CONNECTING;
                }
            } else {
                Logger.log(LEVEL_INFO, "BleService", "onDescriptorWrite fail");
                lastResult = GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
                onConnectCallback(RECV_CONNECT_FAIL);
            }
        }
    };

    /**
     * Posting, rather than calling, serialises outcomes on callbackHandler in order. Several
     * failure posts can therefore queue up behind each other.
     */
    public static void onConnectCallback(final int connectState) {
        callbackHandler.post(() -> handleConnectState(connectState));
    }

    public static void setOnConnectCallback(final OnConnectCallback callback) {
        connectCallback = callback;
    }

    public static void setRecvDataCallback(final RecvDataCallback callback) {
        recvDataCallback = callback;
    }

    /**
     * Empty data or a missing gatt returns SEND_DATA_INVALID. Otherwise the caller is held for up
     * to about 2500 ms while the write confirmation is awaited.
     */
    public static GvApiResult sendData(final byte[] data) {
        if (data != null && data.length > 0 && mBluetoothGatt != null) {
            final BluetoothGattService gattService = mBluetoothGatt.getService(ConfigFile.mUuid.getServiceUuid());
            if (gattService == null) {
                return GvApiResult.NOT_FIND_SERVICE;
            }

            final BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
            if (gattCharacteristic == null) {
                return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
            }

            Logger.log(LEVEL_INFO, "BleService", "sendData：" + Utils.binToHex(data, 0, data.length));

            gattCharacteristic.setValue(data);
            // A true result only means the write was queued. Completion comes later in
            // onCharacteristicWrite on another thread, which sets ackReceived; a late confirm of an
            // earlier write is cleared first.
            ackReceived = false;
            if (mBluetoothGatt.writeCharacteristic(gattCharacteristic)) {
                // 等待写入确认，总超时2500ms
                long startTime = System.currentTimeMillis();
                int i;
                int cnt;
                // The outer loop is limited to 2500 ms of wall-clock time. Each inner pass polls
                // the write-confirm flag about once per millisecond and gives up after cnt passes
                // 300, which is roughly 300 ms. A confirm that comes between passes is seen by the
                // next pass.
                while (true) {
                    if (System.currentTimeMillis() - startTime > 2500) {
                        return GvApiResult.RECV_ACK_TIMEOUT;
                    }

                    i = 0;
                    cnt = 0;
                    while (true) {
                        if (ackReceived) {
                            i = 1;
                            break;
                        }
                        cnt = i;
                        Utils.delayms(1);
                        i++;
                        if (cnt > 300) {
                            i = 0;
                            break;
                        }
                    }

                    // i stays 1 only when the flag was seen. Clearing the flag lets the next write
                    // start from false.
                    if (i != 0) {
                        ackReceived = false;
                        return GvApiResult.SUCCESS;
                    }
                    Utils.delayms(1);
                }
            } else {
                // A false return means the stack did not queue the write, so no wait takes place.
                return GvApiResult.WRITE_DATA_ERROR;
            }
        }

        return GvApiResult.SEND_DATA_INVALID;
    }

    /**
     * The outcome is final once this runs: finishConnect is set and all three timers are removed
     * before the switch, so no timer fires after a reported result.
     */
    public static void handleConnectState(int state) {
        final String TAG = "BleService";
        finishConnect = true;
        mainHandler.removeCallbacks(gattRunnable);
        mainHandler.removeCallbacks(discoverServicesRunnable);
        mainHandler.removeCallbacks(connectRunnable);

        switch (state) {
            case RECV_CONNECT_SUCCESS:
                if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD || ConfigFile.mProtocol == Protocol.PROTOCOL_33_PRE) {
                    Logger.log(LEVEL_INFO, TAG, "握手，判断设备类型");
                    GvApiResult result = GvApiResult.SUCCESS;
                    // Setting OPEN before the handshake means a drop during the handshake is
                    // reported as a disconnect by onConnectionStateChange.
                    connectStatus = CONNECT_STATUS_OPEN;

                    // For example, data "0064…" gives 0x64 = 100, so maxChunkSize is 95 and the
                    // protocol becomes PROTOCOL_33_PRE; the next four hex characters change only
                    // the log line. Data shorter than 8 characters, including empty, selects
                    // PROTOCOL_33_GD with 95.
                    ServiceStatus<String> handshakeStatus = ProtocolInterface.protocolApi.handshake();
                    // A failed or missing handshake status is reported as its own result; the shared
                    // SUCCESS constant is never changed.
                    if (handshakeStatus == null || handshakeStatus.getCode() != 0) {
                        result = handshakeStatus == null ? GvApiResult.ERROR : GvApiResult.valueOf(handshakeStatus.getCode());
                    } else {
                        String data = handshakeStatus.getData();
                        if (data != null && data.length() >= 8) {
                            PreSendChannel.maxChunkSize = Integer.parseInt(data.substring(2, 4), 16) - 5;
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_PRE;
                            if ("OE".equals(Utils.hexToStr(data.substring(4, 8)))) {
                                Logger.log(LEVEL_INFO, TAG, "前装自定义协议，分包长度：" + PreSendChannel.maxChunkSize + "字节");
                            } else {
                                Logger.log(LEVEL_INFO, TAG, "前装北京协议，分包长度：" + PreSendChannel.maxChunkSize + "字节");
                            }
                        } else {
                            PreSendChannel.maxChunkSize = 95;
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
                            Logger.log(LEVEL_INFO, TAG, "后装OBU，分包长度：" + PreSendChannel.maxChunkSize + "字节");
                        }
                        // protocolApi is replaced only after mProtocol has been updated.
                        ProtocolInterface.protocolApi = ApduUtils.createProtocol();
                    }

                    // A failure posts RECV_CONNECT_FAIL and skips the success steps; that case
                    // then requests the disconnect.
                    if (result != GvApiResult.SUCCESS) {
                        lastResult = result;
                        onConnectCallback(RECV_CONNECT_FAIL);
                        break;
                    }
                }

                connectStatus = CONNECT_STATUS_OPEN;
                // The link may have dropped, and close() cleared the gatt, before this ran.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothGatt != null) {
                    // CONNECTION_PRIORITY_HIGH asks the stack for a shorter connection interval.
                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }

                Logger.log(LEVEL_INFO, TAG, "蓝牙连接成功");
                if (connectCallback != null) {
                    Logger.log(LEVEL_INFO, TAG, "蓝牙协议：" + ConfigFile.mProtocol.toString());
                    connectCallback.onConnected();
                }
                break;
            // Only a disconnect is requested here. The close() in onConnectionStateChange then
            // sees finishConnect true and status CLOSE, and does nothing further.
            case RECV_CONNECT_FAIL:
                connectStatus = CONNECT_STATUS_CLOSE;
                disconnect();

                if (lastResult != null) {
                    Logger.log(LEVEL_INFO, TAG, "蓝牙连接失败：" + lastResult.getMsg());
                    if (connectCallback != null) {
                        connectCallback.onConnectFail(lastResult);
                    }
                }
                break;
            case RECV_CONNECT_DISCONNECT:
                // When posted from onConnectionStateChange, close() has already nulled
                // mBluetoothGatt, so this disconnect() call has no effect.
                connectStatus = CONNECT_STATUS_DISCONNECT;
                Logger.log(LEVEL_INFO, TAG, "蓝牙断开连接");
                disconnect();
                if (connectCallback != null) {
                    connectCallback.onDisconnect();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This is static but needs the service for its context, callback and timeout. The count steps
     * 2, 1, 0, so the third call reports CONNECT_GATT_ERROR. Callers close the previous gatt
     * first, and mBluetoothDevice comes from connect().
     */
    public static void retryConnectGatt(BleService bleService) {
        if (gattRetryCount > 0) {
            // The discovery timer is removed so that a rediscovery does not run against the gatt
            // about to be replaced.
            mainHandler.removeCallbacks(discoverServicesRunnable);
            Logger.log(LEVEL_ERROR, "BleService", "重新搜索Gatt服务");
            gattRetryCount--;
            // The timer of the attempt that failed is replaced, not left to close this one early.
            mainHandler.removeCallbacks(gattRunnable);
            mainHandler.postDelayed(gattRunnable, bleService.connectGattTimeout);
            // Retries use the LE transport, as connect() does on API 23 and above.
            mBluetoothGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? mBluetoothDevice.connectGatt(bleService.mContext, false, bleService.gattCallback,
                    BluetoothDevice.TRANSPORT_LE)
                    : mBluetoothDevice.connectGatt(bleService.mContext, false, bleService.gattCallback);
        } else {
            // This is reached when no retries remain.
            Logger.log(LEVEL_ERROR, "BleService", "连接Gatt服务超时,连接失败");
            lastResult = GvApiResult.CONNECT_GATT_ERROR;
            onConnectCallback(RECV_CONNECT_FAIL);
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses. Any failure,
     * checked or not, is rethrown unwrapped by rethrow.
     */
    public static Object readField(final Object obj, final String fieldName) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // 不经包装重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates as is, and callers
        // can write "throw rethrow(t)".
        throw (T) thrown;
    }

    /**
     * A new value applies only to timers posted afterwards; one already pending keeps its old
     * delay.
     */
    public void setConnectGattTimeout(int timeout) {
        this.connectGattTimeout = timeout;
    }


    /**
     * As with the GATT timeout, a pending discovery timer is not rescheduled.
     */
    public void setDiscoverServiceTimeout(int timeout) {
        this.discoverServicesTimeout = timeout;
    }


    /**
     * This binder is for in-process binding: clients call getService() to reach this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public final IBinder localBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Packets on other characteristics and empty packets are dropped. The callback is read once
     * into a local, so clearing it concurrently cannot fail between the check and the call.
     */
    public final void onCharacteristicReceived(final BluetoothGattCharacteristic characteristic) {
        if (ConfigFile.mUuid.getReadUuid().equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data.length > 0) {
                mRecvExecutor.backgroundExecutor.execute(() -> {
                    RecvDataCallback callback = recvDataCallback;
                    if (callback != null) {
                        callback.onRecvData(data);
                    }
                });
            }
        }
    }
}
