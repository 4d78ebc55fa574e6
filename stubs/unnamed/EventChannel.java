// Stand-in for Flutter's EventChannel: hands an rj sink to its stream handler when Dart listens.
package unnamed;

public final class EventChannel {
    /** Starts and stops the stream when the Dart side listens and cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, qj events);

        void onCancel(Object arguments);
    }

    private final Messenger messenger;
    private final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
