// Stand-in for AndroidX's RemoteInput: a free-text reply whose result key is
// NotificationActions.KEY_TEXT.
package unnamed;

import android.os.Bundle;

import androidx.core.app.RemoteInput;

import dev.selvezo.pult.NotificationActions;

import java.util.Set;

public final class ReplyInput {
    private final CharSequence label;
    private final Bundle extras;
    private final Set<String> allowedDataTypes;

    public ReplyInput(CharSequence label, Bundle extras, Set<String> allowedDataTypes) {
        this.label = label;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    RemoteInput build() {
        RemoteInput.Builder builder = new RemoteInput.Builder(NotificationActions.KEY_TEXT)
                .setLabel(label).addExtras(extras);
        for (String type : allowedDataTypes) builder.setAllowDataType(type, true);
        return builder.build();
    }
}
