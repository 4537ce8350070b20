/*
 * Drives MlObuInterface against a SimulatedObu in ML mode, and checks each command by the
 * ServiceStatus it returns and by the raw request the unit last logged. connect() runs before
 * every test with a new unit, then waits for the service and connects by MAC. lastRequest() must
 * follow the call whose request it inspects. Error cases come from APDUs the simulated card
 * refuses and from the unit's spoilBcc flag.
 */
package com.lannovio.ble.sdk.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.service.BleService;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.HandSharkeInfo;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.ml.MlObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import obu.SimulatedObu;

/** The ML protocol as an app uses it: MlObuInterface over a plain link, no handshake on connect. */
@RunWith(RobolectricTestRunner.class)
public class MlObuInterfaceTest {

    private static final String MAC = "00:11:22:33:44:66";

    private SimulatedObu obu;
    private MlObuInterface ml;

    @Before
    public void connect() throws Exception {
        Context app = ObuHost.reset();
        obu = new SimulatedObu("ML-01", MAC, -60);
        // Both flags are set before the interface and service start; the asserts after
        // awaitService confirm that the global ConfigFile then holds the ML protocol with WeChat
        // support off.
        obu.ml = true;
        obu.wechat = false;
        ml = MlObuInterface.getInstance(app);
        ObuHost.awaitService();
        assertEquals(Protocol.PROTOCOL_ML, ConfigFile.mProtocol);
        assertFalse(ConfigFile.mIsSupportWx);
        assertEquals(0, call(() -> ml.connectDevice(MAC)).getCode());
    }

    private static <T> T call(Callable<T> call) throws Exception {
        return ObuHost.offMain(call);
    }

    /**
     * Locks the unit's request log while it reads the newest entry; with no request logged yet,
     * get(-1) throws IndexOutOfBoundsException.
     */
    private byte[] lastRequest() {
        synchronized (obu.requests) {
            return obu.requests.get(obu.requests.size() - 1);
        }
    }

    @Test
    public void handSharkeReportsTheUnitsState() throws Exception {
        obu.battery = 77;
        ServiceStatus<HandSharkeInfo> status = call(ml::handSharke);
        assertEquals(0, status.getCode());
        HandSharkeInfo info = status.getData();
        assertEquals("01", info.getDeviceType());
        assertEquals(obu.sn, info.getDeviceNo().trim());
        assertEquals("0110", info.getEsamVersion());
        assertEquals("010205", info.getObuVersion());
        // The battery byte comes back as two hex digits: 77 is 0x4D.
        assertEquals("4D", info.getBattery());
        assertEquals("01", info.getCardValid());
        assertEquals("01", info.getObuActived());
    }

    @Test
    public void cardResetThenCardInformationAndApdus() throws Exception {
        assertEquals(0, call(() -> ml.cardReset((byte) 0x01)).getCode());
        // The reset request is only the A2 command byte, followed by the byte passed to cardReset.
        assertArrayEquals(new byte[]{(byte) 0xA2, 0x01}, lastRequest());
        // the issuer file comes back in four reply frames
        ServiceStatus<CardInformation> status = call(ml::getCardInformation);
        assertEquals(0, status.getCode());
        CardInformation card = status.getData();
        assertEquals("44012301000012345678", card.getCardId());
        assertEquals("\u7ca4B12345", card.getVehicleNumber());
        assertEquals(obu.card.balance, card.getBalance());
        obu.card.balance = 500;
        // After the balance is set to 500, the reply data is that balance as 4 bytes in hex: 500
        // is 0x1F4, which gives 000001F4.
        assertEquals("000001F4", call(() -> ml.cardCommand("805C000204")).getData());
    }

    @Test
    public void esamResetThenSystemInformationAndApdus() throws Exception {
        assertEquals(0, call(() -> ml.esamReset((byte) 0x00)).getCode());
        assertArrayEquals(new byte[]{(byte) 0xA4, 0x00}, lastRequest());
        ServiceStatus<SystemInformation> status = call(ml::getSystemInformation);
        assertEquals(0, status.getCode());
        SystemInformation system = status.getData();
        assertEquals("\u5e7f\u4e1c\u7ca4\u901a", system.getProvider());
        assertEquals("4401230100001234", system.getSerialNumber());
        assertEquals("01", system.getTearFlag());
        // An ISO 7816 READ BINARY of 8 bytes at offset 10 of the file with SFI 1 (P1 0x81); its 16
        // hex digits equal the serial number checked above.
        assertEquals("4401230100001234", call(() -> ml.esamCommand("00B0810A08")).getData());
        // the ESAM path is A5, not the A1 of the handshake
        assertEquals((byte) 0xA5, lastRequest()[0]);
    }

    @Test
    public void obuCommandsThenDisconnect() throws Exception {
        assertEquals(0, call(() -> ml.obuCommand((byte) 0x01)).getCode());
        assertArrayEquals(new byte[]{(byte) 0xA6, 0x01}, lastRequest());
        assertEquals(0, call(() -> ml.disConnectDevice()).getCode());
        // Disconnecting the device is the same A6 command as obuCommand, with 0x03 as its argument
        // byte.
        assertArrayEquals(new byte[]{(byte) 0xA6, 0x03}, lastRequest());

        ml.disconnect();
        // Waits on the main looper until BleService.connectStatus reaches 6; after that, the
        // command that succeeded above returns BLE_NOT_CONNECTED.
        ObuHost.runMainUntil(() -> BleService.connectStatus == 6);
        assertEquals(GvApiResult.BLE_NOT_CONNECTED.getCode(), call(() -> ml.obuCommand((byte) 0x01)).getCode());
    }

    @Test
    public void statusWordAndBccErrors() throws Exception {
        // the reset leaves the card at its MF, where no PIN is taken; the 19-byte request takes two frames
        assertEquals(0, call(() -> ml.cardCommand("00A40000021001")).getCode());
        assertEquals(0, call(() -> ml.cardReset((byte) 0x00)).getCode());
        ServiceStatus<String> verify = call(() -> ml.cardCommand("002000000C" + "123456" + "00".repeat(9)));
        // A refused APDU reports its status word as the code itself, here 0x6985, with the generic
        // COS_RSP_SW_ERROR message.
        assertEquals(0x6985, verify.getCode());
        assertEquals(GvApiResult.COS_RSP_SW_ERROR.getMsg(), verify.getMessage());
        // The ESAM path reports its status word the same way; 0x6A82 is ISO 7816's file-not-found.
        assertEquals(0x6A82, call(() -> ml.esamCommand("00A40000021001")).getCode());

        obu.spoilBcc = true;
        // With spoilBcc set, the spoiled reply shows up as the DATA_BCC_VERIFY_ERROR code.
        assertEquals(GvApiResult.DATA_BCC_VERIFY_ERROR.getCode(), call(ml::handSharke).getCode());
        // the next reply is whole again
        assertEquals(0, call(ml::handSharke).getCode());
    }
}
