/*
 * Toothpick factory for PinPlusBtMoreHelpFragment. Each createInstance call builds a new fragment
 * with the no-argument constructor, then has the member injector fill its injected fields from the
 * scope. The target scope is the passed scope unchanged, and both annotation flags report false.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBtMoreHelpFragment$$Factory implements Factory<PinPlusBtMoreHelpFragment> {
  private MemberInjector<PinPlusBtMoreHelpFragment> memberInjector = new PinPlusBtMoreHelpFragment$$MemberInjector();

  @Override public PinPlusBtMoreHelpFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PinPlusBtMoreHelpFragment pinPlusBtMoreHelpFragment = new PinPlusBtMoreHelpFragment();
    memberInjector.inject(pinPlusBtMoreHelpFragment, targetScope);
    return pinPlusBtMoreHelpFragment;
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
