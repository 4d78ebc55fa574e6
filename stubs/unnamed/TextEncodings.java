// Stand-in for Kotlin's Charsets.UTF_8 under another name.
package unnamed;

import java.nio.charset.Charset;

public final class TextEncodings extends Charsets {
    public static final Charset DEFAULT = UTF_8;
}
