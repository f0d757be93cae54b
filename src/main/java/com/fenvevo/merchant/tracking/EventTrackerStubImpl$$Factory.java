/*
 * Tells the Toothpick injector how to build EventTrackerStubImpl: each createInstance call returns
 * a new object, and since no scope annotation applies, the instance belongs to the requesting
 * scope.
 */
package com.fenvevo.merchant.tracking;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class EventTrackerStubImpl$$Factory implements Factory<EventTrackerStubImpl> {
  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public EventTrackerStubImpl createInstance(Scope scope) {
    EventTrackerStubImpl eventTrackerStubImpl = new EventTrackerStubImpl();
    return eventTrackerStubImpl;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
