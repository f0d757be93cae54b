/*
 * Sets the fragment's mUserModel field to the UserModel instance looked up in the given Toothpick
 * scope; it sets no other field.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MiuraRecoverableErrorFragment$$MemberInjector implements MemberInjector<MiuraRecoverableErrorFragment> {
  @Override public final void inject(MiuraRecoverableErrorFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
