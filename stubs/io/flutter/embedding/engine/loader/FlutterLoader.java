// Stand-in for Flutter's FlutterLoader: initialisation must start before it completes; then the
// app bundle's path is known.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean started;
    private String appBundlePath;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException(
                    "startInitialization must be called before ensureInitializationComplete");
        }
        if (appBundlePath == null) appBundlePath = "flutter_assets";
    }

    public String findAppBundlePath() {
        if (appBundlePath == null) throw new IllegalStateException("initialisation not complete");
        return appBundlePath;
    }
}
