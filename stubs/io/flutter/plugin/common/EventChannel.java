// Stand-in for Flutter's EventChannel: hands a sink to its stream handler when Dart listens.
package io.flutter.plugin.common;

public final class EventChannel {
    /** Starts and stops the stream when the Dart side listens and cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Sends events to the Dart side that listens. */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
