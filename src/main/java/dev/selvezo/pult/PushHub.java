/*
 * Relays calls between native code and Dart on one method channel name. toDart hops to the main
 * thread and sends each call to the app's channel, falling back to inBackground when no channel is
 * attached or the app answers notImplemented. inBackground queues calls and starts at most one
 * headless engine at a time. Calls coming back from either channel pass through handle, which
 * serves token, notification and badge requests. The engine state is kept in plain static fields
 * that are touched from main-looper work: toDart posts there, and channel handlers and the
 * shutdown runnable run there.
 */
package dev.selvezo.pult;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Pair;
import kotlin.Unit;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Bridge between the push method channel, FirebaseMessaging and the
 * Notifier, with a headless engine fallback for when no app channel is
 * attached.
 *
 * Calls go to the app's channel when it is attached. Otherwise they are
 * queued for a headless engine running pushMain, which answers "ready"
 * to flush the queue; the engine is destroyed again after an idle period.
 */
@SuppressWarnings({
  "deprecation",
  "PMD.UnnecessaryBoxing",
  "PMD.ShortClassName",
  "PMD.AvoidFinalLocalVariable",
  "PMD.GuardLogStatementJavaUtil",
  "rawtypes",
  "PMD.AvoidInstantiatingObjectsInLoops",
  "PMD.TooManyMethods",
  "PMD.OnlyOneReturn",
  "PMD.ConsecutiveLiteralAppends",
  "PMD.CyclomaticComplexity",
  "PMD.CognitiveComplexity",
  "PMD.EmptyMethodInAbstractClassShouldBeAbstract",
  "PMD.NonThreadSafeSingleton",
  "PMD.UseTryWithResources",
  "PMD.ReturnEmptyCollectionRatherThanNull",
  "PMD.ClassNamingConventions",
  "PMD.LawOfDemeter",
  "PMD.LongVariable",
  "PMD.ShortVariable",
  "PMD.DataClass",
  "PMD.AvoidCatchingGenericException",
  "PMD.ShortMethodName",
  "PMD.TooManyStaticImports",
  "unchecked",
  "deprecation",
  "PMD.UnnecessaryBoxing",
  "PMD.ShortClassName",
  "PMD.AvoidFinalLocalVariable",
  "PMD.GuardLogStatementJavaUtil",
  "rawtypes",
  "PMD.AvoidInstantiatingObjectsInLoops",
  "PMD.TooManyMethods",
  "PMD.OnlyOneReturn",
  "PMD.ConsecutiveLiteralAppends",
  "PMD.CyclomaticComplexity",
  "PMD.CognitiveComplexity",
  "PMD.EmptyMethodInAbstractClassShouldBeAbstract",
  "PMD.NonThreadSafeSingleton",
  "PMD.UseTryWithResources",
  "PMD.ReturnEmptyCollectionRatherThanNull",
  "PMD.ClassNamingConventions",
  "PMD.LawOfDemeter",
  "PMD.LongVariable",
  "PMD.ShortVariable",
  "PMD.DataClass",
  "PMD.AvoidCatchingGenericException",
  "PMD.ShortMethodName",
  "PMD.TooManyStaticImports"
})
public final class PushHub {
  // The app channel and the headless engine's channel are both created with this name.
  public static final String CHANNEL = "dev.selvezo.pult/push";

  public static final String EXTRA_OPEN = "pult.open";

  public static final PushHub INSTANCE = new PushHub();

  // Whether the app UI is in the foreground; volatile for reads from other threads.
  private static volatile boolean inForeground = false;

  // Set by attach and cleared by detach only when the same channel is passed, so a late detach
  // after a re-attach leaves the newer channel in place.
  private static volatile MethodChannel app;
  // Becomes true once the headless engine calls "ready", and is reset to false when the engine is
  // shut down.
  private static boolean ready;
  private static FlutterEngine engine;
  private static MethodChannel background;
  // Calls that arrive before the headless engine is ready wait here, and they are sent in arrival
  // order once it becomes ready.
  private static final List<Pair<String, Map<String, ?>>> waiting = new ArrayList<>();
  private static final Handler main = new Handler(Looper.getMainLooper());
  // 90s idle timeout for the headless engine; every background call
  // resets it, and on expiry the engine is destroyed.
  private static final long IDLE_MS = 90_000;

  // Kept as a single instance because removeCallbacks matches by Runnable identity; a new lambda
  // per call would leave earlier shutdowns pending.
  private static final Runnable shutdown =
      () -> {
        if (engine != null) engine.destroy();
        engine = null;
        background = null;
        ready = false;
      };

  private PushHub() {}

  public MethodChannel attach(
      Context ctx, BinaryMessenger messenger,
      Function2<? super MethodCall, ? super MethodChannel.Result, Boolean> onCall) {
    // Notification channels exist before Dart can ask to show anything.
    Notifier.INSTANCE.createChannels(ctx);
    final var channel = new MethodChannel(messenger, CHANNEL);
    // The caller's onCall gets each call first, and handle only sees the calls that onCall
    // declines.
    channel.setMethodCallHandler(
        (call, result) -> onAppCall(onCall, ctx, call, result));
    app = channel;
    return channel;
  }

  public void detach(MethodChannel channel) {
    if (Objects.equals(app, channel)) app = null;
  }

  public boolean getInForeground() {
    return inForeground;
  }

  /**
   * Shared handler for the app's channel and the headless engine's channel.
   */
  public void handle(Context ctx, MethodCall c, MethodChannel.Result r) {
    try {
      // A null method name becomes "", which falls through to notImplemented.
      switch (c.method != null ? c.method : "") {
        case "token" -> token(r);
        case "enabled" -> r.success(Notifier.INSTANCE.enabled(ctx));
        case "foreground" -> r.success(inForeground);
        // Arguments that are not a map throw ClassCastException, and the catch below reports that
        // as a "failed" error.
        case "show" -> r.success(Notifier.INSTANCE.show(ctx, (Map<String, Object>) c.arguments));
        case "cancel" -> {
          Notifier.INSTANCE.cancel(
              ctx, (String) c.argument("tag") != null ? (String) c.argument("tag") : "");
          r.success(null);
        }
        case "badge" -> {
          Notifier.INSTANCE.setBadge(
              ctx, (Integer) c.argument("count") != null ? (Integer) c.argument("count") : 0);
          r.success(null);
        }
        default -> r.notImplemented();
      }
    } catch (final Exception e) {
      // When the exception has no message, its class name is sent instead, for example
      // "ClassCastException".
      r.error("failed", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
    }
  }

  public void setInForeground(boolean value) {
    inForeground = (boolean) value;
  }

  /**
   * Best-effort: a failed lookup or token fetch answers null.
   */
  private void token(MethodChannel.Result result) {
    FirebaseMessaging fm;
    try {
      synchronized (FirebaseMessaging.class) {
        // FirebaseApp.getInstance throws when Firebase is not initialised; that case, like any
        // other lookup failure, leaves fm null and answers null.
        fm = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
      }
    } catch (final Throwable t) {
      fm = null;
    }
    if (fm == null) {
      result.success(null);
      return;
    }
    final var task = fm.getToken();
    final Function1<String, Unit> forward = token -> onTokenSuccess(result, token);
    // Both listeners run on the main thread, and each token request ends in exactly one success
    // call: the token, or null on failure.
    final var executor = TaskExecutors.MAIN_THREAD;
    task.addOnSuccessListener(executor, token -> onTokenResult(forward, token));
    task.addOnFailureListener(executor, e -> onTokenFailure(result, e));
  }

  /**
   * Routes to the app's channel when attached, else through a
   * lazily started headless engine; always dispatched on the main thread.
   */
  public void toDart(
      Context context, String method, Map<String, ? extends Object> arguments) {
    // The application context is kept because the lambda outlives the caller, which may be a
    // short-lived receiver or service.
    final var appContext = context.getApplicationContext();
    final var m = (String) method;
    final var args = (Map<String, ? extends Object>) arguments;
    // Posting keeps calls in order and puts all channel and engine work on the main thread.
    main.post(() -> toDartBody(appContext, m, args));
  }

  public static void onTokenFailure(MethodChannel.Result result, Exception e) {
    tokenFailedBody(result, e);
  }

  public static void onBackgroundCall(
      Context context, MethodChannel channel, MethodCall call, MethodChannel.Result result) {
    backgroundCallBody(context, channel, call, result);
  }

  public static void onAppCall(
      Function2<? super MethodCall, ? super MethodChannel.Result, Boolean> onCall,
      Context context, MethodCall call, MethodChannel.Result result) {
    appCallBody(onCall, context, call, result);
  }

  public static Unit onTokenSuccess(MethodChannel.Result result, String token) {
    return tokenSucceededBody(result, token);
  }

  public static void onShutdown() {
    shutdownBody();
  }

  public static void onToDart(Context context, String method, Map arguments) {
    toDartBody(context, method, arguments);
  }

  public static void onTokenResult(Function1<? super String, Unit> forward, String value) {
    tokenResultBody(forward, value);
  }

  private static final void appCallBody(
      Function2<? super MethodCall, ? super MethodChannel.Result, Boolean> onCall,
      Context context, MethodCall call, MethodChannel.Result result) {
    // true means onCall has answered the call itself; false hands it to the shared handler.
    if ((Boolean) onCall.invoke(call, result)) return;
    INSTANCE.handle(context, call, result);
  }

  final void inBackground(
      Context context, String method, Map<String, ? extends Object> arguments) {
    final var ctx = (Context) context;
    final var m = (String) method;
    final var args = (Map<String, ? extends Object>) arguments;
    main.removeCallbacks(shutdown);
    // Each call restarts the 90s timer: calls at 0s and 60s leave the engine running until 150s if
    // nothing else arrives.
    main.postDelayed(shutdown, IDLE_MS);
    if (ready) {
      final var bm = background;
      // Once the engine is ready, calls go straight through and their results are ignored.
      if (bm != null) bm.invokeMethod(m, args, null);
      return;
    }
    waiting.add(new Pair<>(m, args));
    // An engine that exists but is not yet ready will flush the queue itself, so only the first
    // waiting call builds one.
    if (engine != null) return;
    final var loader =
        FlutterInjector.instance().flutterLoader();
    // Loader initialisation must finish before the engine is built and the bundle path is read.
    loader.startInitialization(ctx);
    // ensureInitializationComplete blocks until the loader is done, after which findAppBundlePath
    // below is valid.
    loader.ensureInitializationComplete(ctx, null);
    Notifier.INSTANCE.createChannels(ctx);
    final var e =
        new FlutterEngine(
            ctx, null, new FlutterJNI(), new PlatformViewsController(), null, true, false);
    VaultChannels.INSTANCE.register(ctx, e.getDartExecutor());
    final var hub = new MethodChannel(e.getDartExecutor(), CHANNEL);
    hub.setMethodCallHandler(
        (call, result) -> onBackgroundCall(ctx, hub, call, result));
    // Setting engine here makes later calls only queue until "ready" arrives.
    engine = e;
    background = hub;
    // Starts the headless Dart entrypoint pushMain.
    e.getDartExecutor().executeDartEntrypoint(
        new DartExecutor.DartEntrypoint(
            loader.findAppBundlePath(), "pushMain"),
        null);
  }

  // The headless engine calls "ready" once its handlers are set; queued
  // calls are then flushed.
  private static final void backgroundCallBody(
      Context context, MethodChannel channel, MethodCall call, MethodChannel.Result result) {
    if (Objects.equals(call.method, "ready")) {
      ready = true;
      result.success(null);
      // Results of the flushed calls are ignored, the same as for calls made directly once the
      // engine is ready.
      for (final var m : waiting) channel.invokeMethod(m.getFirst(), m.getSecond(), null);
      waiting.clear();
      return;
    }
    INSTANCE.handle(context, call, result);
  }

  // Does the same as the shutdown runnable, so the engine can be torn down without waiting for the
  // timer.
  private static final void shutdownBody() {
    final var e = engine;
    if (e != null) e.destroy();
    engine = null;
    background = null;
    ready = false;
  }

  private static final void toDartBody(
      Context context, String method, Map<String, ? extends Object> arguments) {
    final var ctx = (Context) context;
    final var m = (String) method;
    final var args = (Map<String, ? extends Object>) arguments;
    // Read once into a local so that a detach in between cannot null the channel mid-call.
    final var live = app;
    if (live == null) {
      INSTANCE.inBackground(ctx, m, args);
      return;
    }
    // Only a missing handler on the app side falls back to the headless engine.
    live.invokeMethod(m, args, new MethodChannel.Result() {
      @Override
      public void error(String code, String message, Object details) {
      }

      @Override
      public void notImplemented() {
        INSTANCE.inBackground(ctx, m, args);
      }

      @Override
      public void success(Object result) {
      }
    });
  }

  private static final Unit tokenSucceededBody(MethodChannel.Result result, String token) {
    result.success(token);
    return Unit.INSTANCE;
  }

  private static final void tokenResultBody(Function1<? super String, Unit> forward, String value) {
    forward.invoke(value);
  }

  private static final void tokenFailedBody(MethodChannel.Result result, Exception e) {
    // A failed token fetch still answers success with null, so the Dart side gets null rather than
    // an error.
    result.success(null);
  }

}
