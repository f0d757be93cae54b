/*
 * Keeps the latest weight from a WeightService of its own, created in the constructor with this
 * object as its listener, which tries to connect at once. Every driver message is sent to Sentry.
 */
package cz.welrario.pos.Scale;

import android.content.Context;

import io.sentry.core.Sentry;

public class WeightState implements WeightService.WeightBusInterface {

    protected WeightService weightService;
    protected double amount = 0.0;

    public WeightState(Context context) {
        // Built with the constructor rather than init or getInstance, so it does not share the
        // static instance.
        this.weightService = new WeightService(context);
        this.weightService.setOnEventListner(this);
        this.weightService.findAndConnect();
    }

    public WeightService getWeightService() {

        return this.weightService;
    }

    @Override
    public void weightMessage(String s) {

        Sentry.captureMessage(s);
    }

    @Override
    public void scaleAmount(Double weight) {
        this.amount = weight;
    }

    @Override
    public void weightRequest() {}

    @Override
    public void weightConnected() {}

    @Override
    public void weightDisconnected() {}

    @Override
    public void reconnectingMessage() {

        // Reached on the seventh retry, so the loop stops about 30 s after startReconnecting.
        this.weightService.stopReconnecting();
    }

    public double getAmount() {
        return amount;
    }
}
