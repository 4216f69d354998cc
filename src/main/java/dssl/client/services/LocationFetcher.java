/*
 * Keeps the best location fix seen from the network and GPS providers. fetchLocation seeds that
 * fix from each enabled provider's last known location, then registers this object for updates on
 * the main looper. Each update passes through onLocationChanged, which keeps it only when isBetter
 * prefers it. stopFetching unregisters and clears the flag so a later fetchLocation registers
 * again; the state methods are synchronized, so any thread can read the fix.
 */
package dssl.client.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dssl.client.MainActivity;

/**
 * Follows the device's location from the network and GPS providers (the caller holds the location
 * permission) and keeps the best fix: a newer one, or a more accurate one of about the same age.
 */
public class LocationFetcher implements LocationListener {
    /**
     * In milliseconds: fixes further apart in time than this are judged by age alone, closer ones
     * by accuracy.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private final LocationManager locationManager;
    private Location currentBestLocation = null;
    private boolean fetching = false;

    public LocationFetcher() {
        locationManager = (LocationManager) MainActivity.context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public synchronized void fetchLocation() {
        // A call while already fetching does nothing, so the listener is not registered twice.
        if (fetching || locationManager == null)
            return;
        fetching = true;
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                // The cached fix gives a location before the first update arrives; a null one is
                // ignored by onLocationChanged.
                onLocationChanged(locationManager.getLastKnownLocation(provider));
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {
                // No permission or no such provider: that provider gives no fix.
            }
        }
    }

    public synchronized void stopFetching() {
        fetching = false;
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Nullable
    public synchronized Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    @Override
    public synchronized void onLocationChanged(@Nullable Location location) {
        if (location != null && isBetter(location, currentBestLocation))
            currentBestLocation = location;
    }

    private static boolean isBetter(@NonNull Location location, @Nullable Location best) {
        if (best == null)
            return true;
        // Positive when the new fix is newer: new at 200 000 ms and best at 50 000 ms gives 150
        // 000 > 120 000, so the new fix wins whatever its accuracy.
        long age = location.getTime() - best.getTime();
        if (age > TWO_MINUTES)
            return true;
        if (age < -TWO_MINUTES)
            return false;
        // Accuracy is a radius in metres, so smaller is better; an equal one also replaces the
        // kept fix.
        return location.getAccuracy() <= best.getAccuracy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(@NonNull String provider) { }

    @Override
    public void onProviderDisabled(@NonNull String provider) { }
}
