package dev.selvezo.pult.voice

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

// attach() and emit() do their work on the main thread.
object VoiceHub {

    private val main = Handler(Looper.getMainLooper())
    private var sink: EventChannel.EventSink? = null

    // Without a sink, "open" and "command" events wait here until one is attached.
    private val early = ArrayDeque<Map<String, Any?>>()

    fun attach(newSink: EventChannel.EventSink?) {
        main.post {
            sink = newSink
            if (newSink != null) {
                // Both attach and emit post to the main looper, so queued events reach the new
                // sink before any event emitted after attach.
                while (early.isNotEmpty()) newSink.success(early.removeFirst())
            }
        }
    }

    val attached: Boolean get() = sink != null

    fun emit(event: Map<String, Any?>) {
        main.post {
            val s = sink
            // Without a sink, event types other than open and command are dropped. The queued ones
            // are delivered in arrival order.
            if (s != null) s.success(event) else if (event["type"] == "open" || event["type"] == "command") early.addLast(event)
        }
    }

    // Created once and reused.
    @SuppressLint("StaticFieldLeak")
    private var ear: Ear? = null
    fun ear(context: Context): Ear = ear ?: Ear(context).also { ear = it }

    // Command mode: the callback runs once, when the phrase is done.
    private var onPhrase: (() -> Unit)? = null
    fun command(onPhrase: (() -> Unit)? = null) { this.onPhrase = onPhrase; emit(mapOf("type" to "command")) }
    /**
     * The handler is cleared before it runs, so a callback that calls command() again keeps its
     * new handler.
     */
    fun phraseDone() { val h = onPhrase; onPhrase = null; h?.invoke() }
}
