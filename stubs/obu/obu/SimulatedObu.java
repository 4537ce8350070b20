/*
 * Stand-in for the OBU, the ETC on-board unit this SDK talks to. The device is not rebuilt: this is
 * a plain simulated unit, in test scope, that the SDK's own code reaches through Robolectric's
 * Bluetooth shadows. It advertises, accepts a GATT connection, offers the configured service and
 * characteristics, runs the WeChat auth and init exchange, takes the app's 33-frames (plain or
 * wrapped in WeChat packets), hands each whole request to its responders and frames their replies.
 * Its own events come from its own thread, as a radio's would.
 */
package obu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.tools.BleUuidConstants;
import com.lannovio.ble.sdk.tools.GattUuids;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimulatedObu {

    /**
     * Answers one whole request (the payload of all its 33-frames): the reply payload, or null
     * when the request is not this responder's.
     */
    public interface Responder {
        byte[] answer(SimulatedObu obu, byte[] request);
    }

    public enum Kind { GD, PRE }

    /** What a GATT link meets: it drops at once, or it is never answered. */
    public enum Fate { DROP, DEAF }

    private static final int CMD_AUTH = 10001, CMD_DATA = 10002, CMD_INIT = 10003;
    private static final int CMD_AUTH_RESP = 20001, CMD_INIT_RESP = 20003, CMD_PHONE_DATA = 30001;

    public final String name;
    public final String address;
    public final int rssi;
    public final BluetoothDevice device;

    /** Aftermarket (GD) or pre-installed (PRE) unit, as told by the 0xA2 handshake. */
    public Kind kind = Kind.GD;
    /** PRE only: payload bytes per frame the unit takes, answered as LL = packetSize + 5. */
    public int packetSize = 100;
    /** WeChat-framed link (the SDK's default) or plain 33-frames. */
    public boolean wechat = true;
    /** ML protocol: BCC over the whole frame from byte 0. */
    public boolean ml;
    /** A silent unit connects its GATT link but never sends anything. */
    public volatile boolean silent;
    /** A noisy link: the next reply frame goes out with a spoiled BCC. */
    public volatile boolean spoilBcc;
    public GattUuids uuids = GattUuids.FEE7_UUID;
    /** Identity the unit reports. */
    public String sn = "OBU2026121500";
    public String version = "V1.2.5";
    public byte[] verId = {0x01, 0x02};
    public int battery = 90;
    public byte[] obuId = {0x44, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};
    /** The card in the unit's slot and the unit's ESAM. */
    public final SimulatedCard card = new SimulatedCard();
    /** Tried in order for each request; the first non-null reply is sent. */
    public final List<Responder> responders = new ArrayList<>();
    /** Every whole request received, for tests to look at. */
    public final List<byte[]> requests = new ArrayList<>();
    /** The fates of the next GATT links, one a link; a link with none connects. */
    public final Queue<Fate> nextLinks = new ConcurrentLinkedQueue<>();

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic readCharacteristic;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private int packetSeq;

    public SimulatedObu(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        responders.add(new MlCommands());
        responders.add(SimulatedObu::link);
        responders.add(new CardCommands());
        responders.add(new AuthCommands());
        responders.add(new ManagerCommands(this));
        responders.add(new TestCommands(this));
    }

    /** Sends one advertisement to every running LE scan. */
    public void advertise() {
        onRadio(() -> {
            for (BluetoothAdapter.LeScanCallback callback
                    : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, new byte[]{2, 1, 6});
            }
        });
    }

    /**
     * The unit's own exchanges: the bare 0xA2 handshake (GD answers a short version, PRE its
     * packet size and "OE") and the 0xAE queries of its identity and of the last result.
     */
    private static byte[] link(SimulatedObu obu, byte[] request) {
        if (request.length == 1 && request[0] == (byte) 0xA2) {
            return reply(0xB2, 0, obu.kind == Kind.GD ? new byte[]{0x01, 0x02, 0x05}
                    : new byte[]{0x01, (byte) (obu.packetSize + 5), 'O', 'E'});
        }
        if (request.length != 3 || request[0] != (byte) 0xAE) {
            return null;
        }
        switch (request[2] & 0xff) {
            case 0xC0:
                return tagged(0xBE, 0xC0, obu.sn.getBytes(StandardCharsets.US_ASCII));
            case 0xC1:
                return tagged(0xBE, 0xC1, obu.verId);
            case 0xC2:
                return tagged(0xBE, 0xC2, new byte[]{(byte) obu.battery});
            case 0xC3:
                return tagged(0xBE, 0xC3, new byte[0]);
            case 0xCC:
                return tagged(0xBE, 0xCC, obu.version.getBytes(StandardCharsets.US_ASCII));
            case 0xCD:
                return tagged(0xBE, 0xCD, obu.obuId);
            default:
                return null;
        }
    }

    /** A reply whose data opens with the sub-tag it answers. */
    public static byte[] tagged(int tag, int subTag, byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) subTag;
        System.arraycopy(data, 0, out, 1, data.length);
        return reply(tag, 0, out);
    }

    /** A GD/PRE reply: tag, status, data length, data. */
    public static byte[] reply(int tag, int status, byte[] data) {
        byte[] out = new byte[3 + data.length];
        out[0] = (byte) tag;
        out[1] = (byte) status;
        out[2] = (byte) data.length;
        System.arraycopy(data, 0, out, 3, data.length);
        return out;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(uuids.getServiceUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuids.getWriteUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuids.getReadUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(BleUuidConstants.clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));
        radio.execute(() -> {
            synchronized (this) {
                gatt = newGatt;
                app = appCallback;
                readCharacteristic = read;
                written.reset();
                request.reset();
            }
            // the app keeps the gatt only once connectGatt has returned
            pause(30);
            Fate fate = nextLinks.poll();
            if (fate == null) {
                shadow.notifyConnection(address);
            } else if (fate == Fate.DROP) {
                // a link that fails before it is up: the radio's error status, 133
                appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** Sees what the app writes, then lets the app's own callback run. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback appCallback;

        Link(BluetoothGattCallback appCallback) {
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            radio.execute(() -> onWritten(value));
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
            if (wechat) {
                radio.execute(() -> sendPacket(CMD_AUTH, BleProbuf.AuthRequest.newBuilder()
                        .setBaseRequest(BleProbuf.BaseRequest.getDefaultInstance()).build().toByteArray()));
            }
        }
    }

    private void onWritten(byte[] chunk) {
        written.write(chunk, 0, chunk.length);
        byte[] buffer = written.toByteArray();
        if (buffer.length < 4) {
            return;
        }
        int whole = wechat ? ((buffer[2] & 0xff) << 8 | (buffer[3] & 0xff)) : (buffer[3] & 0xff) + 5;
        if (buffer.length < whole) {
            return;
        }
        written.reset();
        if (!wechat) {
            onFrame(buffer);
            return;
        }
        int cmd = (buffer[4] & 0xff) << 8 | (buffer[5] & 0xff);
        byte[] body = Arrays.copyOfRange(buffer, 8, buffer.length);
        if (cmd == CMD_AUTH_RESP) {
            sendPacket(CMD_INIT, BleProbuf.InitRequest.newBuilder()
                    .setBaseRequest(BleProbuf.BaseRequest.getDefaultInstance()).build().toByteArray());
        } else if (cmd == CMD_PHONE_DATA) {
            try {
                onFrame(BleProbuf.SendDataRequest.parseFrom(body).getData().toByteArray());
            } catch (InvalidProtocolBufferException e) {
                written.reset();
            }
        } else if (cmd != CMD_INIT_RESP) {
            throw new IllegalStateException("unexpected WeChat command " + cmd);
        }
    }

    /** One 33-frame of a request; the last one (0 frames after it) completes the request. */
    private void onFrame(byte[] frame) {
        int len = frame[3] & 0xff;
        if (frame[0] != 0x33 || frame.length != len + 5 || bcc(frame, len + 4) != frame[len + 4]) {
            request.reset();
            return;
        }
        request.write(frame, 4, len);
        if ((frame[2] & 0x7f) != 0) {
            return;
        }
        byte[] whole = request.toByteArray();
        request.reset();
        synchronized (requests) {
            requests.add(whole);
        }
        if (silent) {
            return;
        }
        for (Responder responder : responders) {
            byte[] answer = responder.answer(this, whole);
            if (answer != null) {
                sendReply(frame[1], answer);
                return;
            }
        }
    }

    private byte bcc(byte[] frame, int end) {
        byte r = 0;
        for (int i = ml ? 0 : 1; i < end; i++) {
            r ^= frame[i];
        }
        return r;
    }

    /** Frames a reply: 15 payload bytes a frame when plain (one notification each), 95 in WeChat. */
    private void sendReply(byte seq, byte[] payload) {
        int max = wechat ? 95 : 15;
        int frames = Math.max(1, (payload.length + max - 1) / max);
        for (int i = 0; i < frames; i++) {
            int len = Math.min(max, payload.length - i * max);
            byte[] frame = new byte[len + 5];
            frame[0] = 0x33;
            frame[1] = seq;
            frame[2] = (byte) ((i == 0 ? 0x80 : 0) | (frames - 1 - i));
            frame[3] = (byte) len;
            System.arraycopy(payload, i * max, frame, 4, len);
            frame[len + 4] = (byte) (bcc(frame, len + 4) ^ (spoilBcc ? 0xFF : 0));
            spoilBcc = false;
            if (wechat) {
                sendPacket(CMD_DATA, BleProbuf.SendDataRequest.newBuilder()
                        .setBaseRequest(BleProbuf.BaseRequest.getDefaultInstance())
                        .setData(ByteString.copyFrom(frame)).build().toByteArray());
            } else {
                notifyApp(frame);
            }
        }
    }

    /** A WeChat packet: FE 01, whole length, command id, sequence, protobuf; 20 bytes a notification. */
    private void sendPacket(int cmd, byte[] body) {
        if (silent) {
            return;
        }
        byte[] packet = new byte[body.length + 8];
        packet[0] = (byte) 0xFE;
        packet[1] = 1;
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[4] = (byte) (cmd >> 8);
        packet[5] = (byte) cmd;
        packet[6] = (byte) (++packetSeq >> 8);
        packet[7] = (byte) packetSeq;
        System.arraycopy(body, 0, packet, 8, body.length);
        for (int i = 0; i < packet.length; i += 20) {
            notifyApp(Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20)));
        }
    }

    private synchronized void notifyApp(byte[] value) {
        readCharacteristic.setValue(value);
        app.onCharacteristicChanged(gatt, readCharacteristic);
    }

    private void onRadio(Runnable task) {
        try {
            radio.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
