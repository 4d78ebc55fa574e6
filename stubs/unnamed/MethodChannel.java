// Stand-in for Flutter's MethodChannel: a named channel on the engine's messenger.
package unnamed;

import java.util.Map;

public class MethodChannel {
    /** Answers the calls that reach a channel. */
    @FunctionalInterface
    public interface Handler {
        void onMethodCall(ChannelCall call, ReplyResult result);
    }

    private final Messenger messenger;
    private final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(Handler handler) {
        messenger.setPlatformHandler(name, handler);
    }

    public void setCallHandler(Handler handler) {
        setMethodCallHandler(handler);
    }

    public void invokeMethod(String method, Map<String, ? extends Object> arguments, CallResult result) {
        messenger.invokeDart(name, method, arguments, result);
    }
}
