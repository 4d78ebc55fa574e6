package dev.selvezo.pult.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

// Says texts with the platform's TextToSpeech, in Russian.
object Speaker {

    private val HEADPHONES = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    fun headphones(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in HEADPHONES }

    // True from say() until its utterance is done or fails. The progress callbacks come on
    // another thread.
    @Volatile
    var speaking = false
        private set

    // Created once, with the application context; null again only if init failed.
    @SuppressLint("StaticFieldLeak")
    private var tts: TextToSpeech? = null
    private var ready = false
    // Text asked for before init finished.
    private var pending: String? = null
    @Volatile
    private var utterance = ""
    private var count = 0

    fun say(context: Context, text: String) {
        speaking = true
        val t = tts
        when {
            t == null -> {
                pending = text
                // Without an engine, init fails inside the constructor: that status is kept and
                // handled once the instance exists.
                var made: TextToSpeech? = null
                var early: Int? = null
                val created = TextToSpeech(context.applicationContext) { status ->
                    val m = made
                    if (m != null) init(m, status) else early = status
                }
                made = created
                tts = created
                early?.let { init(created, it) }
            }
            ready -> speak(t, text)
            else -> pending = text
        }
    }

    private fun init(t: TextToSpeech, status: Int) {
        if (tts !== t) return
        if (status != TextToSpeech.SUCCESS) {
            // Dropped so that a later say() tries again.
            t.shutdown()
            tts = null
            pending = null
            speaking = false
            return
        }
        t.setLanguage(Locale.forLanguageTag("ru-RU"))
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = finished(utteranceId)
            // onError(id, code) comes here too.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(utteranceId: String?) = finished(utteranceId)
        })
        ready = true
        pending?.let { pending = null; speak(t, it) }
    }

    private fun speak(t: TextToSpeech, text: String) {
        val id = "say-${++count}"
        utterance = id
        if (t.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) speaking = false
    }

    // Only the latest utterance ends speaking; a flushed one must not.
    private fun finished(utteranceId: String?) {
        if (utteranceId == utterance) speaking = false
    }
}
