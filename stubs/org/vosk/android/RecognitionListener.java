// A small stand-in for Vosk's Android SpeechService (not served by any registry), written for
// this project: the listener it calls on the main looper.
package org.vosk.android;

public interface RecognitionListener {

    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
