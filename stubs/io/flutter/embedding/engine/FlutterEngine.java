// Stand-in for Flutter's FlutterEngine: a DartExecutor, the messenger that the Dart side plays.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.platform.PlatformViewsController;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context, FlutterLoader flutterLoader, FlutterJNI flutterJNI,
            PlatformViewsController platformViewsController, String[] dartVmArgs,
            boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {}

    public DartExecutor getDartExecutor() { return dartExecutor; }

    /** Later platform-to-Dart calls are dropped, and Dart-to-platform calls throw. */
    public void destroy() {
        dartExecutor.close();
    }
}
