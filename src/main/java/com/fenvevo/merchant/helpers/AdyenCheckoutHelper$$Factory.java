/*
 * Toothpick factory that creates a new helper on each call with its no-argument constructor; no
 * member injector runs and no scope is bound.
 */
package com.fenvevo.merchant.helpers;

import toothpick.Factory;
import toothpick.Scope;

public final class AdyenCheckoutHelper$$Factory implements Factory<AdyenCheckoutHelper> {

  @Override public AdyenCheckoutHelper createInstance(Scope scope) {
    AdyenCheckoutHelper adyenCheckoutHelper = new AdyenCheckoutHelper();
    return adyenCheckoutHelper;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
