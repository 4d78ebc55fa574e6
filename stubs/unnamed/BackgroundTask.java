// Stand-in for Kotlin's () -> Any? function type.
package unnamed;

@FunctionalInterface
public interface BackgroundTask {
    Object invoke();
}
