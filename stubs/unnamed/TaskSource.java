// Stand-in for Play services' TaskCompletionSource.
package unnamed;

public final class TaskSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) { task.complete(result, null); }

    public void setException(Exception failure) { task.complete(null, failure); }
}
