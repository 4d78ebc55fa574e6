package dev.selvezo.pult;

import android.os.BaseBundle;
import android.util.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

/**
 * FCM entry point, forwarding new tokens and message data to PushHub.
 */
public final class PushService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    // Sent through toDart, so the token reaches Dart through the headless engine when no app
    // channel is attached.
    PushHub.INSTANCE.toDart(
        this, "token", Collections.<String, Object>singletonMap("token", token));
  }

  @Override
  public void onMessageReceived(final RemoteMessage message) {
    // Builds the data map once from the message bundle, keeping string
    // values and skipping reserved keys.
    if (message.data == null) {
      final BaseBundle bundle = message.bundle;
      final ArrayMap<String, String> data = new ArrayMap<>(0);
      for (String key : bundle.keySet()) {
        final Object value = bundle.get(key);
        if (value instanceof String) {
          final String text = (String) value;
          if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
              && !key.equals("message_type") && !key.equals("collapse_key")) {
            data.put(key, text);
          }
        }
      }
      // Caching the map on the message means a later read skips the rebuild.
      message.data = data;
    }
    PushHub.INSTANCE.toDart(this, "pushed", message.data);
  }
}
