/*
 * Installs an APK by copying it into a PackageInstaller session and committing that session with a
 * broadcast PendingIntent aimed at InstallStatus. InstallStatus reacts to the status the installer
 * sends back. When the user must confirm, it keeps the system's confirmation intent and either
 * launches it at once, if the app was marked as in the foreground, or posts a notification that
 * opens it. Success and failure clear that intent. Every state change goes through publish, which
 * records the message and calls the registered listener. The listener, the last message, the
 * pending intent and the foreground flag are static volatile fields, so the receiver and the
 * callers share them.
 */
package dev.selvezo.pult;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Installs a downloaded APK through PackageInstaller and publishes the install state to a listener. */
public final class Updater {
    private Updater() {}

    private static final String CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 9;
    public static final Updater INSTANCE = new Updater();

    /**
     * Called as (state, message), with state one of "installing", "pending", "success" or
     * "failure".
     */
    private static volatile Function2<String, String, Unit> listener;
    /**
     * Holds the last published message, not the state name; after a success it is null.
     */
    private static volatile String installState;
    /**
     * Set only by a PENDING_USER_ACTION status and cleared by any later success or failure status.
     */
    private static volatile Intent confirmation;
    /**
     * Decides whether InstallStatus opens the confirmation at once or posts a notification.
     */
    private static volatile boolean inForeground;

    public Function2<String, String, Unit> getListener() {
        return listener;
    }

    public void setListener(Function2<String, String, Unit> listener) {
        this.listener = listener;
    }

    public String getInstallState() {
        return installState;
    }

    public Intent getConfirmation() {
        return confirmation;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public boolean getInForeground() {
        return inForeground;
    }

    private void publish(String state, String message) {
        installState = message;
        // Reading the listener once into a local means a concurrent setListener(null) cannot clear
        // it between the null check and the invoke.
        Function2<String, String, Unit> current = listener;
        if (current != null) current.invoke(state, message);
    }

    /** Starts the Android install/confirm launcher. It does nothing when no confirmation is pending. */
    public boolean confirm(Context context) {
        Intent intent = confirmation;
        if (intent == null) return false;
        // A copy gets NEW_TASK so a non-Activity context can start it. The stored intent stays
        // set, so confirm can be called again until a status arrives.
        context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** Streams a downloaded APK into a PackageInstaller session and commits it. */
    public void install(Context context, File apk) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // This only requests that no prompt appear; if the system still asks, the status
            // arrives as PENDING_USER_ACTION.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The declared size is the file length, so the session expects exactly the bytes
                // copied from the file.
                try (OutputStream output = session.openWrite("pult.apk", 0, apk.length())) {
                    try (InputStream input = new FileInputStream(apk)) {
                        input.transferTo(output);
                    }
                }
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast. Using
                // sessionId as the request code gives each session its own PendingIntent.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                Intent statusIntent = new Intent(context, InstallStatus.class);
                PendingIntent statusSink = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags);
                session.commit(statusSink.getIntentSender());
            } catch (IOException e) {
                // A failed copy leaves no staged session behind.
                installer.abandonSession(sessionId);
                // Rethrown after the abandon so the outer catch handles it, and "installing" is
                // never published for a failed copy.
                throw e;
            }
            // Reached only after commit returns; the final outcome arrives later in InstallStatus.
            publish("installing", "Устанавливаем обновление…");
        } catch (IOException e) {
            // sneakyThrow itself throws the original IOException; the throw here only satisfies
            // the compiler and is never reached.
            throw sneakyThrow(e);
        }
    }

    public String installedVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "?" : version;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    public long installedCode(Context context) {
        try {
            // getLongVersionCode also carries versionCodeMajor in its upper 32 bits, so it can
            // exceed the int versionCode.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so no throws clause is needed; the cast
        // is erased and the original checked exception propagates unchanged.
        throw (T) thrown;
    }

    /** Receives PackageInstaller's status for a committed session. */
    public static final class InstallStatus extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status falls through to the failure branch.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm;
                if (Build.VERSION.SDK_INT >= 33) {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                // Without the system's intent nothing is stored or published, and the previous
                // state stays.
                if (confirm == null) return;
                confirmation = confirm;
                INSTANCE.publish("pending", "Android ждёт подтверждения установки");
                // In the foreground the confirmation opens at once; otherwise a notification offers it.
                if (INSTANCE.getInForeground()) {
                    try {
                        // If the launch throws, the error is dropped; the stored confirmation
                        // still lets a later confirm() call retry.
                        INSTANCE.confirm(context);
                    } catch (Throwable e) {
                    }
                } else {
                    notifyReady(context, confirm);
                }
                return;
            }
            if (status == PackageInstaller.STATUS_SUCCESS) {
                // Success publishes a null message and cancels the notification that notifyReady
                // posts under the same null tag and id.
                confirmation = null;
                INSTANCE.publish("success", null);
                NotificationManagerCompat.from(context).cancel(null, NOTIFICATION_ID);
                return;
            }
            // Any other status, such as an abort or a conflict, is reported as a failure, using
            // the installer's message or a fixed fallback.
            confirmation = null;
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (message == null) message = "без объяснения";
            INSTANCE.publish("failure", "Не установилось: " + message);
        }

        private void notifyReady(Context context, Intent confirm) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not add a second one, so doing it on
            // every notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The intent here is never filled in by anyone, so it can be immutable; the fixed
            // request code 7 with UPDATE_CURRENT makes a newer confirmation replace an older one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 7,
                    new Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle("Обновление Пульта готово");
            builder.setContentText("Нажмите, чтобы установить");
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            try {
                // If posting fails, no notice appears, but the confirmation stays stored for
                // confirm().
                NotificationManagerCompat.from(context).notify(null, NOTIFICATION_ID, notification);
            } catch (Throwable e) {
            }
        }
    }
}
