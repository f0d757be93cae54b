/*
 * Toothpick factory that constructs LocationManagerImpl from the platform
 * android.location.LocationManager in the given scope; it runs no member injection, declares no
 * scope or singleton annotation, and builds a new instance on every call.
 */
package com.fenvevo.merchant.location;

import toothpick.Factory;
import toothpick.Scope;

public final class LocationManagerImpl$$Factory implements Factory<LocationManagerImpl> {
  @Override public final LocationManagerImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    android.location.LocationManager param0 = targetScope.getInstance(android.location.LocationManager.class);
    return new LocationManagerImpl(param0);
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
