/*
 * Checks that the Protocol and GattUuids lookups are inverse maps. Every listed entry survives a
 * round trip through its name, and getProtocols covers every Protocol value. Unknown, wrongly
 * cased or null names throw IllegalStateException instead of yielding null.
 */
package com.lannovio.ble.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LookupTest {

    @Test
    public void protocolNamesMapBothWays() {
        for (Protocol protocol : Protocol.getProtocols()) {
            assertEquals(protocol, Protocol.toProtocol(Protocol.toName(protocol)));
        }
        assertEquals(Protocol.values().length, Protocol.getProtocols().size());
        assertEquals("33协议前装版", Protocol.toName(Protocol.PROTOCOL_33_PRE));
        assertThrows(IllegalStateException.class, () -> Protocol.toProtocol("未知协议"));
    }

    @Test
    public void gattUuidNamesMapBothWays() {
        for (GattUuids uuids : GattUuids.getUuids()) {
            assertEquals(uuids, GattUuids.toUuid(GattUuids.toString(uuids)));
        }
        // FEE7 and FF16 resolve to the entries whose read and service UUIDs are the
        // BleUuidConstants values.
        assertEquals(BleUuidConstants.fec8Uuid, GattUuids.toUuid("FEE7").getReadUuid());
        assertEquals(BleUuidConstants.ff16Uuid, GattUuids.toUuid("FF16").getServiceUuid());
        assertThrows(IllegalStateException.class, () -> GattUuids.toUuid("fee7"));
        assertThrows(IllegalStateException.class, () -> GattUuids.toString(null));
    }
}
