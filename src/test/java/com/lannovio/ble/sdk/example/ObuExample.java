/*
 * Walks through the SDK as an app would use it: scan for a name prefix, connect to the first unit
 * found, read device and card information, then disconnect and release. The scan callback captures
 * the first address found. The test drives the main looper until that happens, because scan
 * results are delivered there. The blocking calls then run off the main thread, and their output
 * is printed rather than asserted.
 */
package com.lannovio.ble.sdk.example;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import obu.SimulatedObu;

/**
 * The README's example: the SDK used as an app uses it, against the simulated OBU. ObuHost does
 * only the host's part (Bluetooth on, the main looper driven, blocking calls off the main thread).
 */
@RunWith(RobolectricTestRunner.class)
public class ObuExample {

    @Test
    public void run() throws Exception {
        Context context = ObuHost.reset();
        SimulatedObu unit = new SimulatedObu("ETC-DEMO", "00:11:22:33:44:55", -58);

        ObuInterface obu = ObuInterface.getInstance(context);
        ObuHost.awaitService();

        AtomicReference<String> address = new AtomicReference<>();
        // "ETC" is the name filter; the unit's name ETC-DEMO starts with it.
        obu.startScan("ETC", new OnBleScanCallback() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi) {
                System.out.println("found " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
                // compareAndSet keeps the first address found, even if more results arrive.
                address.compareAndSet(null, device.getAddress());
            }

            @Override
            public void onScanTimeout() {
                System.out.println("no OBU found");
            }
        });
        // Advertising starts after the scan, so the scan is already running when the unit appears.
        unit.advertise();
        ObuHost.runMainUntil(() -> address.get() != null);
        // Scanning is stopped before connecting.
        obu.stopScan();

        ServiceStatus<Object> connected = ObuHost.offMain(() -> obu.connectDevice(address.get()));
        System.out.println("connect: " + connected);

        ServiceStatus<DeviceInformation> device = ObuHost.offMain(obu::getDeviceInformation);
        System.out.println("device: " + device.getData());

        ServiceStatus<CardInformation> card = ObuHost.offMain(obu::getCardInformation);
        System.out.println("card: " + card.getData());

        obu.disconnect();
        // releaseResources follows disconnect and comes last of all.
        obu.releaseResources();
        System.out.println("released");
    }
}
