// Stand-in for FlutterJNI. There is no native engine here; the engine stand-in needs none.
package unnamed;

public final class NativeBridge {}
