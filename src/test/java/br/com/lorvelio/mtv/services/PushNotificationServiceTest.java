/*
 * Robolectric tests for PushNotificationService. One checks that displayNotification posts exactly
 * one notification carrying the given title and text. The other checks that the monitoring thread,
 * started for a vault whose queue call is refused, ends by itself.
 */
package br.com.lorvelio.mtv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import br.com.lorvelio.mtv.MobileTokenVault;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    @Test
    public void displayNotificationPostsTitleAndText() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushNotificationService.displayNotification(context, activity, "Compra aprovada", "R$ 10,00");

        // The shadow NotificationManager records every notification that was posted, so a second
        // post or a missing one fails the size check.
        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Compra aprovada", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("R$ 10,00", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Finds the monitor by scanning every live thread's stack for a frame whose class name ends in
     * TokenVaultMonitor, and is true while any thread still has one.
     */
    private static boolean monitorRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("TokenVaultMonitor")));
    }

    @Test
    public void queueWorkStopsAtTheRefusedCredentials() throws InterruptedException {
        MobileTokenVault vault = new MobileTokenVault(RuntimeEnvironment.getApplication(), false);
        // This vault is first shown to make touchSQSQueue throw InvalidKeyException, so the
        // monitor started next meets the same refusal.
        assertThrows(InvalidKeyException.class, () -> PushNotificationService.touchSQSQueue(vault, "vault-1"));

        Robolectric.setupService(PushNotificationService.class).startMonitoringThread(vault);
        // Polls at most 500 times, 10 ms apart, which is about five seconds, and stops early once
        // no monitor frame is found.
        for (int i = 0; i < 500 && monitorRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse(monitorRunning());
    }
}
