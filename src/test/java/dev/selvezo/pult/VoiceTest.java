/*
 * Tests the voice parts: the headset radio in VoiceService driven through its media session,
 * speech recognition and TextToSpeech through the voice channel, the wake word without a model,
 * HeadsetKeys on its own, VoiceHub holding events until Dart listens, and the recognizer's online
 * retry. Speaker is a process-wide object, so its state is reset after each test. radio() and
 * key() start the service and press the headset key the way the system would.
 */
package dev.selvezo.pult;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.*;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import dev.selvezo.pult.voice.*;
import dev.selvezo.pult.voice.HeadsetKeys.Out;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class VoiceTest extends AppTestBase {
    private static final String V = "dev.selvezo.pult/voice";

    /**
     * Speaker keeps its engine and flags across tests. Clearing tts, ready, pending and speaking
     * through reflection makes the next say() build and init a fresh engine.
     */
    @After
    public void resetSpeaker() throws Exception {
        Object[] kv = {"tts", null, "ready", false, "pending", null, "speaking", false};
        for (int i = 0; i < kv.length; i += 2) field(Speaker.class, (String) kv[i]).set(null, kv[i + 1]);
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    /**
     * "radioOn" must answer true. The VoiceService intent it started is then used to create and
     * start the service.
     */
    private VoiceService radio(boolean wake) {
        assertEquals(true, call(V, "radioOn", args("wake", wake)).value);
        Intent started = shadowOf(app.get().getApplication()).getNextStartedService();
        return Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Down and event time are both "now" in the uptime base that HeadsetKeys expects. Each event
     * goes to the session callback, and the looper is run so any emitted events are recorded.
     */
    private static void key(MediaSession.Callback cb, int action, int repeat, int flags) {
        long t = SystemClock.uptimeMillis();
        cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(t, t, action, KEYCODE_HEADSETHOOK, repeat, 0, 0, 0, flags)));
        idle();
    }

    private static Object ev(String key) {
        return args("type", "key", "key", key);
    }

    @Test
    public void headsetRadio() throws Exception {
        launch();
        VoiceService service = radio(false);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertFalse(shadowOf(service).isForegroundStopped());
        MediaSession session = (MediaSession) get(service, "media");
        assertTrue(session.isActive());
        // The app's callback sits inside the platform session's own wrapper, so it is reached
        // through two mCallback fields.
        MediaSession.Callback cb = (MediaSession.Callback) get(get(session, "mCallback"), "mCallback");
        AudioManager am = service.getSystemService(AudioManager.class);

        // With no Dart listener, a click is expected to be passed on as two dispatched media key
        // events, down and up, and the session turns inactive.
        key(cb, ACTION_DOWN, 0, 0);
        key(cb, ACTION_UP, 0, 0);
        assertEquals(2, shadowOf(am).getDispatchedMediaKeyEvents().size());
        assertFalse(session.isActive());

        // A tap before listenVoice() emits nothing at once, and the held "open" arrives when Dart
        // listens. Later, the relay notification adds no "open" and the voice one adds a second.
        app.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        idle();
        assertTrue(events.isEmpty());
        listenVoice();
        assertEquals(List.of(args("type", "open")), events);
        call("dev.selvezo.pult/relay", "update", args("link", "online"));
        var relay = Robolectric.buildService(RelayService.class,
                shadowOf(app.get().getApplication()).getNextStartedService()).create().startCommand(0, 1);
        app.newIntent(shadowOf(shadowOf(relay.get()).getLastForegroundNotification().contentIntent).getSavedIntent());
        app.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        idle();
        assertEquals(List.of(args("type", "open"), args("type", "open")), events);
        relay.destroy();

        events.clear();
        key(cb, ACTION_DOWN, 0, 0);
        // Holding for 520 ms starts talk without any repeat. The second press starts talk from a
        // repeat flagged long press. Each release ends talk.
        ShadowLooper.idleMainLooper(520, TimeUnit.MILLISECONDS);
        key(cb, ACTION_UP, 0, 0);
        key(cb, ACTION_DOWN, 0, 0);
        key(cb, ACTION_DOWN, 1, FLAG_LONG_PRESS);
        key(cb, ACTION_UP, 0, 0);
        assertEquals(List.of(ev("talkStart"), ev("talkEnd"), ev("talkStart"), ev("talkEnd")), events);

        events.clear();
        // While listening, a click emits "short" instead of being passed on. After the recognizer
        // error, the count of dispatched key events is still 2.
        call(V, "listen", null);
        key(cb, ACTION_DOWN, 0, 0);
        key(cb, ACTION_UP, 0, 0);
        assertEquals(List.of(ev("short")), events);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(2, shadowOf(am).getDispatchedMediaKeyEvents().size());
    }

    @Test
    public void voiceDialog() {
        launch();
        listenVoice();
        call(V, "listen", null);
        assertTrue(VoiceHub.INSTANCE.ear(app.get()).getListening());
        // The recognizer is asked for ru-RU with offline preferred. Results come back as a final
        // "heard" event and listening ends. NO_MATCH gives a final "heard" with empty text.
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent asked = shadowOf(r).getLastRecognizerIntent();
        assertEquals("ru-RU", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("привет")));
        shadowOf(r).triggerOnResults(b);
        idle();
        assertEquals(List.of(args("type", "heard", "text", "привет", "final", true)), events);
        assertFalse(VoiceHub.INSTANCE.ear(app.get()).getListening());
        events.clear();
        call(V, "listen", null);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals(List.of(args("type", "heard", "text", "", "final", true)), events);

        call(V, "say", args("text", "Слушаю"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init is run by hand with SUCCESS, which speaks the text kept as pending. speaking stays
        // true until the main looper runs and is then expected to be false.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Слушаю", shadowOf(tts).getLastSpokenText());
        assertTrue(Speaker.INSTANCE.getSpeaking());
        idle();
        assertFalse(Speaker.INSTANCE.getSpeaking());
    }

    @Test
    public void wakeWordWithoutModelStaysOff() throws Exception {
        launch();
        listenVoice();
        // A wired headset makes headphones() true, but no model is installed. The wake flag is
        // kept while model and hotword stay null, even after 4 seconds.
        shadowOf(app.get().getSystemService(AudioManager.class)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        VoiceService service = radio(true);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(Speaker.INSTANCE.headphones(service));
        assertFalse(VoiceModel.INSTANCE.ready(service));
        assertEquals(true, get(service, "wake"));
        assertNull(get(service, "model"));
        assertNull(get(service, "hotword"));
    }

    @Test
    public void headsetKeyRules() {
        // With a 500 ms hold, tick(499) gives None because 499 - 0 < 500, and tick(500) gives
        // TalkStart. tick(900) gives None because talk has already started. An up with no press
        // down gives None.
        HeadsetKeys k = new HeadsetKeys(500);
        assertEquals(Out.None, k.down(KEYCODE_HEADSETHOOK, 0, false, 1000));
        assertEquals(Out.Short, k.up(KEYCODE_HEADSETHOOK));
        assertEquals(Out.None, k.up(KEYCODE_HEADSETHOOK));

        assertEquals(Out.None, k.down(KEYCODE_MEDIA_PLAY, 0, false, 0));
        assertEquals(Out.None, k.tick(499));
        assertEquals(Out.TalkStart, k.tick(500));
        assertEquals(Out.None, k.tick(900));
        assertEquals(Out.TalkEnd, k.up(KEYCODE_MEDIA_PLAY));
        assertEquals(KEYCODE_MEDIA_PLAY, k.getLastKey());

        k.down(KEYCODE_MEDIA_PAUSE, 0, false, 0);
        // A repeat that is neither long-flagged nor past the hold gives None. The long-flagged
        // repeat starts talk, and later repeats give None. A repeat at 500 ms also starts talk,
        // since 500 - 0 >= 500.
        assertEquals(Out.None, k.down(KEYCODE_MEDIA_PAUSE, 1, false, 100));
        assertEquals(Out.TalkStart, k.down(KEYCODE_MEDIA_PAUSE, 2, true, 200));
        assertEquals(Out.None, k.down(KEYCODE_MEDIA_PAUSE, 3, true, 300));
        assertEquals(Out.TalkEnd, k.up(KEYCODE_MEDIA_PAUSE));
        k.down(KEYCODE_MEDIA_PLAY_PAUSE, 0, false, 0);
        assertEquals(Out.TalkStart, k.down(KEYCODE_MEDIA_PLAY_PAUSE, 1, false, 500));
        k.up(KEYCODE_MEDIA_PLAY_PAUSE);

        // Volume keys are not headset keys: both calls return null, and lastKey stays the last
        // headset key.
        assertNull(k.down(KEYCODE_VOLUME_UP, 0, false, 0));
        assertNull(k.up(KEYCODE_VOLUME_UP));
        assertEquals(KEYCODE_MEDIA_PLAY_PAUSE, k.getLastKey());
    }

    @Test
    public void hubHoldsOnlyOpenAndCommandUntilDartListens() {
        // Before Dart listens, only "open" and the command are held. "heard" and the key event are
        // dropped, and command(null) arrives as type "command".
        VoiceHub.INSTANCE.emit(args("type", "heard", "text", "x"));
        VoiceHub.INSTANCE.emit(args("type", "open"));
        VoiceHub.INSTANCE.emit(args("type", "key", "key", "talkStart"));
        VoiceHub.INSTANCE.command(null);
        launch();
        listenVoice();
        assertEquals(List.of(args("type", "open"), args("type", "command")), events);
    }

    @Test
    public void earRetriesOnlineOnceOnlyWhenOfflineCannot() {
        launch();
        call(V, "listen", null);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isDestroyed());
        assertFalse(shadowOf(second).getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(VoiceHub.INSTANCE.ear(app.get()).getListening());

        call(V, "listen", null);
        SpeechRecognizer third = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(third).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertSame(third, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(VoiceHub.INSTANCE.ear(app.get()).getListening());
    }
}
