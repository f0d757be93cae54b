/*
 * Toothpick factory for PinPlusErrorFragment. Each call to createInstance constructs a new
 * fragment and injects its user model through PinPlusErrorFragment$$MemberInjector. The scope
 * passes through getTargetScope unchanged, and both annotation flags are false.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusErrorFragment$$Factory implements Factory<PinPlusErrorFragment> {
  private MemberInjector<PinPlusErrorFragment> memberInjector = new PinPlusErrorFragment$$MemberInjector();

  @Override public PinPlusErrorFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PinPlusErrorFragment pinPlusErrorFragment = new PinPlusErrorFragment();
    memberInjector.inject(pinPlusErrorFragment, targetScope);
    return pinPlusErrorFragment;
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
