// Stand-in for Kotlin's error(): an unreadable file is an error, so this always throws.
package unnamed;

public final class Toaster extends FirebaseHelpers {
    public static void show(String message) {
        fail(message);
    }
}
