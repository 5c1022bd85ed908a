/*
 * Runs one free-form speech recognition session and hands its outcome to a callback. input()
 * creates a recognizer, attaches a listener and starts listening. The listener reports either the
 * first match or null. It destroys the recognizer before calling back, so each call uses its own
 * recognizer only once.
 */
package com.talbenia.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Free-form speech input through Android's speech recognition service.
 */
public class GoogleSpeech {

    /**
     * Gets the best match, or null when nothing was recognised.
     */
    public interface Callback {
        /**
         * Called once per session. An error and an empty result both arrive as null, so the
         * callback cannot tell them apart.
         */
        void onSuccess(String result);
    }

    /**
     * Needs a context that can create a recognizer. Results come back through the listener, not as
     * a return value.
     */
    public static void input(Context context, final Callback callback) {
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                // Only the first entry of the match list is used. A missing or empty list gives
                // null.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Destroyed before the callback runs, so the callback may start a new input()
                // without the old recognizer still alive.
                recognizer.destroy();
                callback.onSuccess(matches == null || matches.isEmpty() ? null : matches.get(0));
            }

            @Override
            public void onError(int error) {
                recognizer.destroy();
                callback.onSuccess(null);
            }

            // The remaining listener methods must exist for the interface, but none of them
            // affects the result.
            @Override
            public void onReadyForSpeech(Bundle params) { }

            @Override
            public void onBeginningOfSpeech() { }

            @Override
            public void onRmsChanged(float rmsdB) { }

            @Override
            public void onBufferReceived(byte[] buffer) { }

            @Override
            public void onEndOfSpeech() { }

            @Override
            public void onPartialResults(Bundle partialResults) { }

            @Override
            public void onEvent(int eventType, Bundle params) { }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }
}
