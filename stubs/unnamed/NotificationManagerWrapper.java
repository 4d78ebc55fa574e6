// Stand-in for AndroidX's NotificationManagerCompat under another name.
package unnamed;

import android.content.Context;

public final class NotificationManagerWrapper extends NotificationPoster {
    public NotificationManagerWrapper(Context context) { super(context); }
}
