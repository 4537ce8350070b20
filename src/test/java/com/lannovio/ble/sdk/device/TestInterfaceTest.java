/*
 * Drives TestInterface's maintenance commands against a SimulatedObu of either kind: serial-number
 * writes, key packets, card and ESAM resets, the ETC switch, the two-step load credit and the
 * firmware upgrade. connect() builds and connects the unit, then runs the main looper long enough
 * for the protocol branch to be set, which every later call relies on. Blocking calls go through
 * offMain. The upgrade instead reports through an OnUpdateCallback, whose events are gathered in
 * events and checked as one ordered list.
 */
package com.lannovio.ble.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.lannovio.ble.sdk.ObuHost.offMain;

import android.content.Context;
import android.os.Looper;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.TestInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obu.SimulatedCard;
import obu.SimulatedObu;
import obu.SimulatedObu.Kind;
import obu.TestCommands;

/** TestInterface device commands, ETC switch, load credit and firmware upgrade, on GD and PRE units. */
@RunWith(RobolectricTestRunner.class)
public class TestInterfaceTest {

    private static final String MAC = "00:11:22:33:44:77";
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * The terminal number passed to each load credit initialisation.
     */
    private static final String TERMINAL = "440100000001";

    private SimulatedObu unit;
    /**
     * Written from the callback and read while the main looper is polled, hence a copy-on-write
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** A plain-mode unit of that kind, connected through TestInterface with its protocol branch set. */
    private TestInterface connect(Kind kind) throws Exception {
        Context context = ObuHost.reset();
        ConfigFile.mIsSupportWx = false;
        unit = new SimulatedObu("ETC-01", MAC, -60);
        unit.wechat = false;
        unit.kind = kind;
        TestInterface test = TestInterface.getInstance(context);
        ObuHost.awaitService();
        assertEquals(0, offMain(() -> test.connectDevice(MAC)).getCode());
        // gdProtocol / preProtocol are set by a callback posted 100 ms after the handshake
        ObuHost.runMainFor(Duration.ofMillis(150));
        return test;
    }

    private static String hex(String text) {
        // Uppercase hex of the ASCII bytes, the form in which aeCommand returns a serial number.
        return HexFormat.of().withUpperCase().formatHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void deviceCommandsOnGdUnit() throws Exception {
        deviceCommands(Kind.GD);
    }

    @Test
    public void deviceCommandsOnPreUnit() throws Exception {
        TestInterface test = deviceCommands(Kind.PRE);
        String esamAtr = "3B6800004401230100001234";
        // The ESAM is moved off MF first, so the test can see that the reset brings the selection
        // back.
        unit.card.esamSelected = SimulatedCard.ADF;
        assertEquals(esamAtr, offMain(test::esamReset).getData());
        assertEquals(SimulatedCard.MF, unit.card.esamSelected);
        // issueAuth: the ESAM's reset answer and a fresh random
        String auth = offMain(test::issueAuth).getData();
        // 16 hex digits follow the reset answer: an 8-byte random.
        assertTrue(auth, auth.startsWith(esamAtr) && auth.length() == esamAtr.length() + 16);
        // A second call must give a different random.
        assertNotEquals(auth, offMain(test::issueAuth).getData());
    }

    /** aeCommand and writeSn (0xAE C8) then getSn, a5Command key packets, cardReset. */
    private TestInterface deviceCommands(Kind kind) throws Exception {
        TestInterface test = connect(kind);
        boolean gd = kind == Kind.GD;
        // GD hex-encodes the text it is given; PRE sends the hex it is given
        assertEquals(hex("OBU2026000001"), offMain(() -> test.aeCommand((byte) 0xC8,
                gd ? "OBU2026000001" : hex("OBU2026000001"))).getData());
        assertEquals("OBU2026000001", offMain(test::getSn).getData());
        // writeSn takes its argument in the same per-kind form and returns only a code.
        assertEquals(0, offMain(() -> test.writeSn(gd ? "OBU2026000002" : hex("OBU2026000002"))).getCode());
        assertEquals("OBU2026000002", offMain(test::getSn).getData());

        // Key packets must come in order: 0 and 1 are accepted with 0010 and 0020, and skipping to
        // 3 gives the sequence error.
        assertEquals("0010", offMain(() -> test.a5Command((byte) 0, KEY)).getData());
        assertEquals("0020", offMain(() -> test.a5Command((byte) 1, KEY)).getData());
        assertEquals(GvApiResult.COMMUNICATION_SEQUENTIAL_ERROR.getCode(),
                offMain(() -> test.a5Command((byte) 3, KEY)).getCode());

        // Leaving the card in the ADF with its PIN verified lets the test see that the reset
        // undoes both.
        unit.card.selected = SimulatedCard.ADF;
        unit.card.pinVerified = true;
        assertEquals("3B6A000044012301000012345678", offMain(test::cardReset).getData());
        assertEquals(SimulatedCard.MF, unit.card.selected);
        assertFalse(unit.card.pinVerified);
        return test;
    }

    @Test
    public void etcSwitchOnPreUnit() throws Exception {
        TestInterface test = connect(Kind.PRE);
        // On a PRE unit the ETC side starts open.
        assertEquals(1, (int) offMain(test::getEtcStatus).getData());
        // closeEtc and openEtc answer with the new state byte, and getEtcStatus then follows it.
        assertEquals("00", offMain(test::closeEtc).getData());
        assertEquals(0, (int) offMain(test::getEtcStatus).getData());
        assertEquals("01", offMain(test::openEtc).getData());
        assertEquals(1, (int) offMain(test::getEtcStatus).getData());
        // a reply spoilt on the way: its error, not a crash
        unit.spoilBcc = true;
        assertEquals(GvApiResult.DATA_BCC_VERIFY_ERROR.getCode(), offMain(test::getEtcStatus).getCode());
    }

    @Test
    public void loadCreditOnGdUnit() throws Exception {
        TestInterface test = connect(Kind.GD);
        // Loads 500 on top of the card's 12345, with the correct PIN 123456.
        ServiceStatus<String> init = offMain(() -> test.loadCreditGetMac1("", 500, TERMINAL, "123456", "02", "01"));
        assertEquals(0, init.getCode());
        // old balance, online serial, key version, algorithm, random (4), MAC1 (4), status word
        assertTrue(init.getData(), init.getData().matches("00003039" + "0000" + "01" + "00" + "\\p{XDigit}{16}9000"));
        // The write step takes a time stamp followed by four more bytes and answers with 8 hex
        // digits.
        ServiceStatus<String> tac = offMain(() -> test.loadCreditWriteCard("20260201" + "120000" + "0A0B0C0D"));
        assertEquals(0, tac.getCode());
        assertEquals(8, tac.getData().length());
        // 12345 + 500 = 12845 after the write; the next initialise then reports 0000322D, which is
        // 12845, and online serial 0001.
        assertEquals(12345 + 500, offMain(test::getCardInformation).getData().getBalance());
        // the next load carries the next online serial
        assertTrue(offMain(() -> test.loadCreditGetMac1("", 1, TERMINAL, "123456", "02", "01")).getData()
                .startsWith("0000322D0001"));
    }

    @Test
    public void loadCreditStopsAtAWrongPin() throws Exception {
        TestInterface test = connect(Kind.GD);
        // 0x63C2 means the PIN is refused with two tries left, and the initialise stops there.
        assertEquals(0x63C2, offMain(() -> test.loadCreditGetMac1("", 500, TERMINAL, "654321", "02", "01")).getCode());
        // no initialize for load went before: the card refuses the credit
        assertEquals(0x6985, offMain(() -> test.loadCreditWriteCard("20260201" + "120000" + "0A0B0C0D")).getCode());
        // Neither step changed the balance.
        assertEquals(12345, unit.card.balance);
    }

    /** Records the callback's events, and any that comes off the main thread. */
    private final OnUpdateCallback callback = new OnUpdateCallback() {
        @Override
        public void onStartUpdate() {
            record("start");
        }

        @Override
        public void onUpdateResult(ServiceStatus<Object> result) {
            record("result " + result.getCode());
        }

        @Override
        public void onUpdatePercent(int percent) {
            record(String.valueOf(percent));
        }

        private void record(String event) {
            // Events from off the main looper get a prefix, so an expected list without prefixes
            // also proves that every callback came on the main thread.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off main: " + event);
        }
    };

    /** Runs update as an app would, off the main thread, then the main looper until the result. */
    private List<String> update(TestInterface test, byte[] firmware) throws Exception {
        // Cleared so one test can run several updates and check each one separately.
        events.clear();
        offMain(() -> {
            // update returns without waiting; the result arrives later through the callback.
            test.update(firmware, callback);
            return null;
        });
        // The main looper is driven because the callbacks are posted there; it stops at the first
        // result event.
        ObuHost.runMainUntil(() -> events.stream().anyMatch(e -> e.contains("result")));
        // A copy, so that later events cannot change the list the test compares.
        return List.copyOf(events);
    }

    @Test
    public void firmwareUpgradeOnPreUnit() throws Exception {
        TestInterface test = connect(Kind.PRE);
        // 1200 bytes: packets of 480, 480 and 240
        assertEquals(List.of("start", "40", "80", "100", "result 0"), update(test, new byte[1200]));
    }

    @Test
    public void upgradeRefusedOnPreUnit() throws Exception {
        TestInterface test = connect(Kind.PRE);
        // The unit's responder for the test commands; its size limit and its key are changed
        // below.
        TestCommands commands = unit.responders.stream().filter(TestCommands.class::isInstance)
                .map(TestCommands.class::cast).findFirst().orElseThrow();
        // One byte over the unit's limit: the upgrade ends right after start, with no percent
        // events.
        assertEquals(List.of("start", "result " + GvApiResult.UPDATE_FILE_TOO_LARGE.getCode()),
                update(test, new byte[commands.firmwareLimit + 1]));
        // a unit keyed otherwise: the SDK's answer to its challenge is wrong
        commands.upgradeKey = new byte[8];
        assertEquals(List.of("start", "result " + GvApiResult.UPDATE_ENCRYPT_AUTH_ERROR.getCode()),
                update(test, new byte[1200]));
    }

    @Test
    public void upgradeOnGdUnitIsUnable() throws Exception {
        TestInterface test = connect(Kind.GD);
        test.update(new byte[16], null); // ignored
        // A GD unit cannot take an upgrade, so only start and the unable result are reported.
        assertEquals(List.of("start", "result " + GvApiResult.UPDATE_UNABLE_UPGRADE_ERROR.getCode()),
                update(test, new byte[16]));
    }
}
