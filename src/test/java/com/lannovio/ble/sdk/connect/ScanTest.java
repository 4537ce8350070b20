package com.lannovio.ble.sdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import obu.SimulatedObu;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private final List<String> found = new ArrayList<>();
    private int timeouts;
    private final OnBleScanCallback callback = new OnBleScanCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi) {
            found.add(device.getName() + "/" + device.getAddress() + "/" + rssi);
        }

        @Override
        public void onScanTimeout() {
            timeouts++;
        }
    };
    private ObuInterface obuInterface;
    private SimulatedObu near;
    private SimulatedObu far;
    private SimulatedObu other;

    @Before
    public void setUp() {
        obuInterface = ObuInterface.getInstance(ObuHost.reset());
        near = new SimulatedObu("ETC-01", "00:11:22:33:44:01", -60);
        far = new SimulatedObu("ETC-02", "00:11:22:33:44:02", -80);
        other = new SimulatedObu("BAND", "00:11:22:33:44:03", -50);
    }

    private List<String> scanOnce(Runnable start) {
        found.clear();
        start.run();
        near.advertise();
        far.advertise();
        other.advertise();
        near.advertise();
        ObuHost.runMainFor(Duration.ofMillis(10));
        obuInterface.stopScan();
        return new ArrayList<>(found);
    }

    @Test
    public void scanFiltersByNameAddressAndRssi() {
        assertEquals(List.of("ETC-01/00:11:22:33:44:01/-60", "ETC-02/00:11:22:33:44:02/-80",
                "BAND/00:11:22:33:44:03/-50"), scanOnce(() -> obuInterface.startScan(callback)));
        assertEquals(List.of("ETC-01/00:11:22:33:44:01/-60", "ETC-02/00:11:22:33:44:02/-80"),
                scanOnce(() -> obuInterface.startScan("ETC", callback)));
        assertEquals(List.of("ETC-02/00:11:22:33:44:02/-80"),
                scanOnce(() -> obuInterface.startScan("ETC", "00:11:22:33:44:02", callback)));
        assertEquals(List.of("ETC-01/00:11:22:33:44:01/-60"),
                scanOnce(() -> obuInterface.startScan("ETC", 70, callback)));
        assertEquals(0, timeouts);
    }

    @Test
    public void scanTimesOutAfterEveryRetryWindow() {
        ConfigFile.setScanTimeout(2000);
        ConfigFile.setScanNum(1);
        // out of range: the 2000 ms window stays
        obuInterface.setScanTimeout(1000);
        obuInterface.startScan("NONE", callback);
        near.advertise();
        ObuHost.runMainFor(Duration.ofMillis(3990));
        assertEquals(0, timeouts);
        ObuHost.runMainFor(Duration.ofMillis(20));
        assertEquals(1, timeouts);
        assertTrue(found.isEmpty());

        obuInterface.setScanTimeout(3000);
        obuInterface.startScan("NONE", callback);
        obuInterface.stopScan();
        ObuHost.runMainFor(Duration.ofSeconds(20));
        assertEquals(1, timeouts);
        assertFalse(obuInterface.scanManager.scanning);

        // a scan started again after a find counts only its own two windows
        obuInterface.startScan("ETC-01", callback);
        near.advertise();
        ObuHost.runMainFor(Duration.ofMillis(1000));
        obuInterface.startScan("NONE", callback);
        ObuHost.runMainFor(Duration.ofMillis(5990));
        assertEquals(1, timeouts);
        ObuHost.runMainFor(Duration.ofMillis(20));
        assertEquals(2, timeouts);
    }
}
