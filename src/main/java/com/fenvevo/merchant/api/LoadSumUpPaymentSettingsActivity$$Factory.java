/*
 * Toothpick factory for the settings activity. createInstance constructs the activity with its
 * no-argument constructor and lets the member injector fill its UserModel field from the scope
 * before returning it. getTargetScope returns the scope unchanged and both annotation flags are
 * false, so each instance is built in the caller's scope and is not kept as a singleton.
 */
package com.fenvevo.merchant.api;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * Toothpick factory creating instances of {@link com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity}
 * and injecting their members.
 */
public final class LoadSumUpPaymentSettingsActivity$$Factory implements Factory<com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity> {

  private MemberInjector<com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity> memberInjector = new LoadSumUpPaymentSettingsActivity$$MemberInjector();

  @SuppressWarnings("unchecked")
  public final LoadSumUpPaymentSettingsActivity createInstance(Scope scope) {
    final Scope targetScope = getTargetScope(scope);
    com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity loadSumUpPaymentSettingsActivity = new LoadSumUpPaymentSettingsActivity();
    memberInjector.inject(loadSumUpPaymentSettingsActivity, targetScope);
    return loadSumUpPaymentSettingsActivity;
  }

  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  public final boolean hasScopeAnnotation() {
    return false;
  }

  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
