package com.fenvevo.merchant.api;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * Toothpick member injector filling the injected fields of
 * {@link com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity} from the given scope.
 */
public final class LoadSumUpPaymentSettingsActivity$$MemberInjector implements MemberInjector<com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity> {

  public final void inject(com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity target, Scope scope) {
    // Direct assignment requires mUserModel to stay non-private, with this class in the same
    // package.
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
