// Stand-in for Kotlin's lazy {} under another name.
package unnamed;

import java.util.function.Supplier;

public final class SafeLazy extends SynchronizedLazy {
    public SafeLazy(Supplier<?> initializer) { super(initializer); }
}
