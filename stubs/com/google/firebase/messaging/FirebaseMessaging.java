// Stand-in for FirebaseMessaging and its registration server, which cannot be reached here: the
// token is registered once per process, random, and kept until the process ends.
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.AppInstance;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    /** The background executor that token work runs on. */
    public final Executor f = Executors.newSingleThreadExecutor();

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance(AppInstance app) {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Registers this app instance on first use and answers its token. */
    public String blockingGetToken() {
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
