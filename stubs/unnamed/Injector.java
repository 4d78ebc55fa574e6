// Stand-in for FlutterInjector.
package unnamed;

public final class Injector {
    private static final Injector INSTANCE = new Injector();

    public final EngineLoader loader = new EngineLoader();

    public static Injector instance() { return INSTANCE; }
}
