/*
 * Toothpick member injector that assigns PinPlusBtToggleFragment's user model and event tracker
 * from the scope, both fetched by class.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBtToggleFragment$$MemberInjector implements MemberInjector<PinPlusBtToggleFragment> {
  @Override public void inject(PinPlusBtToggleFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
