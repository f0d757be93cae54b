/*
 * Tracks the best known device location by combining cached fixes from every provider with live
 * updates collected during a scan. startLocationScanning sets an atomic flag and subscribes to
 * every enabled provider. Each update is ranked by isBetterLocation, and scanning stops once there
 * are more updates than enabled providers, or when the delayed stop message posted by
 * endLocationScanning is handled. The getters also refresh from the cached fixes, and the stored
 * location is replaced only when isBetterLocation prefers the new fix.
 */
package com.fenvevo.merchant.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class LocationManagerImpl implements LocationListener, LocationManager {

    /**
     * Used both as the update interval requested from providers and as the age difference that
     * makes one fix significantly newer or older than another.
     */
    static final long LOCATION_SCAN_INTERVAL = 2 * 60 * 1000; // 2 minutes
    /**
     * Updates that arrive within this delay after endLocationScanning are still ranked, and a
     * restart during the delay cancels the stop.
     */
    private static final long END_SCANNING_GRACE_PERIOD = 3000; // 3 seconds

    private static final int MSG_ID_STOP = 0;

    /**
     * The no-argument Handler uses the constructing thread's Looper, so the delayed stop runs on
     * that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_ID_STOP:
                    stopLocationUpdates();
                    break;
            }
        }
    };

    /**
     * getAndSet makes sure that only the first of several start calls subscribes to providers.
     */
    private final AtomicBoolean mLocationScanningEnabled;

    private android.location.LocationManager mLocationManager;
    private Location mLatestLocation;

    /**
     * Reset on each subscription; it counts every update, better or not.
     */
    private int mLocationUpdateCount;

    @Inject
    public LocationManagerImpl(android.location.LocationManager locationManager) {
        mLocationManager = locationManager;
        mLocationScanningEnabled = new AtomicBoolean();

        // Init with the latest (top ranked) known location
        fetchBestLastKnownLocation();

        String.format("Starting up with initial location: %s", mLatestLocation);
    }

    @Override
    public boolean areLocationServicesEnabled() {
        // A list holding only the passive provider comes back empty from getProviders, so it
        // counts as disabled.
        return !getEnabledProviders().isEmpty();
    }

    @Override
    public boolean hasRecentLocation() {
        fetchBestLastKnownLocation();
        return mLatestLocation != null;
    }

    @Override
    public Location getLatestLocation() {
        return fetchBestLastKnownLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        String.format("Location changed! %s", location);

        // Example with gps and network enabled: the third update makes the count 3, which exceeds
        // 2 and stops scanning.
        if (isBetterLocation(location, mLatestLocation)) {
            mLatestLocation = location;
        }
        mLocationUpdateCount++;
        if (mLocationUpdateCount > getEnabledProviders().size()) {
            // Stop scanning if we've already received an update from all enabled providers.
            stopLocationUpdates();
        }
    }

    @Override
    public void startLocationScanning() {
        // Removing a pending stop first lets a restart inside the grace period keep the current
        // subscription running.
        mHandler.removeMessages(MSG_ID_STOP);
        if (!mLocationScanningEnabled.getAndSet(true)) {
            requestLocationUpdates();
        }
    }

    @Override
    public void requestLocationUpdates() {
        // Callers must have started scanning first, since otherwise the stop path would never
        // clear a subscription.
        if (!mLocationScanningEnabled.get()) {
            throw new IllegalStateException(
                "Location scanning was not started");
        }
        mLocationUpdateCount = 0;
        for (String provider : getEnabledProviders()) {
            String.format("> provider: %s", provider);

            // A minimum distance of 0 asks for updates whether or not the device has moved.
            mLocationManager.requestLocationUpdates(
                provider,
                LOCATION_SCAN_INTERVAL,
                0,
                this);
        }
    }

    @Override
    public void endLocationScanning() {
        mHandler.sendEmptyMessageDelayed(MSG_ID_STOP, END_SCANNING_GRACE_PERIOD);
    }

    private void stopLocationUpdates() {
        // Unsubscribes this listener from all providers and clears the flag, so the next start
        // subscribes again.
        mLocationManager.removeUpdates(this);
        mLocationScanningEnabled.set(false);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private Location fetchBestLastKnownLocation() {
        // Disabled providers are included too, since they may still hold a cached fix.
        for (String provider : getAllProviders()) {
            final Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null && isBetterLocation(l, mLatestLocation)) {
                mLatestLocation = l;
            }
        }
        return mLatestLocation;
    }

    private List<String> getEnabledProviders() {
        return getProviders(true /* enabledOnly */);
    }

    private List<String> getAllProviders() {
        return getProviders(false /* enabledOnly */);
    }

    private List<String> getProviders(boolean enabledOnly) {
        final List<String> providers = mLocationManager.getProviders(enabledOnly);
        if (providers == null) {
            return Collections.emptyList();
        }
        // passive provider is useless for us
        if (providers.size() == 1 && providers.get(0).equals(android.location.LocationManager.PASSIVE_PROVIDER)) {
            return Collections.emptyList();
        }
        return providers;
    }

    private static boolean isBetterLocation(Location location,
                                            Location currentBestLocation) {

        if (currentBestLocation == null) {
            return true;
        }

        // Example: a fix taken 3 minutes after the current one is newer than the 2-minute interval
        // and wins at once, whatever its accuracy.
        final long timeDelta = (location.getTime() - currentBestLocation.getTime());

        final boolean isSignificantlyNewer = timeDelta > LOCATION_SCAN_INTERVAL;
        final boolean isSignificantlyOlder = timeDelta < -LOCATION_SCAN_INTERVAL;
        final boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius, so a smaller value is better; the int cast truncates, so 10.5
        // against 10.0 gives 0 and the two count as equally accurate.
        final int accuracyDelta =
            (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        final boolean isFromSameProvider =
            currentBestLocation.getProvider().equals(location.getProvider());

        // Example: the current fix is 30 m and a new fix of 50 m arrives 10 s later. The delta of
        // 20 is less accurate but not significantly so, so the new fix wins if it comes from the
        // same provider and loses otherwise.
        return (isMoreAccurate ||
            isNewer && !isLessAccurate ||
            isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }
}
