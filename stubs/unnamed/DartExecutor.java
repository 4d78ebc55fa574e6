// Stand-in for Flutter's DartExecutor. With no Dart VM, what an entrypoint does is supplied by
// whoever drives the engine: entrypoints maps a name ("main", "pushMain") to the Dart side's code.
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class DartExecutor {
    public static final Map<String, Consumer<ExecutorMessenger>> entrypoints = new HashMap<>();

    public final ExecutorMessenger messenger = new ExecutorMessenger();
    private boolean executing;

    public void executeEntrypoint(Entrypoint entrypoint, List<String> arguments) {
        if (executing) return;
        executing = true;
        Consumer<ExecutorMessenger> dart = entrypoints.get(entrypoint.name);
        if (dart != null) dart.accept(messenger);
    }
}
