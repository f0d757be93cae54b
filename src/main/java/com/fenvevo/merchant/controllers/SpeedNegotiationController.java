/*
 * Runs a cable speed negotiation against a PIN-plus reader and reports the outcome on the shared
 * bus. startNegotiation must come first: it creates the negotiation object, stores the
 * configuration, registers for reader events and starts reader detection. The ready event then
 * drives doNegotiation, while reader error and response events are forwarded into the same
 * negotiation object. Completion reaches onSuccess or onFailure, which both unregister the
 * listeners and post a ResultEvent; success also tracks and persists the negotiated dividers.
 * Static helpers pick a configuration for the running model and SDK level and estimate the run
 * time.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.SpeedNegotiation;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class SpeedNegotiationController implements EventDispatcher.kcEventListener {

    @Inject protected UserModel mUserModel;
    @Inject protected EventTracker mTracker;
    @Inject protected ReaderLibManager mReaderLibManager;

    /**
     * Random key per instance; registerListeners adds all four event types under it so that
     * unRegisterListeners can remove them with one call.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private final Context mContext;
    /**
     * Kept so that a new fetch or cancelDownload can cancel the current configuration download.
     */
    private NetworkUtils.DownloadTask mDownloadConfigurationTask;
    /**
     * Set by startNegotiation and read by doNegotiation when the reader becomes ready.
     */
    private SpeedNegotiationConfigurations.Configuration mConfiguration;
    /**
     * Created fresh on each startNegotiation; onEvent forwards reader errors and responses to it.
     */
    private SpeedNegotiation mSpeedNegotation;
    /**
     * Wall-clock start of the current run, used by saveResults to report its duration in
     * milliseconds.
     */
    private long mStartedAtMs;

    @Inject
    public SpeedNegotiationController(Context context) {
        // Hands this instance to the shared core state for injection before the context is stored.
        CoreState.Instance().inject(this);
        mContext = context;
    }

    @Override
    public void onEvent(kcEvent event) {
        // Any hot-plug event, plugged in or out, aborts the running negotiation and makes the
        // reader manager forget the device.
        if (event instanceof CardReaderHotPluggedEvent) {
            Log.e("User removed device during Firmware update: PluggedIn: " + ((CardReaderHotPluggedEvent) event).getPluggedIn());
            abort();
        } else if (event instanceof CardReaderReadyEvent) {
            CardReaderReadyEvent er = (CardReaderReadyEvent) event;
            // Detection was started for PINPLUS_GMX, which is why the ready device is cast to the
            // PIN-plus type here.
            doNegotiation((PinPlusReaderDevice) er.getDevice());
        } else if (event instanceof CardReaderErrorEvent) {
            CardReaderErrorEvent er = (CardReaderErrorEvent) event;
            // Errors and responses are handed to the negotiation object created in
            // startNegotiation.
            mSpeedNegotation.onError(er.getReaderResponses());
        } else if (event instanceof CardReaderResponseEvent) {
            CardReaderResponseEvent er = (CardReaderResponseEvent) event;
            mSpeedNegotation.onResponse(er.getReaderResponses());
        } else {
            new StringBuilder("Unkown event received: ").append(event);
        }
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderResponseEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
    }

    /**
     * Order matters: the negotiation object and the configuration must exist before the listeners
     * go live, because the ready event that follows detectCardReader reads both.
     */
    public void startNegotiation(SpeedNegotiationConfigurations.Configuration configuration) {
        mSpeedNegotation = new SpeedNegotiation(mContext, CoreState.getBus());
        mConfiguration = configuration;
        registerListeners();
        mReaderLibManager.detectCardReader(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE);
    }

    private void doNegotiation(PinPlusReaderDevice device) {
        // Only the voice-recognition flag varies with the configuration; the other reader settings
        // are fixed for negotiation.
        ReaderParameters readerParams = new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.CABLE)
                .setUseManchester(true)
                .setUseVoiceRecognitionMode(mConfiguration.getUseVoiceRec())
                .setUseOpenSL(false)
                .create();

        // Start and target values for both directions come from the chosen configuration;
        // getDurationForConfigMinutes derives its estimate from the same four numbers.
        NegotiationParameters negotiationParameters = new NegotiationParameters(
                mConfiguration.getTxStart(),
                mConfiguration.getRxStart(),
                mConfiguration.getTxTarget(),
                mConfiguration.getRxTarget()
        );
        // Taken right before the run starts, so the tracked duration covers the negotiation and
        // not the reader detection.
        mStartedAtMs = System.currentTimeMillis();
        try {
            mSpeedNegotation.newNegotiatedPinPlusReaderDevice(device, readerParams,
                    negotiationParameters, new SpeedNegotiation.Callback() {

                        @Override
                        public void onProcessedMessage(PinPlusReaderDevice device,
                                                       SpeedNegotiationInfo info,
                                                       ReaderQualityIndicatorEvent event) {
                        }

                        @Override
                        public void onStateChange(PinPlusReaderDevice device,
                                                  SpeedNegotiationInfo negotiationInfo,
                                                  SpeedNegotiation.State state) {
                            new StringBuilder("onStateChange() ").append(state);
                            // Reaching IDLE is treated as a successful end; every other state is
                            // ignored.
                            if (state == SpeedNegotiation.State.IDLE) {
                                //Callback when negotiation process is finished.
                                onSuccess(negotiationInfo);
                            }
                        }

                        @Override
                        public void onError(PinPlusReaderDevice device,
                                            SpeedNegotiationInfo info,
                                            SpeedNegotiation.Error error) {
                            new StringBuilder("onError() ").append(error);
                            // Library errors and aborts both end in onFailure, so subscribers only
                            // see a false ResultEvent.
                            onFailure();
                        }

                        @Override
                        public void onAborted(PinPlusReaderDevice device,
                                              SpeedNegotiationInfo info) {
                            onFailure();
                        }
                    });
        } catch (RuntimeException e) {
            // A runtime exception while starting is handled like a library error, so a ResultEvent
            // is still posted.
            Log.e("Error during speed negotiation", e);
            onFailure();
        }
    }

    /**
     * Looks up the filter list for the running device model and takes the first filter whose
     * matchesLe and matchesGe both accept the current SDK level; that filter's config name selects
     * the configuration. With no list for the model or no matching filter, the "default" entry is
     * used. Example: a model with two filters at SDK 26, where only the second accepts 26, gets
     * the second filter's config.
     */
    public static SpeedNegotiationConfigurations.Configuration getConfigurationForDevice(
            SpeedNegotiationConfigurations negotiationConfigurations) {
        List<SpeedNegotiationConfigurations.Filter> filters =
                negotiationConfigurations.getDevices().get(Build.MODEL);
        SpeedNegotiationConfigurations.Filter filterMatch = null;
        if (filters != null) {
            for (SpeedNegotiationConfigurations.Filter filter : filters) {
                if (filter.matchesLe(Build.VERSION.SDK_INT) &&
                        filter.matchesGe(Build.VERSION.SDK_INT)) {
                    filterMatch = filter;
                    // Stops at the first match, so list order decides between overlapping filters.
                    break;
                }
            }
        }
        SpeedNegotiationConfigurations.Configuration configuration;
        if (filterMatch == null) {
            configuration = negotiationConfigurations.getConfigurations().get("default");
        } else {
            configuration = negotiationConfigurations.getConfigurations()
                    .get(filterMatch.getConfig());
        }
        return configuration;
    }

    public void onFailure() {
        // Listeners are removed before the result is posted, so no later reader event reaches this
        // controller.
        unRegisterListeners();
        CoreState.getBus().post(new ResultEvent(false));
    }

    public void onSuccess(SpeedNegotiationInfo negotiationInfo) {
        new StringBuilder("Speed negotiation finished!").append(negotiationInfo);
        unRegisterListeners();
        // Results are stored before the success event is posted.
        saveResults(negotiationInfo);
        CoreState.getBus().post(new ResultEvent(true));
    }

    private void saveResults(SpeedNegotiationInfo negotiationInfo) {
        // Elapsed time is measured from mStartedAtMs, set in doNegotiation.
        mTracker.speedNegotiationEvent(mUserModel.getMerchantCode(),
                negotiationInfo.getRxDivider(),
                negotiationInfo.getTxDivider(),
                negotiationInfo.getParameters().isUseVoiceRecognitionMode(),
                System.currentTimeMillis() - mStartedAtMs);
        // The same two dividers and the voice-recognition flag are persisted in the user
        // preferences.
        ManchesterPreferences preferences = new ManchesterPreferences(negotiationInfo.getRxDivider(),
                negotiationInfo.getTxDivider(),
                negotiationInfo.getParameters().isUseVoiceRecognitionMode());
        CoreState.Instance().getUserPreferences().setManchesterPreferences(preferences);
    }

    public void fetchConfigurations(String url, NetworkUtils.DownloadTask.Callback callback) {
        // Any earlier download is cancelled first, so only the newest task stays referenced and
        // receives this callback.
        cancelDownload();
        mDownloadConfigurationTask = new NetworkUtils.DownloadTask(callback);
        mDownloadConfigurationTask.execute(url);

    }

    public void cancelDownload() {
        if (mDownloadConfigurationTask != null) {
            // The field is cleared after cancelling, so a second call does nothing.
            mDownloadConfigurationTask.cancel(true);
            mDownloadConfigurationTask = null;
        }
    }

    public void abort() {
        // Does nothing before startNegotiation has created a negotiation object.
        if (mSpeedNegotation != null) {
            mSpeedNegotation.abort();
            mReaderLibManager.forgetDevice();
        }
    }

    /**
     * Posted on the core bus when a run ends, carrying only whether it succeeded.
     */
    public static class ResultEvent {
        boolean mIsSuccessful;

        public ResultEvent(boolean isSuccessful) {
            mIsSuccessful = isSuccessful;
        }

        public boolean isSuccessful() {
            return mIsSuccessful;
        }
    }

    /**
     * Estimates minutes as 0.3 per unit of difference between start and target in each direction,
     * truncated, with a floor of 2. Example: rx 20 to 10 and tx 16 to 6 give 0.3·10 + 0.3·10 = 6;
     * equal start and target give 0, which is raised to 2.
     */
    public static int getDurationForConfigMinutes(SpeedNegotiationConfigurations.Configuration c) {
        int rxTime = c.getRxStart() - c.getRxTarget();
        int txTime = c.getTxStart() - c.getTxTarget();
        return Math.max(2, (int) (0.3 * rxTime + 0.3 * txTime));
    }
}
