package com.lannovio.ble.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.lannovio.ble.sdk.ObuHost;
import com.lannovio.ble.sdk.ble.protocol.auth.AuthApi;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import obu.AuthCommands;
import obu.SimulatedObu;

@RunWith(RobolectricTestRunner.class)
public class AuthApiTest {

    private static final String MAC = "00:11:22:33:44:A6";
    private static final String E1 = "11".repeat(64), SIG = "22".repeat(32), HASH = "33".repeat(20);
    /** The unit's SN "OBU2026121500" as the 8 BCD bytes it reports. */
    private static final String SN = "0000002026121500";

    private SimulatedObu obu;
    private AuthCommands unit;

    @Before
    public void setUp() {
        ObuHost.reset();
        obu = new SimulatedObu("ETC-AUTH", MAC, -60);
        unit = (AuthCommands) obu.responders.stream().filter(AuthCommands.class::isInstance).findFirst().get();
    }

    private void connect(boolean wechat) throws Exception {
        ConfigFile.mIsSupportWx = wechat;
        obu.wechat = wechat;
        ObuInterface facade = ObuInterface.getInstance(ObuHost.bluetoothOn());
        ObuHost.awaitService();
        assertEquals(0, ObuHost.offMain(() -> facade.connectDevice(MAC)).getCode());
    }

    private static GvApiResult call(Callable<GvApiResult> command) throws Exception {
        return ObuHost.offMain(command);
    }

    private static GvApiResult c7(String cert, String a1) throws Exception {
        return call(() -> AuthApi.auth_C7(Utils.hexToBin(cert), Utils.hexToBin(a1)));
    }

    private void authenticate() throws Exception {
        assertEquals(GvApiResult.SUCCESS, call(AuthApi::auth_C0));
        assertEquals(64, AuthApi.getRnd1().length());
        String a1 = AuthApi.getA1();

        assertEquals(GvApiResult.SUCCESS, call(() -> AuthApi.auth_C1((byte) 1, E1, SIG)));
        String s1 = AuthApi.getS1(), cert = AuthApi.getDevCert();
        assertEquals(256, s1.length());
        assertEquals(256, AuthApi.getE1().length());
        assertEquals(282, cert.length());
        assertEquals(SN, cert.substring(0, 16));
        // the unit accepts the certificate it issued with the A1 of its C0
        assertEquals(GvApiResult.SUCCESS, c7(cert, a1));

        assertEquals(GvApiResult.SUCCESS, call(() -> AuthApi.auth_C2(HASH)));
        assertEquals(40, AuthApi.getF2().length());

        assertEquals(GvApiResult.SUCCESS, call(() -> AuthApi.auth_C3((byte) 3, SIG)));
        String s1c3 = AuthApi.getS1();
        assertNotEquals(s1, s1c3);
        assertEquals(256, AuthApi.getE1().length());
        assertEquals(SN, AuthApi.getSN());

        // C6 is framed as the others (L1 = 154): SN, a new random, the S1 of C3 and a new A1
        assertEquals(GvApiResult.SUCCESS, call(AuthApi::auth_C6));
        assertEquals(SN, AuthApi.getSN());
        assertEquals(32, AuthApi.getRnd1().length());
        assertEquals(s1c3, AuthApi.getS1());
        assertEquals(GvApiResult.SUCCESS, c7(cert, AuthApi.getA1()));
    }

    @Test
    public void wechatAuthenticationRunsC0ToC7() throws Exception {
        connect(true);
        authenticate();
    }

    @Test
    public void plainAuthenticationRunsC0ToC7() throws Exception {
        connect(false);
        authenticate();
    }

    @Test
    public void badParametersAreRefusedBeforeSending() throws Exception {
        connect(false);
        int sent = obu.requests.size();
        List<Callable<GvApiResult>> bad = List.of(
                () -> AuthApi.auth_C1((byte) 0, E1, SIG),
                () -> AuthApi.auth_C1((byte) 4, E1, SIG),
                () -> AuthApi.auth_C1((byte) 1, null, SIG),
                () -> AuthApi.auth_C1((byte) 1, E1, null),
                () -> AuthApi.auth_C1((byte) 1, E1, SIG + "22"),
                () -> AuthApi.auth_C1((byte) 1, E1.substring(2), SIG),
                () -> AuthApi.auth_C2(null),
                () -> AuthApi.auth_C2(HASH.substring(2)),
                () -> AuthApi.auth_C3((byte) 0, SIG),
                () -> AuthApi.auth_C3((byte) 2, null),
                () -> AuthApi.auth_C3((byte) 2, SIG.substring(2)));
        for (Callable<GvApiResult> command : bad) {
            assertEquals(GvApiResult.DATA_PARAM_INVALID, call(command));
        }
        assertEquals(sent, obu.requests.size());
    }

    @Test
    public void repliesAtOddsWithTheirL1AreRefused() throws Exception {
        connect(false);
        List<Callable<GvApiResult>> commands = List.of(AuthApi::auth_C0,
                () -> AuthApi.auth_C1((byte) 2, E1, SIG), () -> AuthApi.auth_C2(HASH),
                () -> AuthApi.auth_C3((byte) 2, SIG), AuthApi::auth_C6);
        // another L1 (20 less than the fields take), then a reply one byte shorter than its L1
        unit.lengthSkew = -20;
        for (Callable<GvApiResult> command : commands) {
            assertEquals(GvApiResult.RECV_DATA_INVALID_ERROR, call(command));
        }
        unit.lengthSkew = 0;
        unit.cut = 1;
        for (Callable<GvApiResult> command : commands) {
            assertEquals(GvApiResult.RECV_DATA_INVALID_ERROR, call(command));
        }
        assertNull(AuthApi.getRnd1());
        assertNull(AuthApi.getS1());
        assertNull(AuthApi.getSN());
    }

    @Test
    public void certificateTheUnitDidNotIssueGivesItsStatus() throws Exception {
        connect(true);
        assertEquals(GvApiResult.SUCCESS, call(AuthApi::auth_C0));
        String a1 = AuthApi.getA1();
        assertEquals(GvApiResult.SUCCESS, call(() -> AuthApi.auth_C1((byte) 1, E1, SIG)));
        String forged = "FF" + AuthApi.getDevCert().substring(2);
        assertEquals(GvApiResult.VERIFY_ERROR, c7(forged, a1));
    }
}
