// Stand-in for Flutter's MethodCall under another name; the messenger hands these out.
package unnamed;

public final class ChannelCall extends MethodCall {
    public ChannelCall(String method, Object arguments) { super(method, arguments); }
}
