// Stand-in for AndroidX's NotificationCompat.Action.Builder with its fields under plain names.
package unnamed;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public final class ActionButtonBuilder {
    private final CharSequence label;
    private final PendingIntent intent;

    public boolean requiresUnlock;
    public ArrayList<ReplyInput> remoteInputs;
    public boolean allowGeneratedReplies = true;

    public ActionButtonBuilder(CharSequence label, PendingIntent intent) {
        this.label = label;
        this.intent = intent;
    }

    public ActionButton build() {
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(0, label, intent)
                .setAuthenticationRequired(requiresUnlock)
                .setAllowGeneratedReplies(allowGeneratedReplies);
        if (remoteInputs != null) for (ReplyInput input : remoteInputs) builder.addRemoteInput(input.build());
        return new ActionButton(builder.build());
    }
}
