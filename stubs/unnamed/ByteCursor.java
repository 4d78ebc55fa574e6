// Stand-in for Kotlin's Ref.IntRef: a mutable int captured by the DER reader.
package unnamed;

public final class ByteCursor {
    public int offset;
}
