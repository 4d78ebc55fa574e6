/*
 * Answers method calls from the Flutter telemetry channel and builds plain maps that the channel
 * can carry. "crashes" joins the reports that CrashReports.drain returns for crashDir with ANR and
 * native-crash records taken from ActivityManager's process exit history. "info" gives version and
 * device fields, and "processAge" gives process uptime. A timestamp high-water mark kept in
 * SharedPreferences sets which exit records count as new. The mark moves forward on each "crashes"
 * call, so an exit record is reported at most once.
 */
package dev.selvezo.pult;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Serves crash reports, process exit records and device info over the telemetry channel. */
public final class Telemetry {
    private Telemetry() {}

    public static final Telemetry INSTANCE = new Telemetry();
    public static final String CHANNEL = "dev.selvezo.pult/telemetry";
    private static final String PREFS = "pult.telemetry";
    private static final String EXIT_SEEN = "exitSeen";
    private static final int MAX_TRACE_READ = 256 * 1024;

    /**
     * The directory sits under the app's private files dir; handle passes it to CrashReports.drain
     * each time "crashes" is called.
     */
    public File crashDir(Context context) {
        return new File(context.getFilesDir(), "telemetry-crashes");
    }

    /** Answers telemetry calls; "crashes" drains stored crash files and adds exit records newer than the last call. */
    public void handle(Context context, MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "crashes":
                List<Map<String, Object>> reports = new ArrayList<>();
                // Stored crash reports come first in the list, followed by the exit records from
                // exits().
                for (CrashReports.Report report : CrashReports.INSTANCE.drain(crashDir(context))) {
                    reports.add(report.toMap());
                }
                reports.addAll(exits(context));
                result.success(reports);
                break;
            case "info":
                // versionName is "?" when the package has none; a missing package makes
                // installedVersion rethrow NameNotFoundException out of this handler.
                result.success(MapsKt.mapOf(
                        new Pair("versionName", Updater.INSTANCE.installedVersion(context)),
                        new Pair("versionCode", Updater.INSTANCE.installedCode(context)),
                        new Pair("model", Build.MODEL),
                        new Pair("manufacturer", Build.MANUFACTURER),
                        new Pair("osVersion", Build.VERSION.RELEASE)));
                break;
            case "processAge":
                // Milliseconds since the process started, on the monotonic uptime clock.
                result.success(SystemClock.uptimeMillis()
                        - android.os.Process.getStartUptimeMillis());
                break;
            default:
                result.notImplemented();
        }
    }

    /** Reports native crashes and ANRs recorded after the stored high-water mark. */
    private List<Map<String, Object>> exits(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 means no mark has been stored yet; exits() uses this value to decide that this call
        // only records.
        long seen = prefs.getLong(EXIT_SEEN, 0);
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        if (activity == null) return EmptyList.INSTANCE;
        List<ApplicationExitInfo> exits;
        try {
            // Pid 0 asks for records of every process of this package, at most 16 of them. If the
            // call throws, the method returns before the mark is touched.
            exits = activity.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16);
        } catch (Exception ignored) {
            return EmptyList.INSTANCE;
        }
        // Starting at -1 means an empty history leaves the stored mark untouched.
        long newest = -1;
        for (ApplicationExitInfo exit : exits) newest = Math.max(newest, exit.getTimestamp());
        // The max keeps the mark from moving backward. Example: seen=1000 with records at 900 and
        // 1200 stores 1200, and only the 1200 record is reported below.
        if (newest >= 0) prefs.edit().putLong(EXIT_SEEN, Math.max(newest, seen)).apply();
        // Until a high-water mark exists, it is only recorded and nothing is reported.
        if (seen == 0) return EmptyList.INSTANCE;

        String version = Updater.INSTANCE.installedVersion(context);
        long code = Updater.INSTANCE.installedCode(context);
        List<Map<String, Object>> out = new ArrayList<>();
        for (ApplicationExitInfo exit : exits) {
            if (exit.getTimestamp() <= seen) continue;
            // Only ANR and native-crash exits become reports; any other reason maps to null and is
            // dropped. Descriptions are cut to 1024 characters, and only ANRs carry a stack, taken
            // from the trace.
            Map<String, Object> report = switch (exit.getReason()) {
                case ApplicationExitInfo.REASON_ANR -> new CrashReports.Report("anr", "ApplicationNotResponding",
                        StringsKt.take(exit.getDescription() == null ? "" : exit.getDescription(), 1024), mainThread(exit),
                        exit.getTimestamp(), version, code).toMap();
                case ApplicationExitInfo.REASON_CRASH_NATIVE -> new CrashReports.Report("native",
                        "NativeCrash", StringsKt.take(exit.getDescription() == null ? "" : exit.getDescription(), 1024),
                        "", exit.getTimestamp(), version, code).toMap();
                default -> null;
            };
            if (report != null) out.add(report);
        }
        return out;
    }

    /**
     * Reads the whole trace and returns the block that starts at the quoted "main" thread header
     * and ends before the first blank line, or the rest of the text if no blank line follows. The
     * block is cut to CrashReports.MAX_STACK. A missing trace, a missing header or any read error
     * all give "".
     */
    private String mainThread(ApplicationExitInfo exit) {
        try (InputStream in = exit.getTraceInputStream()) {
            if (in == null) return "";
            String trace = new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8);
            int start = trace.indexOf("\"main\"");
            if (start < 0) return "";
            int end = trace.indexOf("\n\n", start);
            String main = trace.substring(start, end < 0 ? trace.length() : end);
            return StringsKt.take(main, CrashReports.MAX_STACK);
        } catch (Exception ignored) {
            return "";
        }
    }
}
