// Stand-in for Flutter's MethodChannel.Result under another name; the messenger hands these out.
package unnamed;

public interface ReplyResult extends CallResult {}
