// Stand-in for Flutter's DartExecutor.DartEntrypoint.
package unnamed;

public final class Entrypoint {
    public final String bundlePath;
    public final String name;

    public Entrypoint(String bundlePath, String name) {
        this.bundlePath = bundlePath;
        this.name = name;
    }
}
