// Stand-in for AndroidX's ServiceCompat.startForeground.
package unnamed;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

public final class ForegroundServices {
    private ForegroundServices() {}

    public static void start(Service service, int id, Notification notification, int type) {
        ServiceCompat.startForeground(service, id, notification, type);
    }
}
