/*
 * Toothpick factory that builds a new ReaderQualityIndicatorEventHandler on every request, uses
 * the caller's scope as target, and keeps no singleton.
 */
package com.fenvevo.merchant.helpers;

import toothpick.Factory;
import toothpick.Scope;

public final class ReaderQualityIndicatorEventHandler$$Factory implements Factory<ReaderQualityIndicatorEventHandler> {
  @Override
  public ReaderQualityIndicatorEventHandler createInstance(Scope scope) {
    return new ReaderQualityIndicatorEventHandler();
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
