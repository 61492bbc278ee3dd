/*
 * Drives the plugin through the stub Flutter channels the way Dart would. Calls go to the
 * "lorvelio_hce" method handler, and events are collected from the "lorvelio_hce_events" stream. A
 * local IssuerServer on a free port receives the plugin's HTTP calls, because session() points
 * baseURL at it. Tests compare answers as strings ("success:…", "error:<code>", "notImplemented")
 * and check the exact order of event names. One test feeds terminal commands to HceOperation until
 * PAYMENT_SUCCESS arrives.
 */
package br.com.soldetro.lorvelio_hce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import br.com.lorvelio.jiemvapplet.HceOperation;
import br.com.lorvelio.jiemvapplet.PPSEAggregator;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import issuer.IssuerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;

@RunWith(RobolectricTestRunner.class)
public class LorvelioHcePluginTest {

    /** What Dart would get back from one call. */
    static class Answer implements MethodChannel.Result {
        /**
         * Holds only the last answer, and error keeps just the code. It stays null if the handler
         * has not answered by the time it is read.
         */
        String outcome;

        @Override
        public void success(Object result) {
            outcome = "success:" + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            outcome = "error:" + errorCode;
        }

        @Override
        public void notImplemented() {
            outcome = "notImplemented";
        }
    }

    /**
     * Every map the plugin sends on the event stream, in arrival order; until() reads event names
     * from it.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final LorvelioHcePlugin plugin = new LorvelioHcePlugin();
    private IssuerServer issuer;
    private Activity activity;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The shadow package manager reports NFC and host card emulation, and the card-emulation
        // shadow allows foreground preference for payments, before the plugin is attached.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowCardEmulation.setCategoryPaymentAllowsForegroundPreference(true);
        // The aggregator is a singleton, so its current product is cleared to make each test start
        // with none.
        PPSEAggregator.getInstance().setCurrentProduct(null);
        // Port 0 binds a free port; session() reads it back through getPort to build baseURL.
        issuer = new IssuerServer(0).start();
        // Attaching registers the plugin's handlers in the messenger by channel name, so the
        // lookups below return null if they run before this call.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        // The sink is a lambda that casts each event to a map, because the stub EventSink has only
        // success.
        messenger.getStreamHandler("lorvelio_hce_events").onListen(null, event -> events.add((Map<String, Object>) event));
        // The activity is built but not attached here; tests attach it themselves, and
        // initNeedsAnActivity depends on it never being attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers must not hear the next one
        plugin.onDetachedFromActivity();
        // stop(0) closes the server at once and frees its port for the next test.
        issuer.stop();
    }

    /**
     * Returns the outcome as it stands when onMethodCall returns, so an answer given later from
     * another thread reads as null.
     */
    private String call(String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        messenger.getMethodCallHandler("lorvelio_hce").onMethodCall(new MethodCall(method, arguments), answer);
        return answer.outcome;
    }

    private Map<String, Object> session(String sessionId) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("sessionId", sessionId);
        arguments.put("token1", "token-1");
        arguments.put("token2", "token-2");
        arguments.put("appVersion", "1.0.0");
        // The trailing slash matters, because the issuer serves the "/users/nfc/provision" and
        // "/users/nfc" paths under this base.
        arguments.put("baseURL", "http://127.0.0.1:" + issuer.getPort() + "/");
        return arguments;
    }

    private Map<String, Object> payment() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("vaultId", "vault-1");
        arguments.put("passphrase", "secret");
        arguments.put("userId", "user-1");
        arguments.put("email", "user@example.com");
        arguments.put("phoneNumber", "5511999990000");
        arguments.put("productId", "product-1");
        return arguments;
    }

    /** Runs the main looper until the named event has arrived; returns the names so far. */
    private List<String> until(String event) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds. Each
        // round rebuilds the full ordered list of names, so the caller gets every event so far. If
        // the event never comes, the list is returned anyway and the caller's assertion fails.
        for (int i = 0; i < 1000 && !names.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            names.clear();
            events.forEach(e -> names.add((String) e.get("event")));
        }
        return names;
    }

    private void startPayment() throws InterruptedException {
        plugin.onAttachedToActivity(() -> activity);
        assertEquals("success:null", call("init", null));
        assertEquals("success:null", call("setSessionData", session("session-1")));
        assertEquals("success:null", call("startPayment", payment()));
        // The exact list also proves that no other event arrived before NFC_START.
        assertEquals(List.of("PROVISION_SUCCESS", "OPEN_SUCCESS", "ADD_PRODUCT_SUCCESS", "NFC_START"), until("NFC_START"));
    }

    @Test
    public void initNeedsAnActivity() {
        // With no activity attached, init answers with error code -1.
        assertEquals("error:-1", call("init", null));
    }

    @Test
    public void startPaymentProvisionsOpensAddsAndStartsNfc() throws InterruptedException {
        startPayment();
    }

    @Test
    public void terminalPaysAndThePaymentSucceeds() throws InterruptedException {
        startPayment();
        HceOperation service = Robolectric.setupService(HceOperation.class);
        // Each command is passed straight to the service as raw bytes, in this order, after the
        // payment has been started.
        for (String apdu : new String[] {"00A404000E325041592E5359532E444446303100", "00A4040007A0000005551010",
                "80A800000F830D00000000000000000000000000", "00B2010C", "00B2021C", "00B2030C",
                "80AE80001D0000000010000000000000000076000000000009862612160012345678"}) {
            byte[] answer = service.processCommandApdu(PPSEAggregator.hexStringToByteArray(apdu), null);
            // The second-to-last byte of each answer is the first byte of the status word, and
            // 0x90 there means success in ISO 7816.
            assertEquals((byte) 0x90, answer[answer.length - 2]);
        }
        List<String> names = until("PAYMENT_SUCCESS");
        assertTrue(names.contains("NFC_LOG"));
        // NFC_LOG may come anywhere before, but PAYMENT_SUCCESS must be the last event.
        assertEquals("PAYMENT_SUCCESS", names.get(names.size() - 1));
    }

    @Test
    public void stopPaymentAndDecommissionAnswer() throws InterruptedException {
        startPayment();
        assertEquals("success:null", call("stopPayment", null));
        assertEquals("success:true", call("decommission", null));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // A method name the plugin does not handle gets notImplemented, not an error.
        assertEquals("notImplemented", call("generateQrCode", null));
    }

    @Test
    public void refusesMissingArgumentsAndRefusedSessions() throws InterruptedException {
        plugin.onAttachedToActivity(() -> activity);
        call("init", null);
        Map<String, Object> missing = payment();
        missing.remove("email");
        // A missing email is refused at once with error code -2, before any request reaches the
        // issuer.
        assertEquals("error:-2", call("startPayment", missing));

        // setSessionData accepts the empty session id. The refusal comes only when provisioning
        // reaches the issuer, which answers 401 "Invalid session", and it arrives as an event
        // after startPayment has already answered success.
        assertEquals("success:null", call("setSessionData", session("")));
        assertEquals("success:null", call("startPayment", payment()));
        assertEquals(List.of("PROVISION_ERROR"), until("PROVISION_ERROR"));
        // The exact list check above guarantees this is the only event.
        Map<?, ?> data = (Map<?, ?>) events.get(0).get("data");
        assertEquals("401", data.get("code"));
        assertEquals("Invalid session", data.get("message"));
    }
}
