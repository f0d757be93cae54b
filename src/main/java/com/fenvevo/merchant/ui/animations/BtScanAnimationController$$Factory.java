/*
 * Toothpick factory that creates a new BtScanAnimationController with no injected dependencies on
 * each call, uses the scope it is given, and reports neither a scope nor a singleton annotation.
 */
package com.fenvevo.merchant.ui.animations;

import toothpick.Factory;
import toothpick.Scope;

public final class BtScanAnimationController$$Factory implements Factory<BtScanAnimationController> {

	@Override
	public final BtScanAnimationController createInstance(Scope scope) {
		return new BtScanAnimationController();
	}

	@Override
	public final Scope getTargetScope(Scope scope) {
		return scope;
	}

	@Override
	public final boolean hasScopeAnnotation() {
		return false;
	}

	@Override
	public final boolean hasProvidesSingletonInScopeAnnotation() {
		return false;
	}
}
