/*
 * Builds MiuraRecoverableErrorFragment objects for a Toothpick scope: createInstance creates a new
 * fragment with its no-argument constructor, then passes it to the paired member injector with the
 * scope from getTargetScope, which returns the caller's scope unchanged.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class MiuraRecoverableErrorFragment$$Factory implements Factory<MiuraRecoverableErrorFragment> {
  private MemberInjector<MiuraRecoverableErrorFragment> memberInjector =
      new MiuraRecoverableErrorFragment$$MemberInjector();

  @Override public final MiuraRecoverableErrorFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    MiuraRecoverableErrorFragment miuraRecoverableErrorFragment = new MiuraRecoverableErrorFragment();
    memberInjector.inject(miuraRecoverableErrorFragment, targetScope);
    return miuraRecoverableErrorFragment;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * Both flags return false, and every createInstance call builds a new fragment rather than
   * reusing one.
   */
  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
