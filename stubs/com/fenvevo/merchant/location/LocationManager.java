// Stand-in for the vendor's com.fenvevo.merchant.location.LocationManager, written from this
// project's callers (LocationManagerImpl, which implements it); the card-reader merchant app it
// belongs to is not in the commit.
package com.fenvevo.merchant.location;

import android.location.Location;

public interface LocationManager {
    boolean areLocationServicesEnabled();

    boolean hasRecentLocation();

    Location getLatestLocation();

    void startLocationScanning();

    void requestLocationUpdates();

    void endLocationScanning();
}
