/*
 * Fills the three injected fields of a SpeedNegotiationController from a Toothpick scope, writing
 * them directly because they are protected and this class shares their package.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SpeedNegotiationController$$MemberInjector
  implements MemberInjector<SpeedNegotiationController> {
  @Override public void inject(SpeedNegotiationController target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
