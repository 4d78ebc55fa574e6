// Stand-in for kotlin.Pair under another name.
package unnamed;

public final class KeyValue extends Pair {
    public KeyValue(Object first, Object second) { super(first, second); }
}
