// Stand-in for AndroidX's ContextCompat.checkSelfPermission.
package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class ContextPermissions {
    private ContextPermissions() {}

    public static int checkSelf(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
