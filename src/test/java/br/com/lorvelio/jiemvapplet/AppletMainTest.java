/*
 * Runs the EMV applet end to end by sending whole command APDUs as hex and checking the hex it
 * answers, status word included. setUp builds and personalises a fresh applet before every test.
 * The send helpers turn hex into an APDU, run process and read back the response buffer, while
 * assertRefused checks the status word of the ISOException a refused command raises. The applet
 * keeps state between commands, so tests send SELECT, GPO and GENERATE AC in terminal order, and
 * the script tests read its transient data and keys directly.
 */
package br.com.lorvelio.jiemvapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.lorvelio.jiemvapplet.util.HexString;
import br.com.lorvelio.jiemvapplet.util.SconUtil;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppletMainTest {

    /**
     * Each constant is a complete command: header, length byte, data. GAC1's fields are 6, 6, 2,
     * 5, 2, 3, 1 and 4 bytes, 29 in all, matching its length byte 1D. GAC2's are 8, 2, 4 and 5,
     * which make 19, or 13 in hex.
     */
    static final String SELECT = "00A4040007A0000005551010";
    // PDOL 9F35: a contactless terminal type (bit 8 set)
    static final String GPO = "80A8000003830180";
    // CDOL1: amount, other amount, country, TVR, currency, date, type, unpredictable number
    static final String GAC1 = "80AE80001D" + "000000001000" + "000000000000" + "0076" + "0000000000"
            + "0986" + "261216" + "00" + "12345678";
    // CDOL2: issuer authentication data, authorisation response code, unpredictable number, TVR
    static final String GAC2 = "80AE400013" + "0000000000000000" + "3030" + "12345678" + "0000000000";
    // personalizeHardCoded()'s ten commands, sent as a perso device does (CLA 84, INS E2)
    static final String[] PERSO = {
            "84E200008B05498001383B521F79CDD5B0D5B0B316DFBC58209B3173451562D0E9B938A23151E3CD4079D052FB688061C44FE6E58F3E8C513440241234FFFFFFFFFF150110770E82027980940808010502100101001502386F368407A0000005551010A52B500B706179536D6172744843458701015F2D04707465739F1101019F1205505348434500009F38039F350100",
            "84E200012215031F701D9F2302000AD6060000000100009F14020005D506000000015000D0010300",
            "84E200F2C31504C0CE59D250875FF86A722FE563694C358D35408B97DF8AE3660D5EC9B65EFF6F3DEEF922F4CFD84AFD328ADF18761F4DEC3479FE1CB43F894678C91D943952DD71CB25B9785B192D2BACA8A12746072D6D688DB31CA009D1A03540A293D3BA455F6D8688C71ACD97271DCCFCF5FD4B3729A2BF1ABEA043A2BB3E8DCAEAFD39643F5B619DA58F849E0A800EE43E7F52C81341C815C5F70204BC6834F4EA940E994161143102356125AF44F04A70C0A4F542B8F7256A91FB1E0F717126A41FA3FA4500",
            "84E200F383150580899136E05A3FFAF1A17543979B8823B378D5B2653FB1ECEEB394867994AA4A2949FB6CA3353ADCA8CC5C94BAF96A33F2CDA6A968782A5B84508613B826373E4B876E7BA59210C8C7C8706B6F8404C8F39B092213155BE11578D5C1B7E27C2E3F9E59B084BC890F6F6933534EA8DCCF71172A11D46AD7C1D229B3DC9CA8D0ED7F00",
            "84E2000446010343704157136372270000000048D19122010000000000000F5F200954657374652043444100000000000000000000000000000000009F420209865F300202019F0802000100",
            "84E200053E01013B70395F280200768C159F02069F03069F1A0295055F2A029A039C019F37048D0991088A029F370495058E10000000000000000002035E031F03000000",
            "84E200064001023D703B5F25031401015F24032012315A0863722700000000485F3401009F0702FF009F0D0500000000009F0E0500000000009F0F0500000000009F4A018200",
            "84E20007DF0104DC7081D99081B096D5F40946BD4D318778C2C7702DBC496630777F3392004480DB9E85EF6640821D04F572EEF2F686E77E257C55981AEADF55C64D9FD11D41E2D2FDC5F110CB1C65FCFBFBE8CC0418FF0253F499FADCD21D38062B1F48CEF5CAA96C2656E511DAD17D73FEA7C981514FE9C54D4F45697A86668FB3BE5B38B8C744DB0D85392A75F954EED6D84835E3DC9861483D6BCC9C3E9FD5E5D300DBC59C23E73550B4AC0CFAE75807911E6E661CB0AAB7B7E7FB579224908C387E14ACDF0F9F1DE436A5A07308812D6AE3A16170EDF2522B36FBE94358F50C0B6900",
            "84E20008F30105F07081ED9F4681B08E667020F60F0E971839DBF3B48F18106D0CA752C55FFB9B6C513B5EC8B06869451E72FC8D1CEBEDB866DCD894D5FF702412A450867F5ACC2303DC692F63026CC4B3A2FEC26BA493D2F14D6ABC95377BD90055668B7790BA0753FBC8DACE128A49B75CD45DCF8987F02D713CCFF647E48827ABFE7B776FB401A97C6244BCE4334A16CFEE393A4F7ADA10A58922C9E685F00927450A566D7BDCCFB57EEB57216BBC776E8C9A9A7FC58EF2E9AA79FFAA419F48000000000000000000000000000000000000000000000000000000000000000000000000000000000000009F47010300009F49039F370400",
            "84E21009C20201BF7081BC8F01F29F32030100019381B0201A2BD6E0BBFD373CCA79BB534C115CC83E00CE9A1AA18788208A400566667AD2DD781E065A1308A0D40AB97A7B0A7D04DF0AD938912741444C0B57A56F504A9F9389785ABDB79E2EBF2754A0E2CA5468A2DB95C4B84C56D21CD48B74E45816336D76D956DC94A934AB330A530FF6C241E317A45FA2ADCFD8373B13B4A541D007DF2CA75E996A463632F933AC39048222071B437E1C737E6E91B78AE73672C6E989B4B78C5011B24ECC8A0A5D1B0C0200"
    };

    private Context context;
    /**
     * A fresh instance per test; the script tests reach into its dynamicData, staticData and
     * securityModule to compute what an issuer would send.
     */
    private AppletMain applet;

    @Before
    public void setUp() throws ISOException {
        context = RuntimeEnvironment.getApplication();
        applet = new AppletMain(context);
        // Runs before every test, so each test starts from the same personalised card; afterwards
        // the files directory holds the lorveLioHCEFS.raw file the first test looks for.
        applet.personalizeHardCoded();
    }

    private String send(String command) throws ISOException {
        return send(applet, command);
    }

    /**
     * Builds an APDU from the hex, lets the target process it and returns the response buffer as
     * hex; the 9000 endings show the status word is part of that buffer.
     */
    private String send(AppletMain target, String command) throws ISOException {
        APDU apdu = new APDU(SconUtil.hexStringToByteArray(command));
        target.process(apdu);
        return HexString.hexifyByteArray(apdu.getResponseAPDUBuffer());
    }

    /**
     * Passes only when process throws ISOException with exactly this status word; a normal answer
     * reaches fail, whose AssertionError is not caught here.
     */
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
        // The GPO answer is fixed byte for byte, so any change to the personalised AIP or AFL
        // breaks this line.
        assertEquals("770E82027980940808010502100101009000", send(GPO));
        // AFL 08010502 10010100: SFI 1 records 1-5, SFI 2 record 1
        for (String p1p2 : new String[] {"010C", "020C", "030C", "040C", "050C", "0114"}) {
            // P1 is the record number and P2 is the SFI shifted left three bits plus 4, so SFI 1
            // gives 0C and SFI 2 gives 14.
            String record = send("00B2" + p1p2);
            assertTrue(record.startsWith("70") && record.endsWith("9000"));
        }
        assertTrue(send("00B2030C").startsWith("70415713637227000000004"));

        String first = send(GAC1);
        // 77 37, then 9F27 01 80 and 9F36 02 0001, fill the first 22 hex digits, so the counter is
        // 1 on the first transaction.
        assertTrue(first, first.startsWith("77379F2701809F36020001") && first.endsWith("9000"));
        // 9F26 08 fills digits 22 to 28, so the eight-byte cryptogram is the 16 digits from 28 to
        // 44.
        assertEquals("9F2608", first.substring(22, 28));
        String cryptogram = first.substring(28, 44);
        assertNotEquals("0000000000000000", cryptogram);

        String second = send(GAC2);
        assertTrue(second, second.startsWith("77379F2701009F36020001"));
        assertNotEquals("0000000000000000", second.substring(28, 44));

        // A new SELECT and GPO begin the next transaction, so the counter moves to 0002 and the
        // cryptogram must differ from the first.
        send(SELECT);
        send(GPO);
        String next = send(GAC1);
        assertTrue(next, next.startsWith("77379F2701809F36020002"));
        assertNotEquals(cryptogram, next.substring(28, 44));
    }

    @Test
    public void personalisedByApduAnswersAsHardCoded() throws ISOException {
        // Empties the files directory first, so the second applet finds no stored file and only
        // the PERSO commands personalise it.
        for (File file : context.getFilesDir().listFiles()) {
            file.delete();
        }
        AppletMain byApdu = new AppletMain(context);
        for (String command : PERSO) {
            assertEquals("9000", send(byApdu, command));
        }
        // Both applets get the same commands in terminal order, with the command as the failure
        // message, so the first differing answer names its command.
        for (String command : new String[] {SELECT, GPO, "00B2030C", "00B20114", GAC1}) {
            assertEquals(command, send(command), send(byApdu, command));
        }
    }

    @Test
    public void verifyCountsWrongPins() throws ISOException {
        // GET DATA for 9F17 gives 03 before any VERIFY; the correct PIN keeps it there, and the
        // wrong one drops it to 02, matching the 2 in 63C2.
        assertEquals("9F1701039000", send("80CA9F1700"));
        assertEquals("9000", send("0020008008241234FFFFFFFFFF"));
        assertRefused("0020008008991234FFFFFFFFFF", "63C2");
        assertEquals("9F1701029000", send("80CA9F1700"));
    }

    /**
     * The issuer's side of a script command: the MAC session key comes from the AC, the MAC covers
     * the AC, the header and, for data other than the MAC alone, the pad and that data.
     */
    private String scriptMac(String header, String data) throws Exception {
        // Eight bytes from offset 11 of the transient data are taken as the last AC, so a GENERATE
        // AC must have run first.
        byte[] ac = Arrays.copyOfRange(applet.dynamicData.transientData, 11, 19);
        // The AC fills bytes 0 to 8, and the derived session key is written into the sixteen bytes
        // after it.
        byte[] keys = Arrays.copyOf(ac, 24);
        applet.securityModule.generateSessionKey(keys, (short) 0, keys, (short) 8, applet.staticData.MKeySMI);
        // The same key goes into the applet's dynamic data, so card and caller hold the same key.
        applet.dynamicData.storeSessionKeys(keys, (short) 8);
        // When data is given, the input is AC, header, the pad 80000000 and the data; with empty
        // data it is just the 8-byte AC and 4-byte header, 12 bytes.
        byte[] input = SconUtil.hexStringToByteArray(HexString.hexifyByteArray(ac) + header
                + (data.isEmpty() ? "" : "80000000" + data));
        byte[] mac = new byte[8];
        applet.securityModule.GenerateISO9797Alg3MAC((short) input.length, StaticData.ZERO_BUFFER, input, mac, (short) 0, (short) 0);
        // Keeps the first 4 bytes, 8 hex digits, as the 8E 04 field expects.
        return HexString.hexifyByteArray(mac).substring(0, 8);
    }

    @Test
    public void everyScriptCommandNeedsItsMac() throws Exception {
        for (String command : new String[] {SELECT, GPO, GAC1, GAC2}) {
            send(command);
        }
        // The data is 8E, 04 and the 4-byte MAC, 6 bytes, hence length 06.
        assertEquals("9000", send("8C16000006" + "8E04" + scriptMac("8C160000", "")));
        // A MAC that does not match is refused with 6982.
        assertRefused("8C16000006" + "8E04" + "00000000", "6982");
    }

    @Test
    public void pinChangeScriptSetsTheNewPin() throws Exception {
        for (String command : new String[] {SELECT, GPO, GAC1, GAC2}) {
            send(command);
        }
        // The PIN is enciphered under the double-length key from the AC and MKeySMC, as K1 K2 K1
        byte[] key = Arrays.copyOf(Arrays.copyOfRange(applet.dynamicData.transientData, 11, 19), 32);
        applet.securityModule.generateSessionKey(key, (short) 0, key, (short) 8, applet.staticData.MKeySMC);
        // After this copy the array holds the AC at 0 to 8, K1 and K2 at 8 to 24 and K1 again at
        // 24 to 32, so bytes 8 to 32 form the 24-byte DESede key.
        System.arraycopy(key, 8, key, 24, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // A zero IV and no padding turn the 8-byte PIN block into exactly one 8-byte cipher block.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 32), "DESede"),
                new IvParameterSpec(new byte[8]));
        // Tag 87 has length 11: 01 plus 8 cipher bytes plus 8 zero bytes, 17 in all. With its
        // 2-byte header that makes 19, and adding the 6-byte MAC field gives 25, the command's
        // length byte 19.
        String data = "871101" + HexString.hexifyByteArray(cipher.doFinal(SconUtil.hexStringToByteArray("244321FFFFFFFFFF")))
                + "0000000000000000";

        assertEquals("9000", send("8C24000219" + data + "8E04" + scriptMac("8C240002", data)));
        // VERIFY now accepts 4321, so the script replaced the PIN.
        assertEquals("9000", send("0020008008244321FFFFFFFFFF"));
    }

    @Test
    public void processingRepeatedWithoutSelectGetsEachCryptogram() throws ISOException {
        send(SELECT);
        // Without a new SELECT, each GPO and GENERATE AC pair still answers, and the counter rises
        // 0001, 0002, 0003.
        for (String atc : new String[] {"0001", "0002", "0003"}) {
            send(GPO);
            String answer = send(GAC1);
            assertTrue(answer, answer.startsWith("77379F2701809F3602" + atc) && answer.endsWith("9000"));
        }
    }

    @Test
    public void internalAuthenticateSignsTheChallenge() throws ISOException {
        String answer = send("008800000412345678");
        assertTrue(answer.startsWith("7781849F4B8180"));
        // The 7 header bytes up to 8180, a 128-byte signature and 2 status bytes make 137 bytes,
        // or 274 hex digits.
        assertEquals((7 + 128 + 2) * 2, answer.length());
    }

    @Test
    public void refusesCommandsOutOfTurnOrMalformed() throws ISOException {
        // After SELECT alone, GENERATE AC is out of turn and gets 6985. A GPO whose 83 data is two
        // bytes gets 6700. A GPO with P1 01 or CLA 90, and GET DATA for 9F99, each get 6A81.
        send(SELECT);
        assertRefused(GAC1, "6985");
        assertRefused("80A800000483020180", "6700");
        assertRefused("80A8000103830180", "6A81");
        assertRefused("90A8000003830180", "6A81");
        assertRefused("80CA9F9900", "6A81");
    }
}
