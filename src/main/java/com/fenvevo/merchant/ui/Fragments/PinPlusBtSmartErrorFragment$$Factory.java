/*
 * Toothpick factory for PinPlusBtSmartErrorFragment. Every createInstance call constructs a fresh
 * fragment and passes it to PinPlusBtSmartErrorFragment$$MemberInjector with the scope it was
 * given. getTargetScope returns that scope as is, and both annotation checks return false.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBtSmartErrorFragment$$Factory implements Factory<PinPlusBtSmartErrorFragment> {
  private MemberInjector<PinPlusBtSmartErrorFragment> memberInjector = new PinPlusBtSmartErrorFragment$$MemberInjector();

  @Override public PinPlusBtSmartErrorFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PinPlusBtSmartErrorFragment pinPlusBtSmartErrorFragment = new PinPlusBtSmartErrorFragment();
    memberInjector.inject(pinPlusBtSmartErrorFragment, targetScope);
    return pinPlusBtSmartErrorFragment;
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
