/*
 * Injects PinPlusBtSmartErrorFragment in two steps. It first runs PinPlusErrorFragment's injector,
 * which sets the inherited user model, and then sets the subclass's event tracker from the same
 * scope.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBtSmartErrorFragment$$MemberInjector implements MemberInjector<PinPlusBtSmartErrorFragment> {
  private MemberInjector superMemberInjector = new PinPlusErrorFragment$$MemberInjector();

  @Override public void inject(PinPlusBtSmartErrorFragment target, Scope scope) {
    this.superMemberInjector.inject(target, scope);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
