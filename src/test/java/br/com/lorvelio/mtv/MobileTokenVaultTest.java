/*
 * Drives MobileTokenVault through provisioning, opening, adding a product, NFC payment and
 * decommissioning, using a fake issuer that builds its answers from the requests it gets. The
 * vault reports each result as a local broadcast. setUp registers one receiver for five actions
 * that records each result as name:code, and next waits until a new entry appears. Calls follow
 * the order the vault needs: provision, then open with the same passphrase, then product and
 * payment calls.
 */
package br.com.lorvelio.mtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;

@RunWith(RobolectricTestRunner.class)
public class MobileTokenVaultTest {

    /** Answers as the issuer does, from the request it gets. */
    static class Issuer implements IssuerTSPMessage {
        /**
         * When set, provision returns it verbatim instead of building an answer, so a test can
         * feed replies the vault cannot read.
         */
        String provisionAnswer;

        @Override
        public ProvisionResponse provision(ProvisionRequest request) {
            // The parse result is dropped, but the call still throws unless the request is JSON
            // holding an mtvProvisionRequest object.
            JsonParser.parseString(request.getProvisionRequestMessage()).getAsJsonObject().get("mtvProvisionRequest").getAsJsonObject();
            if (provisionAnswer != null) {
                return new ProvisionResponse(provisionAnswer);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("instance", "mtv-uid-1");
            answer.addProperty("otpKey", "c2VlZA==");
            answer.addProperty("allowedDrift", 30000);
            answer.addProperty("timestamp", 1765000000000L);
            JsonObject envelope = new JsonObject();
            envelope.add("mtvProvisionResponse", answer);
            return new ProvisionResponse(envelope.toString());
        }

        @Override
        public ProductResponse addProduct(ProductRequest request) {
            JsonObject body = JsonParser.parseString(request.getProductRequestMessage()).getAsJsonObject()
                    .get("mtvProductRequest").getAsJsonObject();
            JsonObject virtualProduct = new JsonObject();
            virtualProduct.addProperty("vProductPAN", 5482740000001234L);
            virtualProduct.addProperty("vProductCVV", "123");
            virtualProduct.addProperty("vProductExpDate", "12/30");
            JsonObject answer = new JsonObject();
            // productId and mtvUID are echoed from the request, so the answer always matches the
            // product asked for and the vault's own uid.
            answer.addProperty("productId", body.get("productID").getAsString());
            answer.addProperty("mtvUID", body.get("mtvUID").getAsString());
            answer.addProperty("issuerName", "Issuer");
            answer.addProperty("productAID", "A0000005551010");
            answer.addProperty("productKey", "a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2V5a2U=");
            answer.addProperty("productType", "credit");
            answer.add("virtualProduct", virtualProduct);
            JsonObject envelope = new JsonObject();
            envelope.add("mtvProductResponse", answer);
            return new ProductResponse(envelope.toString());
        }

        @Override
        public QrCodeResponse generateQrCodeToken(QrCodeRequest request) {
            // Reaching any of these four operations throws, so a flow that calls one fails.
            throw new UnsupportedOperationException();
        }

        @Override
        public QrCodeResponse generatePayeeQrCode(QrCodeRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public OtpTokenResponse generateOtpToken(OtpTokenRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ProductResponse removeProduct(ProductRequest request) {
            throw new UnsupportedOperationException();
        }
    }

    private final List<String> results = new ArrayList<>();
    private final Issuer issuer = new Issuer();
    private MobileTokenVault mtv;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowCardEmulation.setCategoryPaymentAllowsForegroundPreference(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mtv = new MobileTokenVault(activity.getBaseContext(), false);
        mtv.init(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the action after its common prefix plus the result code, or 99 when the
                // broadcast carries none.
                results.add(intent.getAction().substring("lorvelio.mtv.action.".length()) + ":"
                        + intent.getIntExtra(MobileTokenVault.PARAM_RESULT_CODE, 99));
            }
        };
        // One receiver serves all five actions, so results holds them in arrival order.
        for (String action : new String[] {"provision", "open", "addproduct", "paywithnfc", "leavenfcpayment"}) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("lorvelio.mtv.action." + action));
        }
    }

    /** Runs the main looper until the vault has sent its next result. */
    private String next() throws InterruptedException {
        // Up to 1000 rounds of running the main looper and sleeping 10 ms, about ten seconds. The
        // sleep gives work off the main thread time to post its result; if nothing arrives,
        // results.get throws IndexOutOfBoundsException.
        int count = results.size();
        for (int i = 0; i < 1000 && results.size() == count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.get(count);
    }

    /**
     * Provisioning must succeed before open, and open takes the same passphrase.
     */
    private void provisionAndOpen() throws InterruptedException {
        mtv.provision("vault-1", "5511999990000", "user-1", "secret", "user@example.com", issuer);
        assertEquals("provision:0", next());
        mtv.open("vault-1", "secret");
        assertEquals("open:0", next());
    }

    @Test
    public void provisionOpenAddProductAndPay() throws InterruptedException {
        assertFalse(mtv.isProvisioned("vault-1"));
        provisionAndOpen();
        assertTrue(mtv.isProvisioned("vault-1") && mtv.isOpened());
        mtv.addProduct("product-1", issuer);
        assertEquals("addproduct:0", next());
        assertEquals(List.of("product-1"), mtv.getProductIDList());
        mtv.payWithNfc("product-1");
        assertEquals("paywithnfc:0", next());
        mtv.leaveNfcPayment();
        assertEquals("leavenfcpayment:0", next());
        // Decommission returns true and leaves the vault neither provisioned nor open.
        assertTrue(mtv.decommission("vault-1"));
        assertFalse(mtv.isProvisioned("vault-1") || mtv.isOpened());
    }

    @Test
    public void productsComeBackAfterReopeningAndUnknownOnesCantPay() throws InterruptedException {
        provisionAndOpen();
        mtv.addProduct("product-1", issuer);
        assertEquals("addproduct:0", next());
        // Closing empties the in-memory product list, and reopening restores product-1 from
        // storage.
        mtv.close();
        assertEquals(List.of(), mtv.getProductIDList());
        mtv.open("vault-1", "secret");
        assertEquals("open:0", next());
        assertEquals(List.of("product-1"), mtv.getProductIDList());
        mtv.payWithNfc("product-2");
        // An id the vault never stored gets 5, the same code HceInterface's startPayMode gives for
        // an unknown product.
        assertEquals("paywithnfc:5", next());
    }

    @Test
    public void refusesWrongPassphrasesUnreadableAnswersAndClosedVaults() throws InterruptedException {
        // Before any provisioning, both addProduct and open report -1.
        mtv.addProduct("product-1", issuer);
        assertEquals("addproduct:-1", next());
        mtv.open("vault-1", "secret");
        assertEquals("open:-1", next());

        mtv.provision("vault-1", "5511999990000", "user-1", "secret", "user@example.com", issuer);
        assertEquals("provision:0", next());
        // A wrong passphrase gives -1 and leaves the vault closed.
        mtv.open("vault-1", "wrong");
        assertEquals("open:-1", next());
        assertFalse(mtv.isOpened());

        // An empty reply, plain text and JSON without the envelope each give -1, and vault-2 never
        // counts as provisioned.
        for (String answer : new String[] {"", "Missing response body", "{}"}) {
            issuer.provisionAnswer = answer;
            mtv.provision("vault-2", "5511999990000", "user-1", "secret", "user@example.com", issuer);
            assertEquals("provision:-1", next());
        }
        assertFalse(mtv.isProvisioned("vault-2"));
    }
}
