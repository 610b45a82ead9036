/*
 * Keeps an in-memory journal of text lines, capped at 500, and mirrors it to SharedPreferences
 * after every change. It also records uncaught exceptions. initialize supplies the context; until
 * then, logging still works in memory but nothing is saved, read or deleted. The first initialize
 * installs the crash handler, restores saved lines and imports a crash file left by an earlier
 * process unless its hash matches the stored one. Entries are regrouped by timestamp and re-sorted
 * after each change, so both the deque and the saved string stay in time order.
 */
package ro.priretro.pravila.ui

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object AppLogger {
    private const val PreferencesName = "app_logs"
    private const val EntriesKey = "entries"
    private const val CrashHashKey = "last_crash_hash"
    private const val CrashFileName = "last_crash_stacktrace.txt"
    /**
     * Joins entries into the single preference string, so a message containing this character
     * comes back as separate entries on reload.
     */
    private const val Separator = "\u001E"
    private const val MaxEntries = 500
    /**
     * Output length of the yyyy-MM-dd HH:mm:ss.SSS pattern: 10 date characters, 1 space and 12
     * time characters.
     */
    private const val TimestampLength = 23

    /**
     * Used only from inside the object's synchronized methods, which matters because
     * SimpleDateFormat is not thread-safe.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val crashHandlerInstalled = AtomicBoolean(false)
    private val loadedFromStorage = AtomicBoolean(false)
    private val entries = ArrayDeque<String>()
    private val TimestampPrefixRegex = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3}""")

    private var appContext: Context? = null
    private var previousUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Can be called repeatedly: the context is replaced each time, while installing the handler
     * and loading from storage happen only on the first call.
     */
    @Synchronized
    fun initialize(context: Context) {
        appContext = context.applicationContext
        installCrashHandler()
        // Loading must come before the start message, because loadPersistedEntries clears the
        // deque and would drop it.
        if (loadedFromStorage.compareAndSet(false, true)) {
            loadPersistedEntries()
            loadLastCrashFileOnce()
            log("Jurnalul aplicației este activ.")
        }
    }

    @Synchronized
    fun log(message: String) {
        // Adds the entry, re-sorts so an older timestamp moves into place, then commits the whole
        // list synchronously.
        addEntry(formatEntry(message))
        normalizeTimeline()
        persistEntriesSync()
    }

    @Synchronized
    fun logError(prefix: String, error: Throwable) {
        val stack = error.stackTraceToString()
        log("$prefix: ${error.javaClass.name}: ${error.message.orEmpty()}")
        // Each of up to 80 stack lines becomes its own timestamped entry, so one call can push up
        // to 81 older entries out of the 500-line cap.
        stack.lineSequence().take(80).forEach { line ->
            log("    $line")
        }
    }

    @Synchronized
    fun logCrashSync(thread: Thread, error: Throwable) {
        // Only the two CRASH lines carry timestamps; the device, thread and stack lines have none
        // and sort together with the second CRASH line.
        val crashText = buildString {
            appendLine(formatEntry("CRASH: excepție necapturată în thread-ul ${thread.name}."))
            appendLine(formatEntry("CRASH: ${error.javaClass.name}: ${error.message.orEmpty()}"))
            appendLine("Android: ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Thread: ${thread.name} (${thread.id})")
            appendLine()
            append(error.stackTraceToString())
        }

        // Written before the journal update, so the report is on disk even if the process stops
        // before the commits below.
        writeCrashFile(crashText)
        // Only the first 160 non-blank lines enter the journal, while the file keeps the full
        // text.
        importCrashText(crashText, addImportedNotice = false)
        normalizeTimeline()
        persistEntriesSync()
        // The crash is in the journal now, so the file is not imported again at the next start.
        appContext
            ?.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(CrashHashKey, crashText.hashCode().toString())
            ?.commit()
    }

    /**
     * Also removes the crash file and the stored hash, so nothing is re-imported at the next
     * start; the closing log call leaves one entry.
     */
    @Synchronized
    fun clear() {
        entries.clear()
        persistEntriesSync()
        crashFile()?.delete()
        appContext
            ?.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(CrashHashKey)
            ?.commit()
        log("Jurnalul aplicației a fost golit.")
    }

    @Synchronized
    fun snapshot(): List<String> = chronologicalEntries()

    @Synchronized
    fun asText(): String = chronologicalEntries().joinToString("\n")

    private fun installCrashHandler() {
        // Prevents a second call from saving this handler as the previous one, which would make it
        // call itself.
        if (!crashHandlerInstalled.compareAndSet(false, true)) return

        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Logging failures are swallowed so the previous handler still runs; with no previous
        // handler the process exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                logCrashSync(thread, error)
            }
            previousUncaughtExceptionHandler?.uncaughtException(thread, error)
                ?: exitProcess(2)
        }
    }

    private fun loadPersistedEntries() {
        val context = appContext ?: return
        val serialized = context
            .getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getString(EntriesKey, null)
            .orEmpty()

        // Blank pieces are dropped and only the last 500 of the stored list are kept, then
        // regrouped by timestamp.
        entries.clear()
        serialized
            .takeIf(String::isNotBlank)
            ?.split(Separator)
            ?.filter(String::isNotBlank)
            ?.takeLast(MaxEntries)
            ?.forEach(entries::addLast)

        normalizeTimeline()
    }

    /**
     * Deletes the file whether or not it is imported, but a read error leaves it in place for the
     * next start.
     */
    private fun loadLastCrashFileOnce() {
        val context = appContext ?: return
        val file = crashFile() ?: return
        if (!file.isFile) return

        runCatching {
            val text = file.readText()
            if (text.isBlank()) {
                file.delete()
                return
            }

            val crashHash = text.hashCode().toString()
            val preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            // Equal hashes mean logCrashSync already put this crash into the journal before the
            // process ended.
            if (preferences.getString(CrashHashKey, null) != crashHash) {
                addEntry(formatEntry("Ultimul crash salvat a fost încărcat din fișierul persistent."))
                importCrashText(text, addImportedNotice = false)
                normalizeTimeline()
                preferences.edit().putString(CrashHashKey, crashHash).commit()
                persistEntriesSync()
            }
            file.delete()
        }
    }

    private fun importCrashText(text: String, addImportedNotice: Boolean) {
        if (addImportedNotice) {
            addEntry(formatEntry("Crash importat din fișierul persistent."))
        }

        // Blank lines are dropped before the 160-line limit, and each line goes through addEntry,
        // which may push older entries out.
        text.lineSequence()
            .filter(String::isNotBlank)
            .take(160)
            .forEach(::addEntry)
    }

    /**
     * Trims from the front; after normalizeTimeline, the front holds the chronologically oldest
     * lines.
     */
    private fun addEntry(entry: String) {
        entries.addLast(entry)
        while (entries.size > MaxEntries) {
            entries.removeFirst()
        }
    }

    /**
     * Rewrites the deque in sorted order, so later trimming by addEntry removes the earliest
     * lines.
     */
    private fun normalizeTimeline() {
        val ordered = chronologicalEntries()
        entries.clear()
        ordered.takeLast(MaxEntries).forEach(entries::addLast)
    }

    /**
     * Groups each timestamped entry with the untimed lines after it, sorts groups by time and then
     * position, and flattens them. Untimed lines before any timestamp become single groups at
     * Long.MIN_VALUE and sort first. Example: [12:00:05 A, trace, 12:00:01 B] becomes [12:00:01 B,
     * 12:00:05 A, trace].
     */
    private fun chronologicalEntries(): List<String> {
        // Lines without a timestamp stay attached to the preceding timestamped entry.
        var currentGroup: LogGroup? = null
        val groups = mutableListOf<LogGroup>()
        for ((index, entry) in entries.withIndex()) {
            val timestamp = parseTimestampMillis(entry)
            if (timestamp != null) {
                val group = LogGroup(
                    timestamp = timestamp,
                    originalIndex = index,
                    lines = mutableListOf(entry),
                )
                currentGroup = group
                groups.add(group)
            } else {
                val group = currentGroup
                if (group != null) {
                    group.lines.add(entry)
                } else {
                    groups.add(
                        LogGroup(
                            timestamp = Long.MIN_VALUE,
                            originalIndex = index,
                            lines = mutableListOf(entry),
                        )
                    )
                }
            }
        }

        return groups
            .sortedWith(compareBy(LogGroup::timestamp).thenBy(LogGroup::originalIndex))
            .flatMap(LogGroup::lines)
            .takeLast(MaxEntries)
    }

    private fun parseTimestampMillis(entry: String): Long? {
        // The regex demands the exact digit layout before parsing, so indented stack lines and
        // device lines count as untimed.
        if (entry.length < TimestampLength) return null

        val timestamp = entry.take(TimestampLength)
        if (!timestamp.matches(TimestampPrefixRegex)) return null

        return runCatching { formatter.parse(timestamp)?.time }.getOrNull()
    }

    private fun formatEntry(message: String): String {
        // Two spaces separate timestamp and message; parsing reads only the first 23 characters.
        return "${formatter.format(Date())}  $message"
    }

    private fun persistEntriesSync() {
        val context = appContext ?: return
        // Saves the chronological list rather than the raw deque, and any failure is ignored so
        // logging does not throw here.
        runCatching {
            context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
                .edit()
                .putString(EntriesKey, chronologicalEntries().joinToString(Separator))
                .commit()
        }
    }

    private fun writeCrashFile(text: String) {
        val file = crashFile() ?: return
        runCatching {
            file.writeText(text)
        }
    }

    private fun crashFile(): File? {
        // Returns null before initialize, which turns file writes, reads and deletes into no-ops.
        val context = appContext ?: return null
        return File(context.filesDir, CrashFileName)
    }

    private data class LogGroup(
        val timestamp: Long,
        val originalIndex: Int,
        val lines: MutableList<String>,
    )
}
