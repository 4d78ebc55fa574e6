// Stand-in for Flutter's FlutterEngine: a messenger and an executor for the Dart side.
package unnamed;

import android.content.Context;

public final class HeadlessEngine {
    public final DartExecutor executor = new DartExecutor();

    public HeadlessEngine(Context context, String[] dartArguments, NativeBridge bridge,
            boolean registerPlugins, boolean waitForRestorationData) {}

    public void destroy() {
        executor.messenger.close();
    }
}
