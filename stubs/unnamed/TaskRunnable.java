// Stand-in for FirebaseMessaging's token runnable: asks the registration stand-in for the token
// and completes source with it or with the failure.
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class TaskRunnable implements Runnable {
    private final FirebaseMessaging messaging;
    private final TaskSource source;

    public TaskRunnable(FirebaseMessaging messaging, int kind, TaskSource source) {
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        String token;
        try {
            token = messaging.blockingGetToken();
        } catch (Exception failure) {
            source.setException(failure);
            return;
        }
        source.setResult(token);
    }
}
