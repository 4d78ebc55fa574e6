package dev.selvezo.pult.voice

import android.view.KeyEvent

// Turns headset key events into radio actions. Times are in the uptime base (KeyEvent.eventTime,
// SystemClock.uptimeMillis()).
class HeadsetKeys(private val holdMs: Long) {

    enum class Out { TalkStart, TalkEnd, Short, None }

    // Key of the last press; a passed-on click re-sends it.
    var lastKey: Int = KeyEvent.KEYCODE_HEADSETHOOK
        private set

    // Start time of the press that is down, or -1 when none is.
    private var start = -1L
    private var talking = false

    // Null for keys that are not the headset's, so the media session passes them on.
    fun down(keyCode: Int, repeatCount: Int, isLongPress: Boolean, eventTime: Long): Out? {
        if (keyCode !in KEYS) return null
        if (repeatCount == 0) {
            start = eventTime
            lastKey = keyCode
            talking = false
            return Out.None
        }
        // A repeat starts the talk once it is past the hold or flagged long.
        if (start < 0 || talking) return Out.None
        return if (isLongPress || eventTime - start >= holdMs) talkStart() else Out.None
    }

    fun up(keyCode: Int): Out? {
        if (keyCode !in KEYS) return null
        if (start < 0) return Out.None
        val out = if (talking) Out.TalkEnd else Out.Short
        start = -1
        talking = false
        return out
    }

    fun tick(now: Long): Out =
        if (start >= 0 && !talking && now - start >= holdMs) talkStart() else Out.None

    private fun talkStart(): Out { talking = true; return Out.TalkStart }

    private companion object {
        val KEYS = setOf(
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        )
    }
}
