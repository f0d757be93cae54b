/*
 * Builds UserModel instances for Toothpick: createInstance looks up the rpcManager in the scope
 * returned by getTargetScope, which is the scope passed in, and passes it to the constructor. Both
 * annotation checks report false.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcManager;

import toothpick.Factory;
import toothpick.Scope;

public final class UserModel$$Factory implements Factory<UserModel> {
  @Override 
  public final UserModel createInstance(Scope scope) {
    rpcManager mRpcManager = getTargetScope(scope).getInstance(rpcManager.class);
    return new UserModel(mRpcManager);
  }

  @Override 
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override 
  public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override 
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }
}
