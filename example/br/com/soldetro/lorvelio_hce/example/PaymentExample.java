/*
 * Runs the plugin from end to end on the JVM. It starts IssuerServer and uses Robolectric shadows
 * to report NFC and HCE support. It attaches LorvelioHcePlugin to a BinaryMessenger and records
 * the name of each event the plugin streams. It then sends init, setSessionData and startPayment,
 * waits for NFC_START and feeds seven terminal APDUs to the HceOperation service. After waiting
 * for PAYMENT_SUCCESS it stops, decommissions and detaches. Replies and events are only printed,
 * so the run makes no assertions on them.
 */
package br.com.soldetro.lorvelio_hce.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import br.com.lorvelio.jiemvapplet.HceOperation;
import br.com.lorvelio.jiemvapplet.PPSEAggregator;
import br.com.lorvelio.jiemvapplet.util.HexString;
import br.com.soldetro.lorvelio_hce.LorvelioHcePlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import issuer.IssuerServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;

/**
 * Does Flutter's part for the plugin, with Android under Robolectric: attaches it, calls it as Dart
 * would, then plays a payment terminal at the phone. The issuer stand-in of stubs/ runs on the
 * port set by -Dissuer.port (8089 when unset).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    /**
     * Event names in arrival order, added by the stream listener registered in run and searched by
     * waitFor.
     */
    private final List<String> events = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();

    /**
     * Looks up the handler the plugin registered under "lorvelio_hce" and invokes it directly, as
     * a Dart call would arrive. Every outcome, including error and notImplemented, is only printed
     * and nothing is thrown.
     */
    private void call(String method, Map<String, Object> arguments) {
        messenger.getMethodCallHandler("lorvelio_hce").onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("Dart <- " + method + ": success " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("Dart <- " + method + ": error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("Dart <- " + method + ": not implemented");
            }
        });
    }

    /**
     * Idles the main looper so tasks posted to it run, then sleeps 10 ms. It gives up after 3000
     * rounds (about 30 s) and returns normally either way, so run continues whether or not the
     * event came.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 3000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // The issuer port comes from the system property issuer.port and falls back to 8089.
        IssuerServer issuer = new IssuerServer(Integer.parseInt(System.getProperty("issuer.port", "8089"))).start();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Makes PackageManager report NFC and host card emulation for the code under test.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowCardEmulation.setCategoryPaymentAllowsForegroundPreference(true);

        LorvelioHcePlugin plugin = new LorvelioHcePlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        // The listener is registered before any method call, so NFC_START and PAYMENT_SUCCESS
        // cannot be sent before the events list starts recording.
        messenger.getStreamHandler("lorvelio_hce_events").onListen(null, event -> {
            System.out.println("Dart <- event " + event);
            events.add((String) ((Map<?, ?>) event).get("event"));
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda hands the plugin the activity that Robolectric created and resumed.
        plugin.onAttachedToActivity(() -> activity);

        call("init", null);
        call("setSessionData", Map.of("sessionId", "session-1", "token1", "token-1", "token2", "token-2",
                "appVersion", "1.0.0", "baseURL", "http://127.0.0.1:" + issuer.getPort() + "/"));
        call("startPayment", Map.of("vaultId", "vault-1", "passphrase", "secret", "userId", "user-1",
                "email", "user@example.com", "phoneNumber", "5511999990000", "productId", "product-1"));
        waitFor("NFC_START");

        // Creates HceOperation as a started service, on which processCommandApdu can be called
        // directly.
        HceOperation card = Robolectric.setupService(HceOperation.class);
        // The commands follow the EMV order: SELECT of the PPSE, SELECT of the application, GET
        // PROCESSING OPTIONS, three READ RECORDs and GENERATE AC.
        for (String command : new String[] {"00A404000E325041592E5359532E444446303100", "00A4040007A0000005551010",
                "80A800000F830D00000000000000000000000000", "00B2010C", "00B2021C", "00B2030C",
                "80AE80001D0000000010000000000000000076000000000009862612160012345678"}) {
            System.out.println("terminal -> " + command);
            // The null argument is the extras Bundle that HostApduService.processCommandApdu
            // receives.
            byte[] answer = card.processCommandApdu(PPSEAggregator.hexStringToByteArray(command), null);
            System.out.println("terminal <- " + HexString.hexifyByteArray(answer));
        }
        waitFor("PAYMENT_SUCCESS");

        // Teardown runs in reverse: payment mode ends before the vault is decommissioned, and the
        // issuer server stops last.
        call("stopPayment", null);
        call("decommission", null);
        plugin.onDetachedFromActivity();
        issuer.stop();
    }
}
