/*
 * Collects reader quality indicators between start and finishAndSend. While started, it is
 * registered on the event bus and appends the indicator from each ReaderQualityIndicatorEvent to a
 * list. Finishing unregisters it and posts the batch to the server under the caller's identifier
 * with a fixed prefix. Both start and finishAndSend are synchronized and guarded by mIsStarted, so
 * registering and unregistering stay paired.
 */
package com.fenvevo.merchant.helpers;

import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogQualityIndicators;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;

public class ReaderQualityIndicatorEventHandler {

    public static final String IDENTIFIER_SUCCESS = "success";
    public static final String IDENTIFIER_FAILURE = "failure";
    public static final String IDENTIFIER_PIN_PLUS_SETUP = "pinplus#setup#";
    public static final String IDENTIFIER_PIN_PLUS_CHECKOUT = "pinplus#checkout#";
    public static final String IDENTIFIER_PIN_PLUS_FWUPDATE = "pinplus#firmware_update#";
    private static final String IDENTIFIER_PREFIX = "quality_indicator#";

    /**
     * Null until the first event after start; start resets it.
     */
    private List<ReaderQualityIndicator> mReaderQualityIndicators;
    private boolean mIsStarted;

    @Inject
    public ReaderQualityIndicatorEventHandler() {
    }

    public synchronized void start() {
        // Cleared even when already started, so a second start drops what was gathered so far
        // while the handler stays registered.
        mReaderQualityIndicators = null;
        if (!mIsStarted) {
            mIsStarted = true;
            CoreState.getBus().register(this);
        } else {
            Log.w("Tried to start event, but last event was not finished");
        }
    }

    /**
     * For example, finishAndSend("success") posts the batch under "quality_indicator#success".
     */
    public synchronized void finishAndSend(final String identifier) {
        if (mIsStarted) {
            CoreState.getBus().unregister(this);
            mIsStarted = false;
            // Nothing is sent when no indicator arrived since start.
            if (mReaderQualityIndicators != null && !mReaderQualityIndicators.isEmpty()) {
                sendData(mReaderQualityIndicators, IDENTIFIER_PREFIX + identifier);
            }
        } else {
            Log.w("Tried to finish recording but was not started before");
        }
    }

    /**
     * JSON errors from building or posting the action are logged and the batch is dropped.
     */
    private void sendData(final List<ReaderQualityIndicator> readerQualityIndicators,
                          final String identifier) {
        try {
            rpcManager.Instance().postAction(
                    new rpcActionLogQualityIndicators(
                            readerQualityIndicators, identifier
                    )
            );
        } catch (final JsonParsingException ex) {
            Log.e("Failed to send quality indicator event", ex);
        } catch (final JSONException ex) {
            Log.e("Failed to send quality indicator event", ex);
        }
    }

    @Subscribe
    public void onReaderQualityEvent(final ReaderQualityIndicatorEvent event) {
        addEvent(event.getReaderQualityIndicator());
    }

    /**
     * The list is created lazily, so a run that sees no events never allocates one.
     */
    private void addEvent(final ReaderQualityIndicator readerQualityIndicator) {
        if (mReaderQualityIndicators == null) {
            mReaderQualityIndicators = new ArrayList<>();
        }
        mReaderQualityIndicators.add(readerQualityIndicator);
    }

}
