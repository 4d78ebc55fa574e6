// Stand-in for AndroidX's NotificationManagerCompat.
package unnamed;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPoster {
    public final NotificationManagerCompat manager;

    public NotificationPoster(Context context) {
        manager = NotificationManagerCompat.from(context);
    }

    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }

    public void post(String tag, int id, Notification notification) {
        notify(tag, id, notification);
    }
}
