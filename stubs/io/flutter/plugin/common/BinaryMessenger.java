// Stand-in for Flutter's BinaryMessenger. Flutter's carries encoded messages to a Dart VM; there is
// none here, so this one carries method calls as objects, and its methods are the stand-in's own
// plumbing for MethodChannel and EventChannel. DartExecutor is the one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The platform side's handler for calls from Dart on channel; null removes it. */
    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The platform side's stream for Dart listening on channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Platform to Dart: the reply arrives through reply, which may be null. */
    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result reply);
}
