/*
 * Builds an AdyenLibManager for the Toothpick dependency-injection library: createInstance
 * constructs the manager, then hands it to the member injector so its injected fields are filled
 * from the same scope.
 */
package com.fenvevo.merchant;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class AdyenLibManager$$Factory implements Factory<AdyenLibManager> {
    private MemberInjector<AdyenLibManager> memberInjector = new AdyenLibManager$$MemberInjector();

    @Override public AdyenLibManager createInstance(Scope scope) {
        // The incoming scope is used unchanged as the target scope.
        scope = getTargetScope(scope);
        AdyenLibManager adyenLibManager = new AdyenLibManager();
        memberInjector.inject(adyenLibManager, scope);
        return adyenLibManager;
    }

    @Override public Scope getTargetScope(Scope scope) {
        return scope;
    }

    @Override public boolean hasScopeAnnotation() {
        return false;
    }

    @Override public boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

}
