/*
 * Infers whether the soft keyboard is open from layout changes. After every global layout pass it
 * compares the height of the window's root view with the given view. When the gap exceeds a
 * threshold derived from 200 dp, the keyboard counts as open. Focus gained by any of the given
 * EditTexts reports it shown at once. The layout listener stays attached until onDestroy.
 */
package com.fenvevo.merchant.helpers;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.fenvevo.merchant.util.ViewUtils;

public class KeyboardHelper {

    private final View mRootView;
    private final ViewTreeObserver.OnGlobalLayoutListener mKeyBoardObserver;

    public KeyboardHelper(final View rootView,
                          final KeyboardListener listener,
                          final EditText... views) {
        mRootView = rootView;
        mKeyBoardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, with a threshold of 600 px, a 1920 px window over a 1100 px view
                // gives a gap of 820 and reports shown.
                final int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > ViewUtils.convertDpToPx(rootView.getContext(), 200.0F)) {
                    // Both callbacks fire on every layout pass, not only when the state changes,
                    // so listeners must tolerate repeats.
                    listener.onKeyboardShown();
                } else {
                    listener.onKeyboardHidden();
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyBoardObserver);
        // Only gaining focus is reported; losing focus reports nothing, so hidden comes only from
        // the layout check.
        final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    listener.onKeyboardShown();
                }
            }
        };
        // Replaces any focus listener already set on each field.
        for (final EditText view : views) {
            view.setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    /**
     * Detaches the layout listener using the older method name below Jelly Bean; the focus
     * listeners stay on the fields.
     */
    @SuppressWarnings("deprecation")
    public void onDestroy() {
        if (mKeyBoardObserver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyBoardObserver);
            } else {
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyBoardObserver);
            }
        }
    }

    public interface KeyboardListener {

        public void onKeyboardShown();

        public void onKeyboardHidden();
    }
}
