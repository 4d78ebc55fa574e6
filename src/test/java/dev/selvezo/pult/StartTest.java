/*
 * Checks the app's wiring after launch: every listed channel and method answers without
 * notImplemented or an error code, a VoiceHub event reaches the Dart listener, every R field
 * resolves to its own resource name, and an EXTRA_OPEN intent sends "open" with its path.
 */
package dev.selvezo.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void everyRegisteredChannelAnswers() {
        launch();
        String[][] calls = {
            {PushHub.CHANNEL, "enabled"},
            {VaultChannels.KEYVAULT, "deviceName"},
            {VaultChannels.DEVICE_KEYS, "identity"},
            {Telemetry.CHANNEL, "info"},
            {"dev.selvezo.pult/update", "state"},
            {"dev.selvezo.pult/relay", "stop"},
            {"dev.selvezo.pult/files", "pick"},
            {"dev.selvezo.pult/voice", "radioOff"},
        };
        for (String[] c : calls) {
            // A pick cannot answer until an activity result comes back, so only the started picker
            // activity is checked.
            if (c[1].equals("pick")) {
                dart.callPlatform(c[0], c[1], null, new Reply());
                assertNotNull(org.robolectric.Shadows.shadowOf(app.get()).getNextStartedActivity());
                continue;
            }
            Reply reply = call(c[0], c[1], null);
            assertFalse(c[0] + " " + c[1], reply.notImplemented);
            assertEquals(c[0] + " " + c[1], null, reply.code);
        }
        listenVoice();
        dev.selvezo.pult.voice.VoiceHub.INSTANCE.emit(args("type", "heard"));
        idle();
        assertEquals(1, events.size());
    }

    @Test
    public void everyResourceIdNamesItsResource() throws Exception {
        android.content.res.Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        // Each field's id must map back to "package:type/name", so an id that points at another
        // resource fails.
        for (Class<?> type : new Class<?>[]{R.color.class, R.drawable.class, R.mipmap.class, R.style.class}) {
            for (java.lang.reflect.Field f : type.getFields()) {
                assertEquals("dev.selvezo.pult:" + type.getSimpleName() + "/" + f.getName(),
                        res.getResourceName(f.getInt(null)));
            }
        }
    }

    @Test
    public void tappedNotificationPathReachesDart() {
        launch();
        // The path from a notification tap is expected to reach Dart as an "open" message with
        // "path" set to it.
        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra(PushHub.EXTRA_OPEN, "/room/7"));
        idle();
        assertTrue(toDart.contains(PushHub.CHANNEL + " open"));
        assertEquals("/room/7", ((Map<?, ?>) toDartArgs.get(toDart.indexOf(PushHub.CHANNEL + " open"))).get("path"));
    }
}
