// Stand-in for Firebase's FirebaseApp, whose server side cannot be had here: the default app of
// this process.
package com.google.firebase;

public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {}

    public static FirebaseApp getInstance() { return DEFAULT; }
}
