// Stand-in for Play services' TaskExecutors.
package unnamed;

public final class MainThreadExecutors {
    private MainThreadExecutors() {}

    public static final MainThreadExecutor MAIN = new MainThreadExecutor();
}
