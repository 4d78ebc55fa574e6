// Stand-in for the engine's EventSink implementation: a(event) sends one event to the Dart side.
package unnamed;

import java.util.function.Consumer;

public final class rj implements qj {
    private final Consumer<Object> dart;

    rj(Consumer<Object> dart) { this.dart = dart; }

    @Override
    public void a(Object event) { dart.accept(event); }
}
