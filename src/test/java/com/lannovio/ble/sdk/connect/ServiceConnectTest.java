package com.lannovio.ble.sdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.protocol.pre.PreSendChannel;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.GattUuids;
import com.lannovio.ble.sdk.tools.Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import obu.SimulatedObu;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final ObuHost.ConnectEvents events = new ObuHost.ConnectEvents();
    private SimulatedObu obu;

    @Before
    public void setUp() {
        ObuHost.reset();
        obu = new SimulatedObu("ETC-01", MAC, -60);
    }

    private ObuInterface facade(boolean wechat) {
        ConfigFile.mIsSupportWx = wechat;
        obu.wechat = wechat;
        ObuInterface obuInterface = ObuInterface.getInstance(ObuHost.bluetoothOn());
        ObuHost.awaitService();
        return obuInterface;
    }

    @Test
    public void wechatConnectFindsAftermarketUnitThenDisconnects() {
        ObuInterface obuInterface = facade(true);
        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> !events.isEmpty());
        assertEquals(List.of("connected"), events);
        assertEquals(Protocol.PROTOCOL_33_GD, ConfigFile.mProtocol);
        assertEquals(1, obu.requests.size());

        obuInterface.disconnect();
        ObuHost.runMainUntil(() -> events.size() == 2);
        assertEquals("disconnect", events.get(1));
    }

    @Test
    public void plainBlockingConnectSwitchesToPreInstalledUnit() throws Exception {
        obu.kind = SimulatedObu.Kind.PRE;
        obu.packetSize = 120;
        ObuInterface obuInterface = facade(false);
        // a unit offering FF12 is not found under the configured FEE7 service
        obu.uuids = GattUuids.FF12_UUID;
        assertEquals(GvApiResult.NOT_FIND_SERVICE.getCode(),
                ObuHost.offMain(() -> obuInterface.connectDevice(MAC)).getCode());

        ConfigFile.mUuid = GattUuids.FF12_UUID;
        ServiceStatus<Object> status = ObuHost.offMain(() -> obuInterface.connectDevice(MAC));
        assertEquals(0, status.getCode());
        assertEquals(Protocol.PROTOCOL_33_PRE, ConfigFile.mProtocol);
        assertEquals(120, PreSendChannel.maxChunkSize);
    }

    @Test
    public void failedConnectsReportTheirCause() throws Exception {
        ObuInterface obuInterface = facade(true);
        ServiceStatus<Object> empty = ObuHost.offMain(() -> obuInterface.connectDevice(""));
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), empty.getCode());

        // a silent unit never starts the WeChat auth: the shortened connect timeout ends it
        obu.silent = true;
        obuInterface.setConnectTimeout(3);
        obuInterface.connectDevice(MAC, events);
        // the link is up and waits for the WeChat auth
        ObuHost.runMainUntil(() -> BleService.connectStatus == 4);
        ObuHost.runMainFor(Duration.ofMillis(2900));
        assertEquals(List.of(), events);
        ObuHost.runMainFor(Duration.ofMillis(200));
        assertEquals(List.of("fail " + GvApiResult.CONNECT_TIMEOUT), events);

        // plain mode: the link comes up, the handshake goes unanswered
        ConfigFile.mIsSupportWx = false;
        obu.wechat = false;
        ConfigFile.setConnectTimeOut(60000);
        events.clear();
        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> !events.isEmpty());
        assertEquals(List.of("fail " + GvApiResult.RECV_DATA_TIMEOUT), events);
        assertEquals(0, GvApiResult.SUCCESS.getCode());
    }

    @Test
    public void droppedLinkIsRetriedOnItsOwnTimer() {
        ObuInterface obuInterface = facade(false);
        // the first link drops at once, the retry is never answered, the last retry connects
        obu.nextLinks.addAll(List.of(SimulatedObu.Fate.DROP, SimulatedObu.Fate.DEAF));
        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> BleService.gattRetryCount == 1);
        ObuHost.runMainFor(Duration.ofMillis(5000));
        ObuHost.runMainUntil(() -> !events.isEmpty());
        assertEquals(List.of("connected"), events);
    }

    @Test
    public void disconnectQueriesAndReleaseUnbinds() throws Exception {
        ObuInterface obuInterface = facade(false);
        assertEquals(0, ObuHost.offMain(() -> obuInterface.connectDevice(MAC)).getCode());
        ServiceStatus<Object> last = ObuHost.offMain(obuInterface::disConnectDevice);
        assertEquals(0, last.getCode());

        obuInterface.connectDevice(MAC, events);
        ObuHost.runMainUntil(() -> !events.isEmpty());
        obuInterface.releaseResources();
        ObuHost.runMainUntil(() -> events.size() == 2);
        assertEquals(List.of("connected", "disconnect"), events);
        assertNull(obuInterface.serviceManager.bleService);
        obuInterface.releaseResources();
    }
}
