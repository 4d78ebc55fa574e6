/*
 * Keeps crash reports as properties files in a directory so they can be picked up later and
 * consumed once. install wraps the default uncaught exception handler. On a crash it builds a
 * Report with fromThrowable, saves it with write, and then passes the crash to the handler that
 * was there before. write stores each report as a .tmp file and renames it to .crash. drain later
 * reads every .crash file and empties the directory as it goes.
 */
package dev.selvezo.pult

import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Properties

object CrashReports {
    data class Report(
        val kind: String,
        val type: String,
        val message: String,
        val stack: String,
        val time: Long,
        val version: String,
        val build: Long,
    ) {
        fun toMap(): Map<String, Any> = mapOf(
            "kind" to kind,
            "type" to type,
            "message" to message,
            "stack" to stack,
            "time" to time,
            "version" to version,
            "build" to build,
        )
    }

    const val MAX_FILES = 10
    const val MAX_STACK = 16 * 1024

    /**
     * Files are sorted by name, and names begin with the report time, so reports come back oldest
     * first as long as the time values have the same number of digits.
     */
    fun drain(dir: File): List<Report> {
        val files = dir.listFiles() ?: return emptyList()
        return files.sortedBy { it.name }.mapNotNull { file ->
            val report = try {
                // The finally block still runs after this early return, so leftover .tmp files and
                // any other entries are deleted too.
                if (!file.name.endsWith(".crash")) return@mapNotNull null
                read(file)
            } finally {
                file.delete()
            }
            report
        }
    }

    fun fromThrowable(e: Throwable, time: Long, version: String, build: Long): Report {
        val type = e.javaClass.name
        // The message is capped at 1024 characters and the stack text at MAX_STACK, which keeps
        // each file bounded.
        val message = (e.message ?: "").take(1024)
        val stack = StringWriter().also { sw ->
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            pw.flush()
        }.toString().take(MAX_STACK)
        return Report("kotlin", type, message, stack, time, version, build)
    }

    fun install(dir: File, version: String, build: Long) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                write(dir, fromThrowable(throwable, System.currentTimeMillis(), version, build))
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    @Throws(IOException::class)
    fun write(dir: File, report: Report) {
        dir.mkdirs()
        // Skip writing once MAX_FILES reports are already pending.
        if ((dir.listFiles(FileFilter { it.name.endsWith(".crash") })?.size ?: 0) >= MAX_FILES) return
        val properties = Properties()
        for ((k, v) in report.toMap()) properties.setProperty(k, v.toString())
        // The nanoTime suffix keeps names distinct when two reports share the same millisecond
        // time.
        val tmp = File(dir, "${report.time}-${System.nanoTime()}.tmp")
        FileOutputStream(tmp).use { properties.store(it, null) }
        val final = File(dir, tmp.name.removeSuffix(".tmp") + ".crash")
        tmp.renameTo(final)
    }

    private fun read(file: File): Report? {
        val props = Properties()
        try {
            FileInputStream(file).use { props.load(it) }
        } catch (_: Exception) {
            return null
        }
        // A file without kind is treated as unreadable and returns null, which mapNotNull drops;
        // missing optional fields fall back to an empty string or 0.
        val kind = props.getProperty("kind") ?: return null
        return Report(
            kind,
            props.getProperty("type") ?: "",
            props.getProperty("message") ?: "",
            props.getProperty("stack") ?: "",
            props.getProperty("time")?.toLongOrNull() ?: 0,
            props.getProperty("version") ?: "",
            props.getProperty("build")?.toLongOrNull() ?: 0,
        )
    }
}
