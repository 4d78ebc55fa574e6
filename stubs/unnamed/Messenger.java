// Stand-in for Flutter's BinaryMessenger (the platform side); ExecutorMessenger is the one implementation.
package unnamed;

public interface Messenger {
    void setPlatformHandler(String channel, MethodChannel.Handler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void invokeDart(String channel, String method, Object arguments, CallResult reply);
}
