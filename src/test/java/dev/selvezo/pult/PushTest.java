/*
 * Drives the push channel through Robolectric: calls from the Dart side post and cancel
 * notifications, Firebase intents are handed to PushService, and notification action intents go to
 * NotificationActions, with each effect checked in what was sent back to Dart. The shared lists
 * toDart and toDartArgs hold each outgoing "channel method" entry and its arguments at the same
 * index, and last() reads them together. One test skips launch(), so deliveries have to bring up a
 * headless engine that holds messages until Dart says "ready".
 */
package dev.selvezo.pult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {
    private Context ctx() { return RuntimeEnvironment.getApplication(); }

    private NotificationManager nm() { return ctx().getSystemService(NotificationManager.class); }

    /**
     * POST_NOTIFICATIONS is granted before every call so that tests which ignore permissions still
     * see a post. showRules calls the channel directly when it needs the permission denied,
     * because this helper would grant it again.
     */
    private Reply show(Object... kv) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return call(PushHub.CHANNEL, "show", args(kv));
    }

    /**
     * The test expects the hub to post under the tag with id 0. It returns null when no such
     * notification is active, which is how a cancel is checked.
     */
    private Notification posted(String tag) {
        for (StatusBarNotification s : nm().getActiveNotifications())
            if (tag.equals(s.getTag()) && s.getId() == 0) return s.getNotification();
        return null;
    }

    /**
     * startCommand(0, 1) runs onStartCommand with flags 0 and start id 1. idle() then runs queued
     * main-looper work, so anything forwarded to Dart is recorded before the asserts.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * The last "channel method" entry picks its arguments from toDartArgs at the same index. The
     * assert message names the method when Dart never got it.
     */
    private Object last(String method) {
        int i = toDart.lastIndexOf(PushHub.CHANNEL + " " + method);
        assertTrue(method, i >= 0);
        return toDartArgs.get(i);
    }

    @Test
    public void showPostsNotificationAndCancelRemovesIt() {
        launch();
        assertEquals(true, show("tag", "t1", "channel", "agent-request", "title", "T", "text", "body",
                "number", 5, "locked", "L", "tap", "/room/1",
                "actions", List.of(args("label", "Go", "tap", "/x"), args("label", "Run", "run", "r1"))).value);
        Notification n = posted("t1");
        assertNotNull(n);
        assertEquals("agent-request", n.getChannelId());
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("body", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(5, n.number);
        assertEquals("L", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent is expected to open MainActivity with the "tap" path in EXTRA_OPEN.
        // The "locked" value becomes the title of publicVersion, the form shown on the lock
        // screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/room/1", tap.getStringExtra(PushHub.EXTRA_OPEN));
        assertEquals(2, n.actions.length);
        call(PushHub.CHANNEL, "cancel", args("tag", "t1"));
        assertNull(posted("t1"));
    }

    @Test
    public void showRules() {
        launch();
        // Four actions are sent but only three are expected to be kept. The unknown channel "nope"
        // is expected to fall back to "agent-turn".
        List<Object> four = new ArrayList<>();
        for (int i = 0; i < 4; i++) four.add(args("label", "b" + i, "run", "r" + i));
        assertEquals(true, show("tag", "a", "channel", "nope", "actions", four).value);
        assertEquals("agent-turn", posted("a").getChannelId());
        assertEquals(3, posted("a").actions.length);
        // Each of the next cases answers false and posts nothing: no tag, notifications turned
        // off, and the permission denied.
        assertEquals(false, show("text", "no tag").value);
        shadowOf(nm()).setNotificationsEnabled(false);
        assertEquals(false, show("tag", "b").value);
        shadowOf(nm()).setNotificationsEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The channel is called directly here, because show() would grant the permission back.
        assertEquals(false, call(PushHub.CHANNEL, "show", args("tag", "c")).value);
        assertNull(posted("b"));
        assertNull(posted("c"));
    }

    @Test
    public void tokenAnswersAndNewTokenReachesDart() {
        launch();
        assertTrue(call(PushHub.CHANNEL, "token", null).value instanceof String);
        // The "token" extra of a NEW_TOKEN intent is expected to reach Dart as a "token" message
        // carrying only that value.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tk"));
        assertEquals(Map.of("token", "tk"), last("token"));
    }

    @Test
    public void pushReachesDartWithDataOnly() {
        launch();
        // Besides "kind", the intent carries Firebase fields and an int extra "n". The expected
        // map holds only kind=turn, so none of the others may reach Dart.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("kind", "turn")
                .putExtra("google.sent", "1").putExtra("gcm.n", "x").putExtra("from", "f")
                .putExtra("message_type", "m").putExtra("collapse_key", "c").putExtra("n", 7);
        deliver(push);
        // The answer is copied into a HashMap so that equals compares entries whatever Map class
        // the code sent.
        assertEquals(Map.of("kind", "turn"), new java.util.HashMap<>((Map<?, ?>) last("pushed")));
    }

    @Test
    public void headlessEngineQueuesUntilReadyAndStopsWhenIdle() {
        // No launch() here. The "pushMain" entrypoint records each engine that gets started and
        // installs a Dart handler that notes method names and answers success.
        List<DartExecutor> engines = new ArrayList<>();
        List<String> got = new ArrayList<>();
        DartExecutor.entrypoints.put("pushMain", m -> {
            engines.add(m);
            m.setDartHandler(PushHub.CHANNEL, (c, r) -> { got.add(c.method); r.success(null); });
        });
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("k", "v"));
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tk"));
        // Both deliveries share one engine, and nothing reaches Dart before "ready". The vault
        // channel is expected to answer even so.
        assertEquals(1, engines.size());
        assertTrue(got.isEmpty());
        DartExecutor m = engines.get(0);
        Reply vault = new Reply();
        m.callPlatform(VaultChannels.KEYVAULT, "deviceName", null, vault);
        assertFalse(vault.await().notImplemented);
        Reply ready = new Reply();
        // "ready" releases the held messages in arrival order: first the push, then the token.
        m.callPlatform(PushHub.CHANNEL, "ready", null, ready);
        assertTrue(ready.done);
        assertEquals(List.of("pushed", "token"), got);
        // After 90 idle seconds the engine is expected to be stopped. Calling it then throws
        // IllegalStateException, and the next delivery starts a second engine.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertThrows(IllegalStateException.class, () -> m.callPlatform(PushHub.CHANNEL, "enabled", null, new Reply()));
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"));
        assertEquals(2, engines.size());
    }

    @Test
    public void actionsCancelAndReachDart() {
        launch();
        show("tag", "t", "actions", List.of(args("label", "Run", "run", "r1"),
                args("label", "Reply", "run", "r2", "reply", "Answer")));
        Notification.Action[] a = posted("t").actions;
        // Firing the first action (run "r1") cancels the notification and sends Dart an "action"
        // message with text null.
        new NotificationActions().onReceive(ctx(), shadowOf(a[0].actionIntent).getSavedIntent());
        idle();
        assertNull(posted("t"));
        assertEquals(args("run", "r1", "text", null), last("action"));
        show("tag", "t", "actions", List.of(args("label", "Reply", "run", "r2", "reply", "Answer")));
        RemoteInput[] inputs = posted("t").actions[0].getRemoteInputs();
        assertEquals(NotificationActions.KEY_TEXT, inputs[0].getResultKey());
        int before = toDart.size();
        // A reply of blanks sends nothing and leaves the notification up. " yes " is trimmed to
        // "yes", sent as one message, and cancels the notification.
        assertEquals(before, reply(inputs, posted("t").actions[0], "  "));
        assertNotNull(posted("t"));
        assertEquals(before + 1, reply(inputs, posted("t").actions[0], " yes "));
        assertNull(posted("t"));
        assertEquals(args("run", "r2", "text", "yes"), last("action"));
    }

    /**
     * Copies the action's saved intent, puts the text under the RemoteInput result key, and hands
     * it to NotificationActions. Returns the new size of toDart so the caller can see whether a
     * message went out.
     */
    private int reply(RemoteInput[] inputs, Notification.Action action, String text) {
        Intent intent = new Intent(shadowOf(action.actionIntent).getSavedIntent());
        Bundle results = new Bundle();
        results.putCharSequence(inputs[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(inputs, intent, results);
        new NotificationActions().onReceive(ctx(), intent);
        idle();
        return toDart.size();
    }
}
