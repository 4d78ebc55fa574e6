// Stand-in for Kotlin's listOf(vararg elements).
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    private Lists() {}

    public static <T> List<T> ofArray(T[] elements) {
        return Arrays.asList(elements);
    }
}
