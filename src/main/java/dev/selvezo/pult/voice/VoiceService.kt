/*
 * Runs a foreground microphone service that turns headset button presses into push-to-talk and
 * click events for VoiceHub, and can listen for a wake word with a Vosk grammar recognizer. Media
 * button intents pass through HeadsetKeys, and act() either emits key events to the hub or hands
 * the key on to other players. onStartCommand toggles the wake flag. Once the model is loaded off
 * the main thread, a three-second tick starts or stops the hotword listener. It checks for
 * headphones, whether the ear or Speaker is busy, and whether a sink is attached. onDestroy
 * cancels pending handler callbacks before releasing the recognizer, model, tone and media
 * session.
 */
package dev.selvezo.pult.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.os.SystemClock
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import dev.selvezo.pult.MainActivity
import dev.selvezo.pult.R

import org.vosk.Model
import org.vosk.Recognizer

class VoiceService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * The runnable is kept in a field so tick() can remove a pending copy before posting a new
     * one, which keeps at most one repeat queued.
     */
    private val ticker = Runnable { tick() }
    private var hotword: org.vosk.android.SpeechService? = null
    private var recognizer: Recognizer? = null
    private var model: Model? = null

    private var media: MediaSession? = null

    /**
     * Uses the same hold threshold as the delayed re-check posted in headset().
     */
    private val keys = HeadsetKeys(HOLD_MS)

    /**
     * The session advertises play and pause actions in a paused state and is made active, then
     * claim() runs.
     */
    private fun headset() {
        val ms = MediaSession(this, "pult-radio")
        ms.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(intent: Intent): Boolean {
                @Suppress("DEPRECATION")
                val e = if (Build.VERSION.SDK_INT >= 34)
                    // The typed overload is used on newer APIs and a cast on older ones; a missing
                    // or non-KeyEvent extra gives null and the event is refused.
                    intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                else
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as? KeyEvent
                if (e == null) return false
                val out = when (e.action) {
                    KeyEvent.ACTION_DOWN -> {
                        val r = keys.down(e.keyCode, e.repeatCount, e.isLongPress, e.eventTime)
                        // Armed only on the first press: later ones are key auto-repeat.
                        if (r != null && e.repeatCount == 0)
                            // 520 ms after the first press (HOLD_MS 500 + 20), HeadsetKeys is
                            // asked again with the current uptime, so a hold can be reported even
                            // if no further key events arrive.
                            main.postDelayed({ act(keys.tick(SystemClock.uptimeMillis())) }, HOLD_MS + 20)
                        r
                    }
                    KeyEvent.ACTION_UP -> keys.up(e.keyCode)
                    else -> null
                } ?: return super.onMediaButtonEvent(intent)
                act(out)
                return true
            }
        })
        ms.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or
                    PlaybackState.ACTION_PAUSE
                )
                .setState(PlaybackState.STATE_PAUSED, 0, 1f)
                .build()
        )
        ms.isActive = true
        media = ms
        claim()
    }

    // Plays 100 ms of silence on a background thread, unless music is already playing.
    private fun claim() {
        if (getSystemService(AudioManager::class.java).isMusicActive) return
        Thread {
            runCatching {
                // 800 samples at 8000 Hz is 100 ms; the buffer is 1600 bytes because each 16-bit
                // sample takes two bytes.
                val n = 100 * 8
                val t = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(n * 2)
                    .build()
                t.write(ShortArray(n), 0, n)
                t.play()
                // Sleeping 200 ms, twice the clip length, lets the static buffer play out before
                // stop and release; runCatching swallows any failure.
                Thread.sleep(200)
                t.stop()
                t.release()
            }
        }.start()
    }

    private fun handOn(key: Int) {
        val ms = media ?: return
        // Let go of the session, send the key on, and take the session back after 1.5 s.
        ms.isActive = false
        val am = getSystemService(AudioManager::class.java)
        // A down and an up are sent together, so receivers get a complete click.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        main.postDelayed({ media?.isActive = true }, 1500)
    }

    private fun act(out: HeadsetKeys.Out) {
        val hub = VoiceHub
        if (!hub.attached) {
            // Nothing attached: short clicks are passed on.
            if (out == HeadsetKeys.Out.Short) handOn(keys.lastKey)
            return
        }
        when (out) {
            HeadsetKeys.Out.TalkStart -> { beep(); hub.emit(mapOf("type" to "key", "key" to "talkStart")) }
            HeadsetKeys.Out.TalkEnd -> hub.emit(mapOf("type" to "key", "key" to "talkEnd"))
            HeadsetKeys.Out.Short -> when {
                // Inside a listening or speaking dialog every click is part of the dialog.
                hub.ear(this).listening || Speaker.speaking -> hub.emit(mapOf("type" to "key", "key" to "short"))
                // Otherwise the click is passed on.
                else -> handOn(keys.lastKey)
            }
            HeadsetKeys.Out.None -> {}
        }
    }

    // One tone generator for every beep, released at destroy.
    private var tone: ToneGenerator? = null

    // A short beep; failures are ignored.
    private fun beep() {
        // The generator is created on first use at volume 80 of 100, and each tone lasts 120 ms.
        runCatching { (tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { tone = it }).startTone(ToneGenerator.TONE_PROP_BEEP, 120) }
    }

    private fun heard(text: String?) {
        if (text == null) return
        // Hypotheses arrive as JSON: partial ones under "partial", full ones under "text". Text
        // that does not parse is ignored.
        val hyp = runCatching { org.json.JSONObject(text) }.getOrNull() ?: return
        val t = hyp.optString("partial").ifEmpty { hyp.optString("text") }
        if (!t.contains("помощник")) return
        // The listener is stopped before the command starts. tick() keeps it off while the ear is
        // listening or Speaker is speaking.
        stopHotword()
        beep()
        // The command starts a quarter of a second after the beep.
        main.postDelayed({ VoiceHub.command() }, 250)
    }

    private fun listen() {
        // Grammar: the wake word, and [unk] for everything else.
        val rec = Recognizer(model, 16000f, """["помощник", "[unk]"]""")
        // Kept in a field so stopHotword() can close it after the speech service stops.
        recognizer = rec
        hotword = org.vosk.android.SpeechService(rec, 16000f).also {
            it.startListening(object : org.vosk.android.RecognitionListener {
                override fun onPartialResult(hypothesis: String?) = heard(hypothesis)
                override fun onResult(hypothesis: String?) = heard(hypothesis)
                override fun onFinalResult(hypothesis: String?) = Unit
                // Errors and timeouts only stop listening; the next tick starts it again if the
                // conditions still hold.
                override fun onError(exception: Exception?) = stopHotword()
                override fun onTimeout() = stopHotword()
            })
        }
    }

    private fun loadModel() {
        // Loaded once, off the main thread.
        if (model != null) return tick()
        // Without model files on disk nothing is loaded and no tick is scheduled.
        if (!VoiceModel.ready(this)) return
        Thread {
            // A failed load leaves the model null, and tick() then stops the hotword.
            val m = runCatching { org.vosk.Model(VoiceModel.dir(this).absolutePath) }.getOrNull()
            // The model is assigned and the first tick runs on the main thread, the same thread
            // that reads the model later.
            main.post { model = m; tick() }
        }.start()
    }

    // Re-checked every three seconds while the wake word is on.
    private fun tick() {
        main.removeCallbacks(ticker)
        // Returning here schedules no repeat, so the loop ends until loadModel() runs again.
        if (!wake || model == null) return stopHotword()

        val busy = VoiceHub.ear(this).listening || Speaker.speaking
        // The listener runs only with headphones connected, no dialog in progress and a Flutter
        // sink attached; otherwise it is stopped and checked again in three seconds.
        if (Speaker.headphones(this) && !busy && VoiceHub.attached) {
            if (hotword == null) listen()
        } else stopHotword()

        main.postDelayed(ticker, 3000)
    }

    private fun stopHotword() {
        hotword?.stop()
        hotword?.shutdown()
        hotword = null
        // The recognizer is closed only after the service that feeds it has stopped.
        recognizer?.close()
        recognizer = null
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Рация", NotificationManager.IMPORTANCE_MIN))
        val pi = PendingIntent.getActivity(
            this, NOTIFICATION,
            Intent(this, MainActivity::class.java).putExtra("dev.selvezo.pult.radio", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Рация на гарнитуре")
            .setContentText("Долгое нажатие — говорить, отпустить — отправить")
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
        // 128: microphone foreground service type.
        ServiceCompat.startForeground(this, NOTIFICATION, n, 128)
        headset()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, counts as false and turns the wake word off.
        val ask = intent?.getBooleanExtra(EXTRA_WAKE, false) ?: false
        if (ask != wake) {
            wake = ask
            // Changes are made only when the requested state differs, so repeated starts with the
            // same flag do nothing.
            if (ask) loadModel() else stopHotword()
        }
        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY
    }

    private var wake = false

    override fun onDestroy() {
        // Drop pending callbacks so nothing runs after the service is gone.
        main.removeCallbacksAndMessages(null)
        stopHotword()
        model?.close()
        tone?.release()
        // Releasing the session ends its claim on media buttons; the field is cleared so later
        // null-safe calls such as handOn() do nothing.
        media?.release()
        media = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "radio"
        private const val NOTIFICATION = 21
        private const val EXTRA_WAKE = "wake"

        // Hold time that separates a click from a long press.
        private const val HOLD_MS = 500L

        /**
         * A service started this way must call startForeground promptly, which onCreate does
         * before anything else.
         */
        fun start(context: Context, wake: Boolean): ComponentName? =
            context.startForegroundService(
                Intent(context, VoiceService::class.java).putExtra(EXTRA_WAKE, wake),
            )

        fun stop(context: Context) = context.stopService(Intent(context, VoiceService::class.java))
    }
}
