// Stand-in for Flutter's DartExecutor, which is also the engine's messenger. There is no Dart VM
// here: method calls pass as objects between the platform side (this project's channels) and a
// "Dart side" that whoever drives the engine plays (a test, a check, the start example). A call
// with no handler on the other side answers notImplemented, as Flutter does.
//
// The Dart side, which Flutter has no Java API for: entrypoints maps an entrypoint's name ("main",
// "pushMain") to what it does, and setDartHandler, callPlatform, listen and cancel are what Dart
// code does on the channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class DartExecutor implements BinaryMessenger {
    /** A Dart function to run and the app bundle it is in. */
    public static final class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    /** Dart side: what each entrypoint does, given the engine's executor. */
    public static final Map<String, Consumer<DartExecutor>> entrypoints = new HashMap<>();

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override public void success(Object result) {}

        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override public void notImplemented() {}
    };

    private final Map<String, MethodChannel.MethodCallHandler> platform = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    private boolean executing;
    private boolean closed;

    /** Runs the entrypoint once; a second call does nothing. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        if (executing) return;
        executing = true;
        Consumer<DartExecutor> code = entrypoints.get(dartEntrypoint.dartEntrypointFunctionName);
        if (code != null) code.accept(this);
    }

    @Override
    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) platform.remove(channel); else platform.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streams.put(channel, handler);
    }

    /** Platform to Dart; a destroyed engine drops the call. */
    @Override
    public void invokeDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        if (closed) return;
        dispatch(dart.get(channel), method, arguments, reply);
    }

    /** Dart side: the handler that answers platform calls on channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dart.put(channel, handler);
    }

    /** Dart side: calls a platform channel method; the reply arrives through reply. */
    public void callPlatform(String channel, String method, Object arguments, MethodChannel.Result reply) {
        if (closed) throw new IllegalStateException("engine destroyed");
        dispatch(platform.get(channel), method, arguments, reply);
    }

    /** Dart side: listens on an event channel; each event reaches events. */
    public void listen(String channel, Object arguments, Consumer<Object> events) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) handler.onListen(arguments, events::accept);
    }

    /** Dart side: stops listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    /** FlutterEngine.destroy(): every handler is dropped. */
    public void close() {
        closed = true;
        platform.clear();
        dart.clear();
        streams.clear();
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, String method, Object arguments,
            MethodChannel.Result reply) {
        MethodChannel.Result result = reply == null ? IGNORED : reply;
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
