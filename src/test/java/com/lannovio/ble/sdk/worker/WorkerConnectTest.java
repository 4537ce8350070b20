/*
 * Runs ObuInterface connects over the BleWorker path against a SimulatedObu, and checks the
 * callback events, the protocol the SDK settles on and the data read back. setUp resets the host,
 * selects BLE_WORKER and makes a new unit. facade() then sets the WeChat flag on both ConfigFile
 * and the unit so that they agree, and connected() adds a blocking connect that must return 0.
 * Callback connects record strings such as connected, disconnect or fail plus a GvApiResult in
 * events, and the tests pump the main looper with ObuHost.runMainUntil until the expected entries
 * arrive.
 */
package com.lannovio.ble.sdk.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.protocol.pre.PreSendChannel;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import obu.SimulatedObu;

/** Connect and work through BleWorker, queued on WorkManager (BLE_IMPL_TYPE = BLE_WORKER). */
@RunWith(RobolectricTestRunner.class)
public class WorkerConnectTest {

    private static final String MAC = "00:11:22:33:44:66";

    private final ObuHost.ConnectEvents events = new ObuHost.ConnectEvents();
    private SimulatedObu obu;

    @Before
    public void setUp() {
        ObuHost.reset();
        ConfigFile.BLE_IMPL_TYPE = ConfigFile.BLE_WORKER;
        obu = new SimulatedObu("ETC-02", MAC, -55);
    }

    private ObuInterface facade(boolean wechat) {
        ConfigFile.mIsSupportWx = wechat;
        obu.wechat = wechat;
        return ObuInterface.getInstance(ObuHost.bluetoothOn());
    }

    private ObuInterface connected(boolean wechat) throws Exception {
        ObuInterface obuInterface = facade(wechat);
        assertEquals(0, ObuHost.offMain(() -> obuInterface.connectDevice(MAC)).getCode());
        return obuInterface;
    }

    @Test
    public void wechatConnectFindsAftermarketUnitThenDisconnects() {
        ObuInterface obuInterface = facade(true);
        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> !events.isEmpty());
        // A WeChat connect ends with only the connected event, the 33 GD protocol and a single
        // request logged by the unit.
        assertEquals(List.of("connected"), events);
        assertEquals(Protocol.PROTOCOL_33_GD, ConfigFile.mProtocol);
        assertEquals(1, obu.requests.size());

        obuInterface.disconnect();
        // The disconnect arrives as a second event on the same listener.
        ObuHost.runMainUntil(() -> events.size() == 2);
        assertEquals("disconnect", events.get(1));
    }

    @Test
    public void plainBlockingConnectSwitchesToPreInstalledUnit() throws Exception {
        obu.kind = SimulatedObu.Kind.PRE;
        obu.packetSize = 120;
        connected(false);
        // A unit of kind PRE moves the SDK to the pre-installed protocol, and its packet size of
        // 120 becomes PreSendChannel's chunk size.
        assertEquals(Protocol.PROTOCOL_33_PRE, ConfigFile.mProtocol);
        assertEquals(120, PreSendChannel.maxChunkSize);
    }

    @Test
    public void deviceInformationComesOverTheWorkerLink() throws Exception {
        ObuInterface obuInterface = connected(true);
        ServiceStatus<DeviceInformation> status = ObuHost.offMain(obuInterface::getDeviceInformation);
        assertEquals(0, status.getCode());
        DeviceInformation info = status.getData();
        // Both the serial number and the MAC come from the simulated unit; the MAC is the one
        // connected to.
        assertEquals(obu.sn, info.getSn());
        assertEquals(MAC, info.getDevAddress());
    }

    @Test
    public void cardInformationComesOverTheWorkerLink() throws Exception {
        ObuInterface obuInterface = connected(false);
        ServiceStatus<CardInformation> status = ObuHost.offMain(obuInterface::getCardInformation);
        assertEquals(0, status.getCode());
        // the card's files and purse, in several plain notifications a reply
        assertEquals("44012301000012345678", status.getData().getCardId());
        assertEquals(obu.card.balance, status.getData().getBalance());
    }

    @Test
    public void failedConnectsReportTheirCause() throws Exception {
        ObuInterface obuInterface = facade(true);
        ServiceStatus<Object> empty = ObuHost.offMain(() -> obuInterface.connectDevice(""));
        // An empty MAC is refused with DATA_PARAM_INVALID.
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), empty.getCode());

        // a silent unit never starts the WeChat auth: the shortened connect timeout ends it,
        // set in seconds on the facade, then in milliseconds on ConfigFile
        obu.silent = true;
        obuInterface.setConnectTimeout(3);
        // 3 seconds on the facade must act as 3000 ms, the same kind of window as the 1500 ms set
        // directly on ConfigFile.
        silentConnectFailsAfter(obuInterface, 3000);
        ConfigFile.setConnectTimeOut(1500);
        silentConnectFailsAfter(obuInterface, 1500);

        // plain mode: the link comes up, the handshake goes unanswered
        ConfigFile.mIsSupportWx = false;
        obu.wechat = false;
        events.clear();
        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> !events.isEmpty());
        // Plain mode fails with RECV_DATA_TIMEOUT, not the CONNECT_TIMEOUT of the WeChat cases.
        assertEquals(List.of("fail " + GvApiResult.RECV_DATA_TIMEOUT), events);
    }

    /**
     * Checks that a connect to the silent unit fails within 100 ms either side of ms, counted from
     * when BleWorker.connectStatus reaches 4: with ms at 3000, there is no event by 2900 ms and
     * the failure by 3100 ms.
     */
    private void silentConnectFailsAfter(ObuInterface obuInterface, long ms) {
        events.clear();
        obuInterface.connectDevice(MAC, events);
        // the link is up and waits for the WeChat auth
        ObuHost.runMainUntil(() -> BleWorker.connectStatus == 4);
        ObuHost.runMainFor(Duration.ofMillis(ms - 100));
        assertEquals(List.of(), events);
        ObuHost.runMainFor(Duration.ofMillis(200));
        assertEquals(List.of("fail " + GvApiResult.CONNECT_TIMEOUT), events);
    }

    @Test
    public void releaseResourcesDropsTheWorkAndTheLink() throws Exception {
        ObuInterface obuInterface = facade(false);
        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> !events.isEmpty());
        // releaseResources alone produces the disconnect event after connected, and it clears
        // BleWorker.gatt.
        obuInterface.releaseResources();
        ObuHost.runMainUntil(() -> events.size() == 2);
        assertEquals(List.of("connected", "disconnect"), events);
        assertNull(BleWorker.gatt);
        // the queue takes new work after it was cancelled and pruned
        assertEquals(0, ObuHost.offMain(() -> obuInterface.connectDevice(MAC)).getCode());
    }
}
