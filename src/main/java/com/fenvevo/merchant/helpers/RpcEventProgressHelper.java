/*
 * Response handling for RPC calls. ResponseProgressHandler is the base for the handlers in these
 * helpers. Its onEvent first dismisses an optional progress dialog, then sends the response to
 * showErrorMessage plus onError, or to onSuccess. Finally it forwards the response once to an
 * optional chained handler. SimpleActionHandler turns the outcome into a toast or a titled
 * message. The static finish closes either a bare dialog or a handler when a response arrives.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.util.Utils;

public class RpcEventProgressHelper {

    /**
     * Uses the application context from CoreState, so it works without an activity.
     */
    public static void displayErrorMessage(final rpcEvent response) {
        Toast
                .makeText(
                        CoreState.Instance().getContext(),
                        response.getPrintableErrorMessage(),
                        Toast.LENGTH_LONG
                )
                .show();
    }

    /**
     * A null object does nothing, and so does any object that is neither a Dialog nor an
     * RpcEventHandler.
     */
    public static void finish(final Object object, final rpcEvent response) {

        if (object == null) {
            return;
        }

        if (object instanceof Dialog) {
            try {
                ((Dialog) object).dismiss();
            } catch (final IllegalArgumentException e) {
                // Dismissing a dialog whose window is already gone throws this; it is logged and
                // ignored.
                Log.e("IllegalArgumentException: View not attached to window manager");
            }
        } else if (object instanceof RpcEventProgressHelper.RpcEventHandler) {
            ((RpcEventProgressHelper.RpcEventHandler) object).onEvent(response);
        }

    }

    public interface RpcEventHandler<RpcEventType extends rpcEvent> {

        void onEvent(final RpcEventType event);

    }

    /**
     * Extends the raw base type, so onSuccess accepts any rpcEvent.
     */
    public static class SimpleActionHandler extends ResponseProgressHandler {

        private final int mMsgId;
        private final Context mContext;
        private final String mDialogTitle;

        public SimpleActionHandler(final Dialog progressIndicator,
                                   final Context context,
                                   final int msgId) {
            // A null title makes messages appear as toasts rather than dialogs.
            this(progressIndicator, context, msgId, null);
        }

        public SimpleActionHandler(final Dialog progressIndicator,
                                   final Context context,
                                   final int msgId,
                                   final String dialogTitle) {
            super(progressIndicator);
            mDialogTitle = dialogTitle;
            mMsgId = msgId;
            mContext = context;
        }

        @Override
        public void onError(final rpcEvent response) {
            // With a null context nothing extra is shown, but the base class's error toast still
            // appears because it uses the CoreState context.
            if (mContext != null) {
                showMessage(response.getPrintableErrorMessage());
            }
        }

        @Override
        public void onSuccess(final rpcEvent response) {
            if (mContext != null) {
                // A msgId of 0 means no success message; showMessage drops the null.
                showMessage(mMsgId != 0 ? mContext.getString(mMsgId) : null);
            }
        }

        private void showMessage(final String message) {
            // Null and empty messages are both dropped.
            if (message != null && !message.isEmpty()) {
                if (mDialogTitle != null) {
                    Utils.showMessage(mContext, message, mDialogTitle);
                } else {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Each constructor sets at most one of the dialog and the chained handler; the no-argument
     * form sets neither.
     */
    public static abstract class ResponseProgressHandler<T extends rpcEvent> implements RpcEventProgressHelper.RpcEventHandler<T> {
        private Dialog mProgressIndicator;
        private RpcEventHandler<T> mOnCompleteHandler;

        public ResponseProgressHandler() {
        }

        public ResponseProgressHandler(final Dialog progressIndicator) {
            mProgressIndicator = progressIndicator;
        }

        public ResponseProgressHandler(final RpcEventHandler<T> onCompleteHandler) {
            mOnCompleteHandler = onCompleteHandler;
        }

        /**
         * Final so subclasses cannot skip the dismissal or the chaining; they customise only the
         * hooks it calls.
         */
        @Override
        public final void onEvent(final T response) {

            try {
                if (mProgressIndicator != null && mProgressIndicator.isShowing()) {
                    mProgressIndicator.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                e.getMessage();
            } finally {
                // Cleared in finally, so a second response never tries to dismiss the dialog
                // again.
                mProgressIndicator = null;
            }

            // Errors first reach showErrorMessage, which subclasses override to silence the toast,
            // and then onError.
            if (response.isError()) {
                showErrorMessage(response);
                onError(response);
            } else {
                onSuccess(response);
            }

            if (mOnCompleteHandler != null) {
                mOnCompleteHandler.onEvent(response);
                // Cleared after one call, so the chained handler sees at most one response.
                mOnCompleteHandler = null;
            }

        }

        public abstract void onError(final rpcEvent response);

        public abstract void onSuccess(final T response);

        public void showErrorMessage(final rpcEvent response) {
            RpcEventProgressHelper.displayErrorMessage(response);
        }

        /**
         * Returns null once the first response has been handled.
         */
        public Dialog getProgressIndicator() {
            return mProgressIndicator;
        }

    }
}
