/*
 * Toothpick factory that builds a SpeedNegotiationController from the Context in the given scope
 * and then fills its injected fields through the matching member injector.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class SpeedNegotiationController$$Factory
  implements Factory<SpeedNegotiationController> {
  private MemberInjector<SpeedNegotiationController> memberInjector =
      new SpeedNegotiationController$$MemberInjector();

  @Override public SpeedNegotiationController createInstance(Scope scope) {
    scope = getTargetScope(scope);
    Context context = (Context) scope.getInstance(Context.class);
    SpeedNegotiationController speedNegotiationController = new SpeedNegotiationController(context);
    // Fields are filled after construction, so the controller is returned only once its reader
    // manager, tracker and user model are set.
    memberInjector.inject(speedNegotiationController, scope);
    return speedNegotiationController;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * With no scope annotation and no singleton flag, every request builds a new controller in the
   * requesting scope.
   */
  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
