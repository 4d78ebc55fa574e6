// Stand-in for Kotlin's Charsets.UTF_8 under another name.
package unnamed;

import java.nio.charset.Charset;

public final class TextCharsets extends Charsets {
    public static final Charset CHARSET = UTF_8;
}
