// Stand-in for Kotlin's mapOf(vararg pairs) under another name.
package unnamed;

import java.util.Map;

public final class PairMaps extends Maps {
    public static <K, V> Map<K, V> of(Pair... pairs) {
        return ofPairs(pairs);
    }
}
