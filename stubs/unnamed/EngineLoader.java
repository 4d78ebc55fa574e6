// Stand-in for FlutterLoader: initialisation must start before it finishes; then appInfo is set.
package unnamed;

import android.content.Context;

public final class EngineLoader {
    /** Stand-in for FlutterApplicationInfo. */
    public static final class AppInfo {
        public final String bundlePath;

        AppInfo(String bundlePath) { this.bundlePath = bundlePath; }
    }

    public AppInfo appInfo;
    private boolean started;

    public void startInit(Context context) {
        started = true;
    }

    public void finishInit(Context context, String[] arguments) {
        if (!started) throw new IllegalStateException("startInit must be called before finishInit");
        if (appInfo == null) appInfo = new AppInfo("flutter_assets");
    }
}
