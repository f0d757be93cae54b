/*
 * Builds MiuraUnrecoverableErrorFragment objects for a Toothpick scope: createInstance creates a
 * new fragment, passes it to the paired member injector with the scope from getTargetScope, which
 * returns the given scope unchanged, and then returns it.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class MiuraUnrecoverableErrorFragment$$Factory implements Factory<MiuraUnrecoverableErrorFragment> {
  private MemberInjector<MiuraUnrecoverableErrorFragment> memberInjector =
      new MiuraUnrecoverableErrorFragment$$MemberInjector();

  @Override public final MiuraUnrecoverableErrorFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    MiuraUnrecoverableErrorFragment miuraUnrecoverableErrorFragment = new MiuraUnrecoverableErrorFragment();
    memberInjector.inject(miuraUnrecoverableErrorFragment, targetScope);
    return miuraUnrecoverableErrorFragment;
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
