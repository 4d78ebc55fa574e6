// Stand-in for Kotlin's InputStream.copyTo under another name.
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams extends Util {
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out);
    }
}
