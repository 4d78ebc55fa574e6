// Stand-in for an ArrayMap of String to String (android.util.ArrayMap is final, so it is held).
package unnamed;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public final class CompactMap extends AbstractMap<String, String> {
    private final ArrayMap<String, String> map;

    public CompactMap(int capacity) { map = new ArrayMap<>(capacity); }

    @Override
    public String put(String key, String value) { return map.put(key, value); }

    @Override
    public Set<Map.Entry<String, String>> entrySet() { return map.entrySet(); }
}
