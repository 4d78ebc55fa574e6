// Stand-in for Kotlin's byte-array helpers (plus, copyOfRange, joinToString), reached under a placeholder name.
package unnamed;

import java.util.Arrays;
import java.util.function.Function;

public final class Bytes {
    private Bytes() {}

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] copyRange(byte[] bytes, int from, int to) {
        if (to > bytes.length) throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + bytes.length + ").");
        return Arrays.copyOfRange(bytes, from, to);
    }

    /** defaults is Kotlin's defaults mask; the callers' 30 means no prefix, postfix or limit. */
    public static String joinToString(byte[] bytes, CharSequence separator,
            Function<Byte, CharSequence> transform, int defaults) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) out.append(separator);
            out.append(transform.apply(bytes[i]));
        }
        return out.toString();
    }
}
