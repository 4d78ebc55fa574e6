/*
 * Base for Robolectric tests of MainActivity. Before each test it registers a "main" entrypoint
 * that keeps the messenger and answers calls on the push and update channels, logging each as
 * "channel method" with its arguments. launch builds the activity, whose onCreate executes the
 * "main" entrypoint; tests then drive the platform through call, which waits on a Reply. After
 * each test the activity is torn down, and the static state in PushHub, Updater, VoiceHub and
 * RelayService is reset by reflection so that one test's state doesn't reach the next.
 */
package dev.selvezo.pult;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.selvezo.pult.keystore.AndroidKeyStoreStandIn;
import dev.selvezo.pult.voice.VoiceHub;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the host does and plays Dart's main: it records every call the platform makes to Dart. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Platform-to-Dart calls on the app engine, as "channel method". */
    protected final List<String> toDart = new ArrayList<>();
    /**
     * Arguments of the logged calls, at the same index as in toDart.
     */
    protected final List<Object> toDartArgs = new ArrayList<>();
    /** Events on the voice event channel. */
    protected final List<Object> events = new ArrayList<>();
    /**
     * Set only once the entrypoint runs, so it is null before launch.
     */
    protected DartExecutor dart;
    protected ActivityController<MainActivity> app;

    @Before
    public void installDevice() {
        AndroidKeyStoreStandIn.install();
        DartExecutor.entrypoints.put("main", messenger -> {
            dart = messenger;
            for (String channel : new String[]{PushHub.CHANNEL, "dev.selvezo.pult/update"}) {
                messenger.setDartHandler(channel, (call, result) -> {
                    toDart.add(channel + " " + call.method);
                    toDartArgs.add(call.arguments);
                    // Each logged call is answered with success(null).
                    result.success(null);
                });
            }
        });
    }

    protected MainActivity launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    protected void listenVoice() {
        // Subscribes as Dart would, which runs the stream handler's onListen and gives VoiceHub a
        // sink that appends to events.
        dart.listen("dev.selvezo.pult/voice/events", null, events::add);
        idle();
    }

    @After
    public void resetStatics() throws Exception {
        // Going through pause and stop lets onPause clear the foreground flags and onDestroy drop
        // its listeners before the statics are reset.
        if (app != null) app.pause().stop().destroy();
        idle();
        DartExecutor.entrypoints.clear();
        AndroidKeyStoreStandIn.uninstall();
        PushHub.onShutdown();
        Thread.setDefaultUncaughtExceptionHandler(null);
        ((List<?>) field(PushHub.class, "waiting").get(null)).clear();
        field(PushHub.class, "app").set(null, null);
        field(Updater.class, "confirmation").set(null, null);
        field(Updater.class, "installState").set(null, null);
        field(VoiceHub.class, "sink").set(VoiceHub.INSTANCE, null);
        // early is emptied by calling clear reflectively on whatever it holds.
        field(VoiceHub.class, "early").get(VoiceHub.INSTANCE).getClass().getMethod("clear")
                .invoke(field(VoiceHub.class, "early").get(VoiceHub.INSTANCE));
        field(VoiceHub.class, "ear").set(VoiceHub.INSTANCE, null);
        field(RelayService.class, "running").set(null, false);
        // last goes back to an Ongoing with link "connecting", zero counts, no names and air
        // false.
        field(RelayService.class, "last").set(null, new RelayService.Ongoing("connecting", 0, 0, List.of(), false));
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static void idle() {
        // Runs only tasks queued on the main looper; work on background threads is not advanced
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dart calls a platform method and waits (main looper and background threads) for the answer. */
    protected Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.callPlatform(channel, method, arguments, reply);
        return reply.await();
    }

    /**
     * Keys and values alternate, and LinkedHashMap keeps their order; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** The reply a Dart call gets. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override public void success(Object result) { value = result; done = true; }

        @Override public void error(String errorCode, String errorMessage, Object details) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override public void notImplemented() { notImplemented = true; done = true; }

        public Reply await() {
            // Polls for up to 10 s: idle delivers answers posted to main, such as offMain results,
            // and the 5 ms sleep gives the background executor time to finish.
            long end = System.currentTimeMillis() + 10_000;
            while (!done && System.currentTimeMillis() < end) {
                idle();
                if (!done) try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
            // Fails the test with "no answer" if no result came within the time limit.
            assertTrue("no answer", done);
            return this;
        }
    }
}
