/*
 * Toothpick factory that builds a JsonRpcHttpClient by taking an OkHttpClient from the given
 * scope, passing it to the constructor and then running the member injector on the new object. It
 * binds to the caller's scope, declares no scope or singleton annotation, and createInstance
 * constructs a new client on every call.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import okhttp3.OkHttpClient;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class JsonRpcHttpClient$$Factory implements Factory<JsonRpcHttpClient> {
  private MemberInjector<JsonRpcHttpClient> memberInjector =
      new JsonRpcHttpClient$$MemberInjector();

  @Override public final JsonRpcHttpClient createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    OkHttpClient param0 = targetScope.getInstance(OkHttpClient.class);
    JsonRpcHttpClient jsonRpcHttpClient = new JsonRpcHttpClient(param0);
    // Field injection can only run once the object exists, so the tracker is not yet set while the
    // constructor runs.
    memberInjector.inject(jsonRpcHttpClient, targetScope);
    return jsonRpcHttpClient;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
