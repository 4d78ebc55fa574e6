// Stand-in for AndroidX's NotificationCompat.Builder with its fields under plain names; build()
// hands every field on to the served NotificationCompat.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channel;
    private BigText style;

    /** The notification under construction; its icon and flags are set directly. */
    public final Notification notification = new Notification();
    public final Notification baseNotification = notification;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean silent;
    public String category;
    public int number;
    public int visibility;
    public Notification publicVersion;
    public final ArrayList<ActionButton> actions = new ArrayList<>();
    public boolean showWhen = true;
    public int foregroundBehavior;

    public NotificationBuilder(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    public static CharSequence limitLength(CharSequence text) {
        if (text == null || text.length() <= MAX_CHARSEQUENCE_LENGTH) return text;
        return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
    }

    public static CharSequence limit(CharSequence text) {
        return limitLength(text);
    }

    public void setFlag(int flag, boolean on) {
        if (on) notification.flags |= flag; else notification.flags &= ~flag;
    }

    public void setStyle(BigText style) {
        this.style = style;
    }

    public Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSilent(silent)
                .setCategory(category)
                .setNumber(number)
                .setVisibility(visibility)
                .setPublicVersion(publicVersion)
                .setShowWhen(showWhen)
                .setForegroundServiceBehavior(foregroundBehavior);
        if (style != null) builder.setStyle(new NotificationCompat.BigTextStyle().bigText(style.bigText));
        for (ActionButton action : actions) builder.addAction(action.action);
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
