// Stand-in for Kotlin's string template concatenation.
package unnamed;

public final class Texts {
    private Texts() {}

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
