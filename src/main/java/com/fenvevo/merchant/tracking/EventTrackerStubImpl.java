/*
 * Implements EventTracker with every method body left empty, so sessions, events, screens and
 * timings passed to it are dropped and nothing is recorded. Overloads that differ only by extra
 * label or value arguments all behave the same way.
 */
package com.fenvevo.merchant.tracking;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

import javax.inject.Inject;

@SuppressWarnings("WeakerAccess")
public class EventTrackerStubImpl implements EventTracker {

    @Inject
    public EventTrackerStubImpl() {
    }

    public void startSession(String sessionType) {
    }

    public void event(String category, String action) {
    }

    public void event(String category, String action, String label) {
    }

    @Override
    public void event(String category, String action, String label, Long value) {
    }

    public void endWelcomeScreenTiming(String fromActivity) {
    }

    public void screen(String fragmentClass) {
    }

    /**
     * Start and end timing calls keep no state, so an end without a matching start, or repeated
     * starts, has no effect.
     */
    public void startReaderTiming(String storedReaderId) {
    }

    @Override
    public void startReaderTiming(String storedReaderId, String path) {
    }

    public void endReaderTiming() {
    }

    public void endReaderTiming(CardReaderDevice cardReaderDevice) {
    }

    public void startFullCheckoutTiming() {
    }

    /**
     * The transaction status is not inspected, so any status, including null, is accepted.
     */
    public void endFullCheckoutTiming(TransactionStatus transactionStatus) {
    }

    public void startCheckoutReaderTiming() {
    }

    /**
     * The card reader is not stored for a later endCheckoutReaderTiming call.
     */
    public void setCardReaderForCheckoutReaderTiming(CardReaderDevice cardReaderDevice) {
    }

    public void endCheckoutReaderTiming() {
    }

    public void recordCheckoutReaderTiming(TransactionStatus transactionStatus) {
    }

    /**
     * The started timestamp is never read and no elapsed time is computed.
     */
    public void networkTiming(long started, String url, String label, String readerId) {
    }

    public void pinPlusEvent(String action, ConnectionMode connectionMode) {
    }

    @Override
    public void pinPlusEvent(String action, ConnectionMode connectionMode, Long value) {
    }

    public void checkoutEvent(String action, String label) {
    }

    @Override
    public void checkoutEvent(String action, String errorCode, long valueTrick) {
    }

    @Override
    public void checkoutEvent(String action) {
    }

    public void speedNegotiationEvent(String eventName, int mbps, int numResend, boolean readerInit,
                                      long totalNegotiationTime) {
    }

    public void drawerEvent(String action, String label) {
    }

    public void receiptScreenEvent(String action) {
    }

    /**
     * Null labels are allowed and, like every argument here, never read.
     */
    @Override
    public void receiptScreenEvent(String action, @Nullable String label) {
    }

    @Override
    public void compatibilityEvent(String action) {
    }

    @Override
    public void compatibilityEvent(String firmwareVersion, @Nullable final Long latencyInMillis) {
    }

    public void transactionHistoryEvent(String action, String label) {
    }

    @Override
    public void printerEvent(String action, String label) {
    }

    public void welcomeScreenEvent(String action) {
    }

    @Override
    public void welcomeScreenEvent(String action, @Nullable String label) {
    }

    public void startWelcomeScreenTiming() {
    }

    @Override
    public void tippingEvent(String action, String label) {
    }
}
