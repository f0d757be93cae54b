/*
 * Toothpick member injector that assigns the fragment's user model and event tracker from the
 * given scope, writing the package-private fields directly.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBtMoreHelpFragment$$MemberInjector implements MemberInjector<PinPlusBtMoreHelpFragment> {
  @Override public void inject(PinPlusBtMoreHelpFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
