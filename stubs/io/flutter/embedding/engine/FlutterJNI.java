// Stand-in for FlutterJNI. There is no native engine here; the engine stand-in needs none.
package io.flutter.embedding.engine;

public final class FlutterJNI {}
