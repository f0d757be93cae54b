/*
 * Fills CardIconUpdater's mImageLoader field with the ImageLoader resolved from the given
 * Toothpick scope, so the field is set only after inject runs.
 */
package com.fenvevo.merchant.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class CardIconUpdater$$MemberInjector implements MemberInjector<CardIconUpdater> {
  @Override public void inject(CardIconUpdater target, Scope scope) {
    target.mImageLoader = scope.getInstance(ImageLoader.class);

  }
}
