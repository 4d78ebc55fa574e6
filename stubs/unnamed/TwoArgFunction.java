// Stand-in for Kotlin's (A, B) -> R function type.
package unnamed;

@FunctionalInterface
public interface TwoArgFunction {
    Object invoke(Object a, Object b);
}
