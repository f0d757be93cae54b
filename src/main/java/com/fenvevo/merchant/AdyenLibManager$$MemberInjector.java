/*
 * Fills an AdyenLibManager's mAdyenCheckoutHelper field with the AdyenCheckoutHelper instance that
 * the given Toothpick scope supplies.
 */
package com.fenvevo.merchant;

import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class AdyenLibManager$$MemberInjector implements MemberInjector<AdyenLibManager> {
    @Override public void inject(AdyenLibManager target, Scope scope) {
        target.mAdyenCheckoutHelper = scope.getInstance(AdyenCheckoutHelper.class);
    }
}
