// Stand-in for Kotlin's (String, String?) -> Unit function type.
package unnamed;

@FunctionalInterface
public interface InstallListener {
    void invoke(String state, String message);
}
