package com.dorbefen.locationmanager.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public class ServiceHelper {
    // A location can be served while the GPS or the network provider is enabled.
    public static boolean isServiceAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // Creates the channel that the foreground service's notification posts to (Android 8.0 and later).
    public static void prepareService(Context context) {
        // NotificationChannel exists only from API 26; earlier versions post notifications without
        // channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's display label becomes the channel name shown in system settings.
        CharSequence appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // The package name is the channel ID, so the service's notification must use the same ID.
        // Creating an existing channel again does not change its importance.
        notificationManager.createNotificationChannel(
                new NotificationChannel(context.getPackageName(), appLabel, NotificationManager.IMPORTANCE_LOW));
    }
}
