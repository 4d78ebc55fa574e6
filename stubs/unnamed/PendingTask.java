// Stand-in for Play services' Task: listeners run on their executor once the task completes, at
// once if it already has.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class PendingTask {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private Object result;
    private Exception failure;

    public PendingTask addSuccessListener(Executor executor, TaskListener listener) {
        return when(() -> { if (failure == null) executor.execute(() -> listener.onSuccess(result)); });
    }

    public PendingTask addFailureListener(Executor executor, TaskListener listener) {
        return when(() -> { if (failure != null) executor.execute(() -> listener.onFailure(failure)); });
    }

    synchronized void complete(Object value, Exception error) {
        if (done) throw new IllegalStateException("Task is already complete");
        result = value;
        failure = error;
        done = true;
        waiting.forEach(Runnable::run);
        waiting.clear();
    }

    private synchronized PendingTask when(Runnable dispatch) {
        if (done) dispatch.run(); else waiting.add(dispatch);
        return this;
    }
}
