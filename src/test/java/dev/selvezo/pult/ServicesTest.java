/*
 * Covers crash and exit reports through the Telemetry channel, APK install and its status
 * callbacks, the relay's ongoing notification, and picking files. crashes() reads the pending
 * reports, and reading them also clears them. show() flattens a list of maps into one string so
 * that a whole result fits in a single assertEquals.
 */
package dev.selvezo.pult;

import static android.app.ApplicationExitInfo.*;
import static android.app.Notification.*;
import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Build;
import dev.selvezo.pult.RelayService.Ongoing;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

public class ServicesTest extends AppTestBase {
  static final String UPDATE = "dev.selvezo.pult/update", RELAY = "dev.selvezo.pult/relay";
  final Application ctx = RuntimeEnvironment.getApplication();

  List<?> crashes() { return (List<?>) call(Telemetry.CHANNEL, "crashes", null).value; }

  /**
   * Each value is followed by "|", and a missing key prints as "null". For example, [{state:
   * pending}, {state: success}] with key "state" gives "pending|success|".
   */
  static String show(Object maps, String... keys) {
    String s = "";
    for (Object m : (List<?>) maps) for (String k : keys) s += ((Map<?, ?>) m).get(k) + "|";
    return s;
  }

  /**
   * After launch, a recording handler is made the default and onCreate runs again. The app's
   * handler set there is expected to store the crash and still pass it on, so previous gets
   * "boom". The original default is put back in finally, even if the asserts fail.
   */
  @Test public void crashIsStoredThenReportedOnce() throws Exception {
    launch();
    var pult = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> previous = new ArrayList<>();
    try {
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
      ctx.onCreate();
      Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
      t.start();
      t.join();
    } finally { Thread.setDefaultUncaughtExceptionHandler(pult); }
    assertEquals("boom", previous.get(0).getMessage());
    // The stored crash reports kind "kotlin", the exception class, the message, and version 1.0.0
    // with build 1. The next read is empty, so each report is handed out only once.
    assertEquals("kotlin|java.lang.IllegalStateException|boom|1.0.0|1|", show(crashes(), "kind", "type", "message", "version", "build"));
    assertEquals(List.of(), crashes());
    assertEquals("1.0.0|1|" + Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.VERSION.RELEASE + "|", show(List.of(call(Telemetry.CHANNEL,
        "info", null).value), "versionName", "versionCode", "model", "manufacturer", "osVersion"));
    assertTrue((Long) call(Telemetry.CHANNEL, "processAge", null).value >= 0);
  }

  @Test public void exitRecordsAfterMarkOnlyAnrAndNative() {
    launch();
    var am = shadowOf(ctx.getSystemService(ActivityManager.class));
    // The empty row reads crashes() as a mark, and records added before it (ANR at 100 and 50)
    // must not show up later. After it, SIGNALED 300 is expected to be dropped, and ANR 250 and
    // native 200 come out newest first. The ANR stack is the "main" block of the trace up to the
    // blank line, and the native stack is empty.
    for (long[] e : new long[][]{{REASON_ANR, 100}, {}, {REASON_ANR, 50}, {REASON_SIGNALED, 300}, {REASON_CRASH_NATIVE, 200}, {REASON_ANR, 250}}) {
      if (e.length == 0) assertEquals(List.of(), crashes());
      else am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason((int) e[0]).setTimestamp(e[1])
          .setDescription("d" + e[1]).setTraceInputStream(new ByteArrayInputStream("1\n\"main\" p\n at B\n\n\"x\"".getBytes())).build());
    }
    assertEquals("anr|250|d250|\"main\" p\n at B|native|200|d200||", show(crashes(), "kind", "time", "message", "stack"));
    assertEquals(List.of(), crashes());
  }

  @Test public void crashFilesCapAtTenAndDrainOldestFirst() throws Exception {
    File dir = Files.createTempDirectory("crash").toFile();
    // Writes twelve reports with times 30 down to 19. Only the ten newest (21 to 30) are expected
    // back, oldest first. After drain the folder is empty, including the unrelated x.tmp.
    for (int i = 30; i > 18; i--) CrashReports.INSTANCE.write(dir, new CrashReports.Report("kotlin", "T", "m", "", i, "1", 1));
    new File(dir, "x.tmp").createNewFile();
    String times = "";
    for (CrashReports.Report r : CrashReports.INSTANCE.drain(dir)) times += r.getTime() + " ";
    assertEquals("21 22 23 24 25 26 27 28 29 30 ", times);
    assertEquals(0, dir.list().length);
  }

  @Test public void installCommitsSessionAndTellsDart() throws Exception {
    launch();
    // Three bytes are enough here: the test checks only that an installer session exists and that
    // Dart got the "installing" state.
    var apk = Files.write(Files.createTempFile("pult", ".apk"), new byte[3]);
    call(UPDATE, "install", args("path", apk.toString()));
    idle();
    assertEquals(1, ctx.getPackageManager().getPackageInstaller().getAllSessions().size());
    assertTrue(toDartArgs.contains(args("state", "installing", "message", "Устанавливаем обновление…")));
  }

  /**
   * Plays the installer's callback: InstallStatus gets the status, the message and the confirm
   * intent in EXTRA_INTENT, and the main looper is then run.
   */
  void status(int status, Intent confirm, String message) {
    new Updater.InstallStatus().onReceive(ctx, new Intent().putExtra(EXTRA_STATUS, status)
        .putExtra(EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm));
    idle();
  }

  @Test public void installStatusBranches() {
    launch();
    var apps = shadowOf(ctx);
    var nm = shadowOf(ctx.getSystemService(NotificationManager.class));
    Intent confirm = new Intent("confirm");
    // A pending status without a confirm intent starts nothing, and with one it launches it.
    // "confirm" launches it again. While the app is paused, it goes into notification 9 instead of
    // being launched.
    status(STATUS_PENDING_USER_ACTION, null, null);
    status(STATUS_PENDING_USER_ACTION, confirm, null);
    assertEquals("confirm", apps.getNextStartedActivity().getAction());
    assertEquals(true, call(UPDATE, "confirm", null).value);
    assertEquals("confirm", apps.getNextStartedActivity().getAction());
    app.pause();
    status(STATUS_PENDING_USER_ACTION, confirm, null);
    assertNull(apps.getNextStartedActivity());
    var n = nm.getNotification(9);
    assertEquals("Обновление Пульта готово", n.extras.getString(EXTRA_TITLE));
    assertEquals("confirm", shadowOf(n.contentIntent).getSavedIntent().getAction());
    app.resume();
    // Success removes notification 9 and leaves nothing to confirm. A failure does the same and
    // sets the state text to "Не установилось: " plus the message.
    status(STATUS_SUCCESS, null, null);
    assertNull(nm.getNotification(9));
    assertEquals(false, call(UPDATE, "confirm", null).value);
    status(STATUS_PENDING_USER_ACTION, confirm, null);
    status(STATUS_FAILURE_ABORTED, null, "сеть");
    assertEquals(false, call(UPDATE, "confirm", null).value);
    assertEquals("Не установилось: сеть", call(UPDATE, "state", null).value);
    // Six statuses were sent, but only five state messages are expected in toDartArgs.
    assertEquals("pending|pending|success|pending|failure|", show(toDartArgs, "state"));
  }

  /**
   * The first update starts RelayService in the foreground, with the counts in the title and the
   * names as text. A later update starts no service and redraws notification ONGOING_ID. "stop"
   * stops the service.
   */
  @Test public void relayStartsRedrawsAndStops() {
    launch();
    var apps = shadowOf(ctx);
    call(RELAY, "update", args("link", "online", "working", 2, "waiting", 1, "names", List.of("A")));
    Intent started = apps.getNextStartedService();
    assertEquals(new ComponentName(ctx, RelayService.class), started.getComponent());
    var svc = Robolectric.buildService(RelayService.class, started).create().startCommand(0, 1);
    var n = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("Работают 2 · ждут 1|A", n.extras.getString(EXTRA_TITLE) + "|" + n.extras.getString(EXTRA_TEXT));
    call(RELAY, "update", args("link", "connecting"));
    assertNull(apps.getNextStartedService());
    n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(RelayService.ONGOING_ID);
    assertEquals("Подключение к комнате…", n.extras.getString(EXTRA_TITLE));
    call(RELAY, "stop", null);
    assertEquals(started.getComponent(), apps.getNextStoppedService().getComponent());
    svc.destroy();
  }

  /**
   * Builds an Ongoing with the fixed counts 1 and 2, so only the link, the names and the air flag
   * vary.
   */
  static Ongoing on(String link, boolean air, String... names) { return new Ongoing(link, 1, 2, List.of(names), air); }

  @Test public void relayTitleAndTextForEachLink() {
    var r = RelayService.Companion;
    // "offline" and "noDaemon" each get their own title. When air is true, the text starts with
    // "Эфир · только аварии" followed by any names; when it is false, the text is null.
    assertEquals("Нет связи с реле, повтор…|Реле на связи, Mac не отвечает", r.title(on("offline", true)) + "|" + r.title(on("noDaemon", true)));
    assertEquals("Эфир · только аварии · A · B|Эфир · только аварии|null",
        r.text(on("x", true, "A", "B")) + "|" + r.text(on("x", true)) + "|" + r.text(on("x", false)));
  }

  /**
   * Sends "pick" without waiting, then checks that the activity asked for OPEN_DOCUMENT with
   * multiple files allowed. It feeds back the given result and only then waits for the reply.
   */
  Reply pick(int code, Intent data) {
    Reply r = new Reply();
    dart.callPlatform("dev.selvezo.pult/files", "pick", null, r);
    var s = shadowOf(app.get());
    var sent = s.getNextStartedActivityForResult().intent;
    assertTrue(sent.getAction().equals(Intent.ACTION_OPEN_DOCUMENT) && sent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    s.receiveResult(sent, code, data);
    return r.await();
  }

  @Test public void pickAnswersChosenFilesInOrder() throws Exception {
    launch();
    File a = File.createTempFile("aaa", ""), b = File.createTempFile("bbb", "");
    Files.writeString(b.toPath(), "bb");
    // The clip lists b before a, and the answer keeps that order with b's bytes read. A cancelled
    // pick answers an empty list.
    ClipData clip = ClipData.newRawUri("", Uri.fromFile(b));
    clip.addItem(new ClipData.Item(Uri.fromFile(a)));
    Intent data = new Intent();
    data.setClipData(clip);
    var got = (List<?>) pick(Activity.RESULT_OK, data).value;
    assertEquals(b.getName() + "|" + a.getName() + "|", show(got, "name"));
    assertEquals("bb", new String((byte[]) ((Map<?, ?>) got.get(0)).get("bytes")));
    assertEquals(List.of(), pick(Activity.RESULT_CANCELED, null).value);
  }

  /**
   * "huge" has a cursor whose size column exceeds MAX_SIZE, so the pick is expected to fail before
   * reading and use the cursor's name. "long" has no cursor, and its stream is one byte over the
   * limit, so it fails after reading and is named by its last path segment.
   */
  @Test public void fileOver95MbFailsBeforeAndAfterReading() {
    launch();
    Uri huge = Uri.parse("content://big/huge"), longer = Uri.parse("content://big/long");
    var resolver = shadowOf(ctx.getContentResolver());
    resolver.setCursor(huge, new BaseCursor() {
      public boolean moveToFirst() { return true; }
      public boolean isNull(int i) { return false; }
      public String getString(int i) { return "huge.bin"; }
      public long getLong(int i) { return FilePick.MAX_SIZE + 1; }
      public void close() {}
    });
    resolver.registerInputStream(longer, new ByteArrayInputStream(new byte[(int) FilePick.MAX_SIZE + 1]));
    Reply r = pick(Activity.RESULT_OK, new Intent().setData(huge));
    assertEquals("failed|huge.bin больше 95 МБ", r.code + "|" + r.message);
    r = pick(Activity.RESULT_OK, new Intent().setData(longer));
    assertEquals("failed|long больше 95 МБ", r.code + "|" + r.message);
  }
}
