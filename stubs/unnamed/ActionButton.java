// Stand-in for AndroidX's NotificationCompat.Action.
package unnamed;

import androidx.core.app.NotificationCompat;

public final class ActionButton {
    final NotificationCompat.Action action;

    ActionButton(NotificationCompat.Action action) { this.action = action; }
}
