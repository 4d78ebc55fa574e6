// Stand-in for Flutter's MethodChannel.Result under another name.
package unnamed;

public interface CallResult extends MethodResult {}
