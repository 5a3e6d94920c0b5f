/*
 * Hands every utterance that ends, whether done, failed, or stopped or cut off by a QUEUE_FLUSH, to
 * DeltaSpeakPlugin.finishUtterance, so the speak call waiting on it settles.
 */
package app.bridge.helpers;

import android.speech.tts.UtteranceProgressListener;

import app.dalvolio.mobile.DeltaSpeakPlugin;

/**
 * {@link UtteranceProgressListener} registered on the plugin's TextToSpeech engine.
 */
public final class SpeakProgressListener extends UtteranceProgressListener {

    public final DeltaSpeakPlugin plugin;

    public SpeakProgressListener(DeltaSpeakPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onDone(String utteranceId) {
        DeltaSpeakPlugin.finishUtterance(this.plugin, utteranceId);
    }

    @Override
    public final void onError(String utteranceId) {
        DeltaSpeakPlugin.finishUtterance(this.plugin, utteranceId);
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        DeltaSpeakPlugin.finishUtterance(this.plugin, utteranceId);
    }

    @Override
    public final void onStop(String utteranceId, boolean interrupted) {
        DeltaSpeakPlugin.finishUtterance(this.plugin, utteranceId);
    }
}
