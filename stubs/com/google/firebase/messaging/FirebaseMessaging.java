// Stand-in for FirebaseMessaging and its registration server, which cannot be reached here: the
// token is registered once per process, random, and kept until the process ends.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    /** The background executor that token work runs on. */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** The token, fetched off the main thread; the task fails with what the fetch threw. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(blockingGetToken());
            } catch (Exception failure) {
                source.setException(failure);
            }
        });
        return source.getTask();
    }

    /** Registers this app instance on first use and answers its token. */
    private String blockingGetToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                byte[] id = new byte[32];
                new SecureRandom().nextBytes(id);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
            }
            return token;
        }
    }
}
