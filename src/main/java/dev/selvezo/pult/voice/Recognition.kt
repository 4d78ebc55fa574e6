package dev.selvezo.pult.voice

import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

object Recognition {

    /**
     * Only these error codes lead to an online retry. Any other error is final.
     */
    private val OFFLINE_CANT = setOf(
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
    )

    /**
     * The language is fixed to ru-RU whatever the device locale is, and partial results are
     * requested so text arrives before the phrase ends.
     */
    fun intent(preferOffline: Boolean = true): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline)

    // Retry online only if offline was preferred, no retry was made yet, and the error is one
    // the offline recognizer cannot get past.
    fun retryOnline(code: Int, preferOffline: Boolean, alreadyRetried: Boolean): Boolean =
        preferOffline && !alreadyRetried && code in OFFLINE_CANT
}
