// Stand-in for Firebase's RemoteMessage: the delivered extras; data is filled by the receiver.
package unnamed;

import android.os.Bundle;

import java.util.Map;

public final class PushMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
