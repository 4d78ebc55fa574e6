// Stand-in for FirebaseApp: the default app of this process.
package unnamed;

public final class AppInstance {
    private static final AppInstance DEFAULT = new AppInstance();

    private AppInstance() {}

    public static AppInstance getDefault() { return DEFAULT; }
}
