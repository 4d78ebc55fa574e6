// Stand-in for Kotlin's checkRadix and InputStream.copyTo.
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        }
        return radix;
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
