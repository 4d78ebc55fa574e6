// Stand-in for Kotlin's String.take and CharSequence.indexOf$default.
package unnamed;

public final class Strings {
    private Strings() {}

    public static String take(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }

    /** mask is Kotlin's defaults mask: bit 2 means startIndex 0, bit 4 ignoreCase false. */
    public static int indexOf(int start, int mask, String text, String needle) {
        return text.indexOf(needle, (mask & 2) != 0 ? 0 : start);
    }
}
