/*
 * Toothpick factory for PinPlusBtToggleFragment. createInstance makes a new fragment on every call
 * and lets the member injector set its user model and tracker from the scope. The target scope is
 * the one passed in, and no scope or singleton annotation is reported.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBtToggleFragment$$Factory implements Factory<PinPlusBtToggleFragment> {
  private MemberInjector<PinPlusBtToggleFragment> memberInjector = new PinPlusBtToggleFragment$$MemberInjector();

  @Override public PinPlusBtToggleFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PinPlusBtToggleFragment pinPlusBtToggleFragment = new PinPlusBtToggleFragment();
    memberInjector.inject(pinPlusBtToggleFragment, targetScope);
    return pinPlusBtToggleFragment;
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
