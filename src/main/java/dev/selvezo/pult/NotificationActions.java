package dev.selvezo.pult;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Routes a notification action button or inline reply to the Dart engine.
 */
public final class NotificationActions extends BroadcastReceiver {
  public static final String ACTION = "dev.selvezo.pult.NOTIFICATION_ACTION";

  public static final String EXTRA_RUN = "run";
  public static final String EXTRA_REPLY = "reply";
  public static final String EXTRA_TAG = "tag";
  public static final String KEY_TEXT = "text";

  public static final Companion Companion = new Companion(null);

  @Override
  public void onReceive(Context context, Intent intent) {
    final String run = intent.getStringExtra(EXTRA_RUN);
    // Intents without a run extra are ignored entirely.
    if (run == null) return;
    final boolean reply = intent.getBooleanExtra(EXTRA_REPLY, false);
    // The RemoteInput results bundle may be absent; a reply action without
    // text is dropped, plain actions pass through.
    final var results = RemoteInput.getResultsFromIntent(intent);
    final var input = results != null ? results.getCharSequence(KEY_TEXT) : null;
    // text stays null when there was no input; whitespace-only input becomes "".
    final String text = input != null ? trimBlank(input.toString()) : null;
    if (reply && (text == null || text.isEmpty())) return;
    // Cancel the notification the action came from.
    final String tag = intent.getStringExtra(EXTRA_TAG);
    if (tag != null) Notifier.INSTANCE.cancel(context, tag);
    // text is null for plain actions. The source notification is cancelled before the event is
    // forwarded.
    PushHub.INSTANCE.toDart(
        context, "action", MapsKt.mapOf(new Pair("run", run), new Pair("text", text)));
  }

  /** Trims leading and trailing whitespace and space characters. */
  private static String trimBlank(String value) {
    int start = 0;
    int end = value.length() - 1;
    while (start <= end && isBlank(value.charAt(start))) start++;
    while (end >= start && isBlank(value.charAt(end))) end--;
    return value.subSequence(start, end + 1).toString();
  }

  private static boolean isBlank(char c) {
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {}
  }
}
