// Stand-in for Kotlin's (A) -> R function type.
package unnamed;

@FunctionalInterface
public interface OneArgFunction {
    Object apply(Object value);
}
