// Stand-in for Flutter's MethodChannel under another name.
package unnamed;

public final class CallChannel extends MethodChannel {
    public CallChannel(Messenger messenger, String name) { super(messenger, name); }
}
