// Stand-in for Kotlin's lazy {}: computed once, on first read, thread-safe.
package unnamed;

import java.util.function.Supplier;

public class SynchronizedLazy implements LazyValue {
    private Supplier<?> initializer;
    private Object value;

    public SynchronizedLazy(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }

    public Object value() {
        return getValue();
    }
}
