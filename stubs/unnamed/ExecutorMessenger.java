// Stand-in for the Flutter engine's messenger. There is no Dart VM here: method calls pass as
// objects between the platform side (this project's channels) and a "Dart side" that whoever
// drives the engine plays (a test, a check, the start example). A call with no handler on the
// other side answers notImplemented, as Flutter does.
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ExecutorMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.Handler> platform = new HashMap<>();
    private final Map<String, MethodChannel.Handler> dart = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    private boolean closed;

    @Override
    public void setPlatformHandler(String channel, MethodChannel.Handler handler) {
        if (handler == null) platform.remove(channel); else platform.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streams.put(channel, handler);
    }

    /** Platform to Dart; a destroyed engine drops the call. */
    @Override
    public void invokeDart(String channel, String method, Object arguments, CallResult reply) {
        if (closed) return;
        dispatch(dart.get(channel), method, arguments, reply);
    }

    /** Dart side: the handler that answers platform calls on channel. */
    public void setDartHandler(String channel, MethodChannel.Handler handler) {
        dart.put(channel, handler);
    }

    /** Dart side: calls a platform channel method; the reply arrives through reply. */
    public void callPlatform(String channel, String method, Object arguments, ReplyResult reply) {
        if (closed) throw new IllegalStateException("engine destroyed");
        dispatch(platform.get(channel), method, arguments, reply);
    }

    /** Dart side: listens on an event channel; each event reaches events. */
    public void listen(String channel, Object arguments, Consumer<Object> events) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) handler.onListen(arguments, new rj(events));
    }

    /** Dart side: stops listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    void close() {
        closed = true;
        platform.clear();
        dart.clear();
        streams.clear();
    }

    private static void dispatch(MethodChannel.Handler handler, String method, Object arguments,
            CallResult reply) {
        ReplyResult result = reply == null ? Ignored.INSTANCE : reply instanceof ReplyResult
                ? (ReplyResult) reply : new Forward(reply);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new ChannelCall(method, arguments), result);
    }

    private static final class Ignored implements ReplyResult {
        static final Ignored INSTANCE = new Ignored();

        @Override public void success(Object result) {}

        @Override public void error(String code, String message, Object details) {}

        @Override public void notImplemented() {}
    }

    private record Forward(CallResult to) implements ReplyResult {
        @Override public void success(Object result) { to.success(result); }

        @Override public void error(String code, String message, Object details) {
            to.error(code, message, details);
        }

        @Override public void notImplemented() { to.notImplemented(); }
    }
}
