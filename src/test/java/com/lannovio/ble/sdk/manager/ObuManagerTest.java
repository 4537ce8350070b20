/*
 * Tests ObuManager on a GD unit reached over a plain link. It covers the manager's delegation to
 * the same reads and pass-through as ObuInterface, and its own cryptographic commands for load
 * requests, tac handling, ESAM activation and signed file data. Expected answers are built with
 * the ManagerCommands helpers under the unit's device key, so each test compares the manager's
 * string with what the unit should compute. tac() builds the input those commands take, and
 * fields() builds the data-and-MAC string they return, joined by an ampersand. connect() runs
 * before each test, so every test starts on a freshly reset host with a connected unit.
 */
package com.lannovio.ble.sdk.manager;

import static com.lannovio.ble.sdk.ObuHost.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.obu.ObuManager;
import com.lannovio.ble.sdk.tools.ConfigFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

import obu.ManagerCommands;
import obu.SimulatedCard;
import obu.SimulatedObu;

/** ObuManager's own commands and its facade, on a GD unit over a plain link. */
@RunWith(RobolectricTestRunner.class)
public class ObuManagerTest {

    private static final String MAC = "00:11:22:33:44:77";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * The 16-byte session key that each tac carries, enciphered under the device key.
     */
    private static final byte[] SESSION_KEY = HEX.parseHex("0F0E0D0C0B0A09080706050403020100");
    /** The forwarded APDU: SELECT of the card's ADF. */
    private static final byte[] SELECT_ADF = HEX.parseHex("00A40000021001");

    private SimulatedObu unit;
    /**
     * The simulated card's device key, read after the unit is made; every expected MAC, signature
     * and cipher uses it.
     */
    private byte[] key;
    private ObuManager manager;

    @Before
    public void connect() throws Exception {
        Context app = ObuHost.reset();
        ConfigFile.mIsSupportWx = false;
        manager = ObuManager.getInstance(app);
        unit = new SimulatedObu("ETC-02", MAC, -60);
        unit.wechat = false;
        key = unit.card.deviceKey;
        ObuHost.awaitService();
        assertEquals(0, offMain(() -> manager.connectDevice(MAC)).getCode());
    }

    /** A tac: 01 L field, then 02 L the session key block under the device key and a time stamp, then its MAC. */
    private byte[] tac(byte[] field, byte[] macKey) {
        // The session key is zero-padded to 96 bytes before it is enciphered, and the 16-byte
        // stamp follows it in the block.
        byte[] block = concat(ManagerCommands.encipher(key, Arrays.copyOf(SESSION_KEY, 96)),
                HEX.parseHex("20260115" + "00".repeat(12)));
        // Each length is one byte. The trailing MAC is computed over the block alone, under
        // macKey, so a test can pass a wrong key to spoil it.
        return concat(new byte[]{1, (byte) field.length}, field, new byte[]{2, (byte) block.length}, block,
                ManagerCommands.mac(macKey, block));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The two fields C8 and C9 answer: the data and the unit's MAC over it. */
    private String fields(byte[] data) {
        return HEX.formatHex(data) + "&" + HEX.formatHex(ManagerCommands.mac(key, data));
    }

    @Test
    public void facadeDelegatesToTheUnit() throws Exception {
        assertEquals("V1.2.5", offMain(manager::getVersion).getData());
        assertEquals("OBU2026121500", offMain(manager::getSn).getData());
        assertEquals("4401020304050607", offMain(manager::getObuId).getData());
        assertEquals("4554432D3032", offMain(manager::getActStatus).getData()); // the Bluetooth name, as ObuInterface's
        assertEquals(0, offMain(() -> manager.intAuthDev(HEX.formatHex(key), "0000A001")).getCode());
        assertEquals("0000A001", unit.card.authenticatedKeyId);
        assertEquals("OBU2026121500", offMain(manager::getDeviceInformation).getData().getSn());
        assertEquals(12345, offMain(manager::getCardInformation).getData().getBalance());
        assertEquals("4401230100001234", offMain(manager::getSystemInformation).getData().getSerialNumber());
        String[] card = {"00A40000021001", "805C000204"};
        assertArrayEquals(new String[]{"9000", "000030399000"}, offMain(() -> manager.cardCommand(card)).getData());
        String[] esam = {"00A40000023F00", "00B0810004"};
        assertEquals("B9E3B6AB9000", offMain(() -> manager.esamCommand(esam)).getData()[1]);
        // disConnectDevice returns 0; the facade then disconnects, and the test waits on the main
        // looper until BleService reports status 6.
        assertEquals(0, offMain(manager::disConnectDevice).getCode());
        manager.disconnect();
        ObuHost.runMainUntil(() -> BleService.connectStatus == 6);
    }

    @Test
    public void loadCreditRequestOverTheMoney() throws Exception {
        // 1000 fen and the card's 12345
        assertEquals(fields(HEX.parseHex("000003E800003039")),
                offMain(() -> manager.loadCreditT0reqData("000003E8")).getData());
    }

    @Test
    public void transA1SendsTheWholeTac() throws Exception {
        byte[] field = HEX.parseHex("0102030405060708");
        // The whole leading field comes back, with the unit's MAC.
        assertEquals(fields(field), offMain(() -> manager.transA1(HEX.formatHex(tac(field, key)))).getData());
    }

    @Test
    public void newTransA1DropsTheLast16BytesOfTheLeadingField() throws Exception {
        // 8 bytes of the 24-byte field are kept; the 16 EE bytes are dropped.
        byte[] field = HEX.parseHex("0102030405060708" + "EE".repeat(16));
        assertEquals(fields(Arrays.copyOf(field, 8)),
                offMain(() -> manager.newTransA1(HEX.formatHex(tac(field, key)))).getData());
    }

    @Test
    public void recentTransA1ForwardsTheDecipheredApduAndSignsItsResponse() throws Exception {
        // The leading field is the SELECT APDU enciphered under the session key; the unit
        // deciphers it with the key that the block imports.
        String tac = HEX.formatHex(tac(ManagerCommands.encipher(SESSION_KEY, SELECT_ADF), key));
        String result = offMain(() -> manager.recentTransA1(tac)).getData();
        // The forwarded SELECT reached the card.
        assertEquals(SimulatedCard.ADF, unit.card.selected);
        byte[] signed = HEX.parseHex("DA01CA0110" + "31323334353637383132333435363738" + "9000");
        // The expected result is the card's 9000, then, after the ampersand, the signature over
        // the signed block and a trailing 9000.
        assertEquals("9000&" + HEX.formatHex(ManagerCommands.sign(key, signed)) + "9000", result);
    }

    @Test
    public void failedRecentTransA1StepReturnsItsResult() throws Exception {
        byte[] selectAdf = ManagerCommands.encipher(SESSION_KEY, SELECT_ADF);
        String selectTac = HEX.formatHex(tac(selectAdf, key));
        // key import: the key block's MAC under another key
        String badMac = HEX.formatHex(tac(selectAdf, new byte[16]));
        // The MAC is made under a zero key, so the step fails with 0x6988, the ISO 7816 word for
        // bad secure messaging data.
        assertEquals(0x6988, offMain(() -> manager.recentTransA1(badMac)).getCode());
        // decipher: nothing to decipher
        assertEquals(0x6700, offMain(() -> manager.recentTransA1(HEX.formatHex(tac(new byte[0], key)))).getCode());
        // the forwarded APDU: no card in the slot
        unit.card.present = false;
        assertEquals(GvApiResult.READ_CARD_ERROR.getCode(), offMain(() -> manager.recentTransA1(selectTac)).getCode());
        // signing: the ESAM is not activated
        unit.card.present = true;
        unit.card.system[26] = 0;
        // 0x6985 is the ISO 7816 word for conditions of use not satisfied.
        assertEquals(0x6985, offMain(() -> manager.recentTransA1(selectTac)).getCode());
    }

    @Test
    public void esamActiveActivatesOverTheRandom() throws Exception {
        // Starts from a cleared activation byte, so the call has something to activate.
        unit.card.system[26] = 0;
        byte[] rn = HEX.parseHex("1122334455667788");
        // The expected reply is a fixed header followed by the device key's MAC over the 8-byte
        // random.
        assertEquals("B6000900CA" + HEX.formatHex(ManagerCommands.mac(key, rn)),
                offMain(() -> manager.esamActive(HEX.formatHex(rn))).getData());
        // activation() reads 1 once the command has gone through.
        assertEquals(1, unit.card.activation());
    }

    @Test
    public void deviceSeIsTheEsamSerial() throws Exception {
        assertEquals("4401230100001234", offMain(manager::getDeviceSE).getData());
    }

    @Test
    public void transCommandGivesPlainFileDataAndSignature() throws Exception {
        byte[] file = HEX.parseHex("0501020304");
        // transCommand puts the file number as one byte before the data: 5 and 01020304 give
        // 0501020304, followed by the signature over those bytes.
        assertEquals(HEX.formatHex(file) + "&" + HEX.formatHex(ManagerCommands.sign(key, file)),
                offMain(() -> manager.transCommand("5", "01020304")).getData());
    }

    @Test
    public void miwenCommandGivesEncipheredFileDataAndSignature() throws Exception {
        // miwenCommand returns the same bytes enciphered under the device key, and the signature
        // is taken over the cipher.
        byte[] cipher = ManagerCommands.encipher(key, HEX.parseHex("0501020304"));
        assertEquals(HEX.formatHex(cipher) + "&" + HEX.formatHex(ManagerCommands.sign(key, cipher)),
                offMain(() -> manager.miwenCommand("5", "01020304")).getData());
    }

    @Test
    public void emptyInputIsInvalid() {
        int invalid = GvApiResult.DATA_PARAM_INVALID.getCode();
        // Called straight from the test thread: each empty input is refused with the
        // invalid-parameter code and returns at once.
        assertEquals(invalid, manager.loadCreditT0reqData("").getCode());
        assertEquals(invalid, manager.transA1("").getCode());
        assertEquals(invalid, manager.newTransA1("").getCode());
        assertEquals(invalid, manager.recentTransA1("").getCode());
        assertEquals(invalid, manager.esamActive("").getCode());
        assertEquals(invalid, manager.transCommand("", "01").getCode());
        assertEquals(invalid, manager.transCommand("5", "").getCode());
        assertEquals(invalid, manager.miwenCommand("", "01").getCode());
        assertEquals(invalid, manager.miwenCommand("5", "").getCode());
    }
}
