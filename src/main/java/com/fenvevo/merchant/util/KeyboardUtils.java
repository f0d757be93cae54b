/*
 * Static helpers that hide or show the soft keyboard through InputMethodManager. The view-based
 * pair waits 50 ms with postDelayed before acting, while the token-based and context-based pair
 * act at once.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * A null activity is ignored. When nothing has focus, the first child of the content root
     * supplies the window token instead.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View targetView = activity.getCurrentFocus();
            if (targetView == null) {
                targetView = (((ViewGroup) activity.findViewById(android.R.id.content))).getChildAt(0);
            }
            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (targetView != null && inputMethodManager != null) {
                final View focusedView = targetView;
                // The delayed runnable carries the view, hides the keyboard for that view's window
                // and then clears the view's focus.
                targetView.postDelayed(new Utils.RunnableWithArgument<View>(focusedView) {
                    @Override
                    public void run() {
                        final View view = getArgument();
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                }, 50);
            } else {
                new StringBuilder("No Current Focus View available for an activity: ").append(activity);
            }
        }
    }

    /**
     * After 50 ms the view takes focus first, because showSoftInput acts on the view that
     * currently has focus.
     */
    public static void showKeyboard(final View view) {
        view.postDelayed(new Utils.RunnableWithArgument<View>(view) {
            @Override
            public void run() {
                final View view = getArgument();
                view.requestFocus();
                final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(view, 0);
                }
            }
        }, 50);
    }

    /**
     * Hides the keyboard at once, with no null check on the service.
     */
    public static void hideKeyboard(IBinder windowToken, Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                windowToken, 0
        );
    }

    public static void showKeyboard(Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is shown
        // can hide it; SHOW_FORCED keeps a shown keyboard up until it is hidden explicitly.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
