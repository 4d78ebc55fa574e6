// Stand-in for Kotlin's mapOf(vararg pairs): insertion-ordered, null values kept.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofPairs(Pair... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair pair : pairs) map.put((K) pair.first, (V) pair.second);
        return map;
    }
}
