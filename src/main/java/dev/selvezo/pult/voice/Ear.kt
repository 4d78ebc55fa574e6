/*
 * Runs one recognition at a time and reports each partial and the final text to VoiceHub as heard
 * events. Each SpeechRecognizer callback first checks that its recognizer is still the current
 * one, so late callbacks from a destroyed recognizer are dropped. An error either starts
 * recognition again online, as Recognition.retryOnline decides, or ends the phrase with an empty
 * final text.
 */
package dev.selvezo.pult.voice

import android.content.Context
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

// Hears one phrase with the platform's SpeechRecognizer: offline first, once more online when
// Recognition.retryOnline says so. Called on the main thread.
class Ear(context: Context) {

    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val context: Context = context.applicationContext ?: context
    private var recognizer: SpeechRecognizer? = null

    // True from listen() until the phrase is done.
    var listening = false
        private set

    fun listen() {
        // A listen() while a phrase is still running is ignored.
        if (listening) return
        listening = true
        start(preferOffline = true, retried = false)
    }

    private fun start(preferOffline: Boolean, retried: Boolean) {
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle?) {
                // Partials with no recognized text emit nothing.
                if (recognizer === r) first(partialResults)?.let { heard(it, false) }
            }
            override fun onResults(results: Bundle?) {
                if (recognizer !== r) return
                // An empty result still emits a final heard, with empty text.
                heard(first(results) ?: "", true)
                done()
            }
            override fun onError(error: Int) {
                if (recognizer !== r) return
                if (Recognition.retryOnline(error, preferOffline, retried)) {
                    // The old recognizer is destroyed before the retry, and retried=true with
                    // preferOffline=false is what retryOnline gets if the retry fails too.
                    r.destroy()
                    start(preferOffline = false, retried = true)
                } else {
                    // A failure still ends the phrase with an empty final heard, so Dart learns
                    // that listening stopped.
                    heard("", true)
                    done()
                }
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        r.startListening(Recognition.intent(preferOffline))
    }

    private fun first(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    private fun heard(text: String, final: Boolean) =
        VoiceHub.emit(mapOf("type" to "heard", "text" to text, "final" to final))

    // Destroys the recognizer before phraseDone(), so its handler may listen again.
    private fun done() {
        recognizer?.destroy()
        recognizer = null
        listening = false
        VoiceHub.phraseDone()
    }
}
