/*
 * Checks, under Robolectric, the settings manager's loaded flag and two helpers, provider
 * availability and notification-channel creation, against the framework's simulated location and
 * notification services.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    /**
     * One application context serves every test's system-service lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isLoadedIsFalseUntilAConfigIsApplied() {
        // Only the starting state is checked here; nothing in this method applies a config.
        assertFalse(SettingsManager.isLoaded());
    }

    @Test
    public void isServiceAvailableWhileGpsOrNetworkIsEnabled() {
        // The shadow lets the test switch providers on and off without real hardware.
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // GPS on and network off must still count as available.
        assertTrue(SettingsManager.isServiceAvailable(context));

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The reverse case, network alone, must also count.
        assertTrue(SettingsManager.isServiceAvailable(context));

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // GPS was already turned off above, so both providers are now off and the result must be
        // false.
        assertFalse(SettingsManager.isServiceAvailable(context));
    }

    @Test
    public void prepareServiceCreatesALowImportanceChannelNamedForThePackage() {
        SettingsManager.prepareService(context);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up with the package name as its id, so the test expects the
        // channel to be created under exactly that id.
        NotificationChannel channel = notifications.getNotificationChannel(context.getPackageName());
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }
}
