/*
 * Carries PIN+ messages over the headset audio jack through a native Manchester codec. The
 * constructor configures and starts the shared native wrapper and reports the transport ready
 * after a fixed one-second delay. Incoming and sent events from the wrapper go straight to the
 * listener, and the connection state comes from the TRRS plug detection inherited from
 * AudioTransport.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.utils.HexUtils;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterListener;
import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;

public class ManchesterTransport extends AudioTransport implements PinPlusTransport, NativeManchesterListener {
    private NativeManchesterWrapper mNativeManchesterWrapper;
    private Handler mHandler;
    private TransportListener mTransportListener;

    public ManchesterTransport(Context context, TransportListener transportListener, ReaderParameters parameters) {
        super(context);
        mHandler = new Handler();
        mTransportListener = transportListener;
        try {
            // The wrapper is a shared instance, so setting this object as its delegate takes over
            // the wrapper's callbacks.
            mNativeManchesterWrapper = NativeManchesterWrapper.getInstance();
            mNativeManchesterWrapper.setDelegate(this);
            mNativeManchesterWrapper.setSampleRateDivider(parameters.getTxSampleRateDivider());
            Log.d("Using OpenSL: " + parameters.isUseOpenSL());
            mNativeManchesterWrapper.setUseOpenSL(parameters.isUseOpenSL());
            // Picks the recording source: VOICE_RECOGNITION when the reader parameters ask for it,
            // otherwise the plain microphone.
            if (parameters.isUseVoiceRecognitionMode()) {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            } else {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            mNativeManchesterWrapper.start(context);
            // Readiness is assumed one second after start; when start throws, this is never
            // posted.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTransportListener.onTransportReady();
                }
            }, 1000);

        } catch (IOException e) {
            // A start failure is reported as fatal at once, from inside the constructor.
            Log.e("Error initializing Manchester transport " + e);
            mTransportListener.onFatalTransportError();
        }
    }

    @Override
    public void sendData(byte[] data) {
        Log.d("Sending Data() data: " + HexUtils.bsToString(data));
        mNativeManchesterWrapper.send(data);
    }

    /**
     * Removes a pending ready callback so the listener is not told the transport is ready after
     * cleanup, then releases the native wrapper.
     */
    @Override
    public void cleanup(){
        mHandler.removeCallbacksAndMessages(null);
        mNativeManchesterWrapper.release();
    }

    @Override
    public void onReceived(int tag, byte[] data) {
        mTransportListener.onReceive(data);
    }

    @Override
    public void onSent(int tag) {
        mTransportListener.onMessageSent();
    }

    /**
     * Connected means a TRRS plug is detected in the jack.
     */
    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }
}
