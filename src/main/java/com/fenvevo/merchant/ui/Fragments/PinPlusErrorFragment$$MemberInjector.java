/*
 * Member injector that sets PinPlusErrorFragment's user model from the scope.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusErrorFragment$$MemberInjector implements MemberInjector<PinPlusErrorFragment> {
  @Override public void inject(PinPlusErrorFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
