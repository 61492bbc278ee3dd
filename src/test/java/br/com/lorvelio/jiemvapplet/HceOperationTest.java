/*
 * Runs the host card emulation path on Robolectric: HceInterface stores products and starts pay
 * mode, and the HceOperation service answers terminal commands passed straight to
 * processCommandApdu. setUp turns on the NFC features, clears the aggregator's current product and
 * adds product-1 with a 32-byte key, so every test starts from one stored product. Products are
 * persisted, so fresh HceInterface instances read what earlier calls wrote.
 */
package br.com.lorvelio.jiemvapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lorvelio.jiemvapplet.util.HexString;
import br.com.lorvelio.jiemvapplet.util.SconUtil;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;

@RunWith(RobolectricTestRunner.class)
public class HceOperationTest {

    static final String AID = "A0000005551010";
    static final String PAN = "5482740000001234";
    static final String PPSE = "00A404000E325041592E5359532E444446303100";
    /**
     * The 83 template holds 0D, 13 zero bytes, so the length byte is 0F, 15.
     */
    static final String GPO = "80A800000F830D" + "00000000000000000000000000";
    // amount, other amount, country, TVR, currency, date, type, unpredictable number
    static final String GAC_DATA = "000000001000" + "000000000000" + "0076" + "0000000000" + "0986" + "261216" + "00" + "CAFEBABE";

    private final byte[] key = new byte[32];
    private Context context;
    private Activity activity;
    private HceInterface hce;
    private HceOperation service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowCardEmulation.setCategoryPaymentAllowsForegroundPreference(true);
        // The aggregator is reached through getInstance, so its current product is reset here
        // instead of being carried over from an earlier test.
        PPSEAggregator.getInstance().setCurrentProduct(null);

        Arrays.fill(key, (byte) 0x5A);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        hce = new HceInterface(context, activity);
        // The key goes in as Base64 without line breaks; the same bytes later key the HMAC that
        // the expected cryptogram is computed with.
        hce.addProduct("product-1", "Label", AID, "Issuer", "Issuer", PAN, "123", "12/30", null, "credit",
                Base64.encodeToString(key, Base64.NO_WRAP));
        service = Robolectric.setupService(HceOperation.class);
    }

    private String send(String command) {
        return HexString.hexifyByteArray(service.processCommandApdu(SconUtil.hexStringToByteArray(command), null));
    }

    /**
     * Reads through a new HceInterface, so it sees the counter as it was persisted.
     */
    private int storedAtc() {
        return new HceInterface(context, activity).getProtectedContent().findProduct("product-1").getAtc();
    }

    @Test
    public void terminalPaysWithTheProductsKey() throws Exception {
        List<String> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent.getAction());
            }
        }, new IntentFilter(HceInterface.ACTION_HCE_FINISHED));
        // Pay mode must return 0 before the service answers for this product.
        assertEquals(0, (int) hce.startPayMode("product-1"));

        String ppse = send(PPSE);
        assertTrue(ppse, ppse.startsWith("6F") && ppse.contains("4F07" + AID) && ppse.endsWith("9000"));
        String fci = send("00A4040007" + AID);
        assertTrue(fci, fci.startsWith("6F") && fci.contains("8407" + AID + "A5") && fci.endsWith("9000"));
        assertEquals("771282021800940C0801010008030300180202009000", send(GPO));
        String record = send("00B2010C");
        assertTrue(record, record.startsWith("70") && record.contains("5A08" + PAN));
        // P2 1C is SFI 3 by the shift-left-three-plus-4 rule (3 times 8 plus 4 is 28), so this
        // reads SFI 3 record 2, and 030C reads SFI 1 record 3.
        assertTrue(send("00B2021C").startsWith("70"));
        assertTrue(send("00B2030C").startsWith("70"));

        // GAC_DATA is cut by hex offset: amount 0 to 12, other amount 12 to 24, country 24 to 28,
        // currency 38 to 42, date 42 to 48, type 48 to 50, unpredictable number 50 to 58. The TVR
        // at 28 to 38 is left out. The expected cryptogram is HMAC-SHA256 under the product key
        // over these TLVs in this order, cut to 8 bytes, so adding, dropping or reordering a tag
        // changes it.
        byte[] macData = new BerTlvBuilder()
                .addHex(new BerTag(0x5A), PAN)
                .addHex(new BerTag(0x5F, 0x34), "00")
                .addHex(new BerTag(0x9F, 0x02), GAC_DATA.substring(0, 12))
                .addHex(new BerTag(0x9F, 0x03), GAC_DATA.substring(12, 24))
                .addHex(new BerTag(0x9F, 0x1A), GAC_DATA.substring(24, 28))
                .addHex(new BerTag(0x5F, 0x2A), GAC_DATA.substring(38, 42))
                .addHex(new BerTag(0x9A), GAC_DATA.substring(42, 48))
                .addHex(new BerTag(0x9C), GAC_DATA.substring(48, 50))
                .addHex(new BerTag(0x9F, 0x37), GAC_DATA.substring(50, 58))
                .addHex(new BerTag(0x82), "1800")
                .addHex(new BerTag(0x9F, 0x36), "0001")
                .addHex(new BerTag(0x9F, 0x10), "0FA501A03000000000000000000000000F0E0000000000000000000000000000")
                .buildArray();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "RAW"));
        String cryptogram = HexString.hexifyByteArray(Arrays.copyOf(mac.doFinal(macData), 8));

        String ac = send("80AE80001D" + GAC_DATA);
        assertTrue(ac, ac.startsWith("77") && ac.endsWith("9000"));
        // 9F27 01 80, counter 0001 and 9F26 08 must be followed by exactly the cryptogram computed
        // above.
        assertTrue(ac, ac.contains("9F2701809F360200019F2608" + cryptogram));
        // The finish broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HceInterface.ACTION_HCE_FINISHED), finished);
        assertEquals(1, storedAtc());

        // The next transaction's GPO alone moves the stored counter to 2.
        send(GPO);
        assertEquals(2, storedAtc());
    }

    @Test
    public void productChangesOutliveARestart() {
        assertEquals(0, (int) hce.setDefaultNFCPaymentApp("product-1"));
        // A fresh instance must find the default product, so the choice is persisted.
        assertEquals(AID, new HceInterface(context, activity).getProtectedContent().getDefaultProduct().getAid());

        // Clearing drops product-1 along with its default status, and adding product-2 does not
        // make it the default.
        hce.clearAllProducts();
        hce.addProduct("product-2", "Label", AID, "Issuer", "Issuer", PAN, "123", "12/30", null, "credit",
                Base64.encodeToString(key, Base64.NO_WRAP));
        HceInterface restarted = new HceInterface(context, activity);
        assertNull(restarted.getProtectedContent().findProduct("product-1"));
        assertNull(restarted.getProtectedContent().getDefaultProduct());
        assertNotNull(restarted.getProtectedContent().findProduct("product-2"));
    }

    @Test
    public void aVaultThatCannotBeOpenedRefusesProductChanges() {
        // The vault was made for another device id, so it cannot be opened here
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        // Opening fails here, yet the instance is still built. Removal answers false, the service
        // still answers the PPSE select, and adding throws IllegalStateException.
        HceInterface locked = new HceInterface(context, activity);
        assertFalse(locked.removeProduct("product-1"));
        assertTrue(send(PPSE).endsWith("9000"));
        assertThrows(IllegalStateException.class, () -> locked.addProduct("product-2", "Label", AID, "Issuer",
                "Issuer", PAN, "123", "12/30", null, "credit", Base64.encodeToString(key, Base64.NO_WRAP)));
    }

    @Test
    public void refusesWrongAidLengthAndUnreadyStates() {
        // Each check runs while everything else is still ready. An unknown id gives 5, then 3 once
        // the payment category no longer allows the foreground preference, then 1 once host card
        // emulation is turned off.
        assertEquals(5, (int) hce.startPayMode("unknown"));
        ShadowCardEmulation.setCategoryPaymentAllowsForegroundPreference(false);
        assertEquals(3, (int) hce.startPayMode("product-1"));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
        assertEquals(1, (int) hce.startPayMode("product-1"));

        // Pay mode can no longer start, so the product is set on the aggregator directly to reach
        // the service.
        PPSEAggregator.getInstance().setCurrentProduct(hce.getProtectedContent().findProduct("product-1"));
        // Selecting a different AID gets 6A82 as the whole answer.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, service.processCommandApdu(
                SconUtil.hexStringToByteArray("00A4040007A0000000041010"), null));
        // The template now holds 12 bytes instead of 13, so the GPO is refused with 6700.
        assertEquals("6700", send("80A800000E830C" + "000000000000000000000000"));
    }
}
