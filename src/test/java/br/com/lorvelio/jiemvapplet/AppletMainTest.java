package br.com.lorvelio.jiemvapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.lorvelio.jiemvapplet.util.HexString;
import br.com.lorvelio.jiemvapplet.util.SconUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppletMainTest {

    static final String SELECT = "00A4040007A0000005551010";
    // PDOL 9F35: a contactless terminal type (bit 8 set)
    static final String GPO = "80A8000003830180";
    // CDOL1: amount, other amount, country, TVR, currency, date, type, unpredictable number
    static final String GAC1 = "80AE80001D" + "000000001000" + "000000000000" + "0076" + "0000000000"
            + "0986" + "261216" + "00" + "12345678";
    // CDOL2: issuer authentication data, authorisation response code, unpredictable number, TVR
    static final String GAC2 = "80AE400013" + "0000000000000000" + "3030" + "12345678" + "0000000000";

    private Context context;
    private AppletMain applet;

    @Before
    public void setUp() throws ISOException {
        context = RuntimeEnvironment.getApplication();
        applet = new AppletMain(context);
        applet.personalizeHardCoded();
    }

    private String send(String command) throws ISOException {
        APDU apdu = new APDU(SconUtil.hexStringToByteArray(command));
        applet.process(apdu);
        return HexString.hexifyByteArray(apdu.getResponseAPDUBuffer());
    }

    private void assertRefused(String command, String sw) {
        try {
            send(command);
            fail("expected " + sw + " for " + command);
        } catch (ISOException e) {
            assertEquals(sw, HexString.hexifyByteArray(e.getByteSW()));
        }
    }

    @Test
    public void transactionAnswersFromPersonalisedData() throws ISOException {
        assertTrue(new File(context.getFilesDir(), "lorveLioHCEFS.raw").exists());

        assertTrue(send(SELECT).startsWith("6F368407A0000005551010A52B"));
        assertEquals("770E82027980940808010502100101009000", send(GPO));
        // AFL 08010502 10010100: SFI 1 records 1-5, SFI 2 record 1
        for (String p1p2 : new String[] {"010C", "020C", "030C", "040C", "050C", "0114"}) {
            String record = send("00B2" + p1p2);
            assertTrue(record.startsWith("70") && record.endsWith("9000"));
        }
        assertTrue(send("00B2030C").startsWith("70415713637227000000004"));

        String first = send(GAC1);
        assertTrue(first, first.startsWith("77379F2701809F36020001") && first.endsWith("9000"));
        assertEquals("9F2608", first.substring(22, 28));
        String cryptogram = first.substring(28, 44);
        assertNotEquals("0000000000000000", cryptogram);

        String second = send(GAC2);
        assertTrue(second, second.startsWith("77379F2701009F36020001"));
        assertNotEquals("0000000000000000", second.substring(28, 44));

        send(SELECT);
        send(GPO);
        String next = send(GAC1);
        assertTrue(next, next.startsWith("77379F2701809F36020002"));
        assertNotEquals(cryptogram, next.substring(28, 44));
    }

    @Test
    public void verifyCountsWrongPins() throws ISOException {
        assertEquals("9F1701039000", send("80CA9F1700"));
        assertEquals("9000", send("0020008008241234FFFFFFFFFF"));
        assertRefused("0020008008991234FFFFFFFFFF", "63C2");
        assertEquals("9F1701029000", send("80CA9F1700"));
    }

    @Test
    public void internalAuthenticateSignsTheChallenge() throws ISOException {
        String answer = send("008800000412345678");
        assertTrue(answer.startsWith("7781849F4B8180"));
        assertEquals((7 + 128 + 2) * 2, answer.length());
    }

    @Test
    public void refusesCommandsOutOfTurnOrMalformed() throws ISOException {
        send(SELECT);
        assertRefused(GAC1, "6985");
        assertRefused("80A800000483020180", "6700");
        assertRefused("80A8000103830180", "6A81");
        assertRefused("90A8000003830180", "6A81");
        assertRefused("80CA9F9900", "6A81");
    }
}
