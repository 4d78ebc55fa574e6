// Stand-in for Kotlin's require/error helpers: each always throws.
package unnamed;

public class FirebaseHelpers {
    public static void rejectArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentMessage(String message) {
        rejectArgument(message);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
