/*
 * Checks that the ObuInterface and EtcInterface facades read device data, card files, transaction
 * records and pass-through APDU replies from a SimulatedObu, and that they authenticate the
 * device, running each scenario once per unit kind. Every test first calls plain(), which resets
 * ObuHost and builds the unit the facades will find, and then connects by MAC. All blocking facade
 * calls go through offMain, so the main looper stays free to deliver the Bluetooth callbacks. The
 * unit field is kept so a test can spoil replies or look into the simulated card's state after a
 * call.
 */
package com.lannovio.ble.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.lannovio.ble.sdk.ObuHost.offMain;

import android.content.Context;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.interfaces.BaseInterface;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.manager.impl.TestInterface;
import com.lannovio.ble.sdk.manager.impl.pre.EtcInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import obu.SimulatedObu;
import obu.SimulatedObu.Kind;

/** Device data, card data, APDU pass-through and device authentication, on GD and PRE units. */
@RunWith(RobolectricTestRunner.class)
public class ObuDataTest {

    /**
     * Must match the address the SimulatedObu is built with, since connect() dials it directly
     * without scanning.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * A 16-byte key written as 32 hex digits; authentication() derives a wrong key from it by
     * turning every F into 0.
     */
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /**
     * Set by plain(); each test reads or alters the unit it made there.
     */
    private SimulatedObu unit;

    /** A plain-mode unit of that kind, and the host reset; facades are made from the context. */
    private Context plain(Kind kind) {
        // The reset comes first so that the facade singletons made afterwards see a fresh host
        // context.
        Context context = ObuHost.reset();
        // Cleared along with the unit's wechat flag, so the SDK and the unit both use the plain
        // link.
        ConfigFile.mIsSupportWx = false;
        unit = new SimulatedObu("ETC-01", MAC, -60);
        unit.wechat = false;
        unit.kind = kind;
        return context;
    }

    private static void connect(BaseInterface facade) throws Exception {
        ObuHost.awaitService();
        // Code 0 is success; the connect blocks, so it runs off the main thread.
        assertEquals(0, offMain(() -> facade.connectDevice(MAC)).getCode());
    }

    /**
     * Shared by both kinds: the values the simulated unit reports, checked field by field from
     * getDeviceInformation.
     */
    private static void assertDevice(DeviceInformation device) {
        assertEquals("ETC-01", device.getDevName());
        assertEquals(MAC, device.getDevAddress());
        assertEquals("0102", device.getVerId());
        assertEquals("V1.2.5", device.getVersion());
        assertEquals("5A", device.getBattery());
        assertEquals("OBU2026121500", device.getSn());
    }

    @Test
    public void deviceDataOfGdUnit() throws Exception {
        ObuInterface obu = ObuInterface.getInstance(plain(Kind.GD));
        connect(obu);
        assertEquals("V1.2.5", offMain(obu::getVersion).getData());
        assertEquals("OBU2026121500", offMain(obu::getSn).getData());
        assertEquals("4401020304050607", offMain(obu::getObuId).getData());
        assertEquals("4554432D3031", offMain(obu::getActStatus).getData()); // the Bluetooth name
        assertDevice(offMain(obu::getDeviceInformation).getData());
    }

    @Test
    public void deviceDataOfPreUnit() throws Exception {
        EtcInterface etc = EtcInterface.getInstance(plain(Kind.PRE));
        connect(etc);
        assertEquals("V1.2.5", offMain(etc::getVersion).getData());
        assertEquals("OBU2026121500", offMain(etc::getSn).getData());
        assertEquals("4401020304050607", offMain(etc::getObuId).getData());
        assertEquals("01", offMain(etc::getActStatus).getData()); // activated: the ESAM's tear flag
        assertDevice(offMain(etc::getDeviceInformation).getData());
        // the ETC status, then a reply spoilt on the way: its error, not a crash
        ObuHost.runMainFor(Duration.ofMillis(150));
        assertEquals(1, (int) offMain(etc::getEtcStatus).getData());
        // From here on the unit corrupts the BCC of its replies, so the status read fails with the
        // BCC error code instead of giving data.
        unit.spoilBcc = true;
        assertEquals(GvApiResult.DATA_BCC_VERIFY_ERROR.getCode(), offMain(etc::getEtcStatus).getCode());
    }

    @Test
    public void cardDataOfGdUnit() throws Exception {
        cardData(Kind.GD);
    }

    @Test
    public void cardDataOfPreUnit() throws Exception {
        cardData(Kind.PRE);
    }

    /**
     * Runs through ObuInterface even on a PRE unit, so the card readers must work on both protocol
     * branches.
     */
    private void cardData(Kind kind) throws Exception {
        ObuInterface obu = ObuInterface.getInstance(plain(kind));
        connect(obu);
        // the version, not the 0xA2 handshake reply, on either kind of unit
        assertEquals("V1.2.5", offMain(obu::getVersion).getData());
        CardInformation card = offMain(obu::getCardInformation).getData();
        assertEquals("B9E3B6AB44010001", card.getProvider());
        assertEquals("44012301000012345678", card.getCardId());
        assertEquals("20330101", card.getExpiredDate());
        assertEquals("粤B12345", card.getVehicleNumber());
        assertEquals("01", card.getVehicleModel());
        assertEquals(12345, card.getBalance());

        SystemInformation system = offMain(obu::getSystemInformation).getData();
        assertEquals("广东粤通", system.getProvider());
        assertEquals("4401230100001234", system.getSerialNumber());
        assertEquals("01", system.getTearFlag());

        CardOwner owner = offMain(obu::getCardOwnerInformation).getData();
        // The name and licence fields may carry padding, so they are trimmed before the
        // comparison.
        assertEquals("张三", owner.getOwnerName().trim());
        assertEquals("440101199001011234", owner.getOwnerLicenseNumber().trim());

        // count stops the reading, then the FFFF record does
        List<CardTransactionRecord> two = offMain(() -> obu.getTransactionRecord("123456", 2)).getData();
        // With a count of 2 the reader stops after two records, although the card holds three.
        assertEquals(2, two.size());
        assertEquals("0003", two.get(0).getOnlineSn());
        assertEquals("1500", two.get(0).getTransAmount());
        assertEquals("20260103", two.get(1).getTransDate());
        // A count of 9 yields only 3, because the reading ends at the fourth record, which is
        // marked FFFF.
        assertEquals(3, offMain(() -> obu.getTransactionRecord("123456", 9)).getData().size());
        // a wrong PIN: the card's status word, two tries left
        assertEquals(0x63C2, offMain(() -> obu.getTransactionRecord("654321", 9)).getCode());
        // The failed verify leaves the card's counter at 2, which matches the low nibble of
        // 0x63C2.
        assertEquals(2, unit.card.pinTries);
    }

    @Test
    public void apduPassThroughOnGdUnit() throws Exception {
        passThrough(Kind.GD);
    }

    @Test
    public void apduPassThroughOnPreUnit() throws Exception {
        passThrough(Kind.PRE);
    }

    /**
     * Both facades are built from one context before connecting, and the TestInterface is then
     * used without a connect of its own.
     */
    private void passThrough(Kind kind) throws Exception {
        Context context = plain(kind);
        ObuInterface obu = ObuInterface.getInstance(context);
        TestInterface test = TestInterface.getInstance(context);
        connect(obu);
        // the facade made last gets its protocol branch once the handshake's change is posted
        ObuHost.runMainFor(Duration.ofMillis(150));

        String[] card = {"00A40000021001", "805C000204"};
        // cardCommand writes each APDU's response back into the array in place of the command, as
        // the next assert shows.
        assertEquals(0, offMain(() -> obu.cardCommand(card)).getCode());
        // The second response is the balance 00003039, which is 12345, followed by the status word
        // 9000.
        assertArrayEquals(new String[]{"9000", "000030399000"}, card);
        String[] esam = {"00A40000023F00", "00B0810004"};
        assertEquals(0, offMain(() -> obu.esamCommand(esam)).getCode());
        // Only the last response is checked; the first slot holds the SELECT's reply.
        assertEquals("B9E3B6AB9000", esam[1]);
        String[] cos = {"00A40000021001", "00B0950A02"};
        // cosCommand fills its array in place as well, here with the card's reply 4401 plus 9000.
        assertEquals(0, offMain(() -> test.cosCommand((byte) 0, cos)).getCode());
        assertEquals("44019000", cos[1]);

        int invalid = GvApiResult.DATA_PARAM_INVALID.getCode();
        // An empty command list is rejected as an invalid parameter by both pass-through paths.
        assertEquals(invalid, offMain(() -> obu.cardCommand(new String[0])).getCode());
        assertEquals(invalid, offMain(() -> test.cosCommand((byte) 0, new String[0])).getCode());
        // a command the card does not know: its status word is the code
        ServiceStatus<String[]> unknown = offMain(() -> obu.cardCommand(new String[]{"00A40000021001", "0084000008"}));
        // 0x6D00 is the ISO 7816 status word for an instruction the card does not support; the
        // facade reports it as the code and gives no data.
        assertEquals(0x6D00, unknown.getCode());
        assertNull(unknown.getData());
    }

    @Test
    public void deviceAuthenticationOnGdUnit() throws Exception {
        authentication(Kind.GD);
    }

    @Test
    public void deviceAuthenticationOnPreUnit() throws Exception {
        authentication(Kind.PRE);
    }

    private void authentication(Kind kind) throws Exception {
        ObuInterface obu = ObuInterface.getInstance(plain(kind));
        connect(obu);
        // A good key with an eight-digit key id succeeds, and the unit records that id.
        assertEquals(0, offMain(() -> obu.intAuthDev(KEY, "0000A001")).getCode());
        assertEquals("0000A001", unit.card.authenticatedKeyId);
        // A four-digit key id is refused as an invalid parameter.
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), offMain(() -> obu.intAuthDev(KEY, "A001")).getCode());
        // A wrong key fails verification, and the recorded id stays at the one from the earlier
        // success.
        assertEquals(GvApiResult.VERIFY_ERROR.getCode(), offMain(() -> obu.intAuthDev(KEY.replace('F', '0'), "0000A002")).getCode());
        assertEquals("0000A001", unit.card.authenticatedKeyId);
    }
}
