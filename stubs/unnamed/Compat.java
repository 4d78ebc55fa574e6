// Stand-in for Kotlin's InputStream.readBytes and the typed Intent.getParcelableExtra call.
package unnamed;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

public final class Compat {
    private Compat() {}

    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static Intent parcelableIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
