package dev.selvezo.pult;

import android.app.Application;

/**
 * Application lifecycle bindings.
 */
@SuppressWarnings("PMD.ShortClassName")
public final class PultApp extends Application {
  @Override
  public void onCreate() {
    // Application.onCreate runs before any component starts, so later crashes are captured.
    super.onCreate();
    // Installs crash reporting with the crash directory and the installed
    // version name and code.
    CrashReports.INSTANCE.install(
        Telemetry.INSTANCE.crashDir(this),
        Updater.INSTANCE.installedVersion(this),
        Updater.INSTANCE.installedCode(this));
  }
}
