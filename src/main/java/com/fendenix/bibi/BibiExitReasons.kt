/*
 * Produces one-shot diagnostic lines about how earlier runs of the app ended. collect() first
 * reads the Go crash file at the path handed to AwgNative by installCrashOutput, empties it, and
 * trims it with panicHead(). On API 30+ it then reads recent exit records from ActivityManager,
 * keeps those newer than a timestamp saved in SharedPreferences, and formats each with describe()
 * and reasonName(). Errors in either step are swallowed, so the result may be empty but the method
 * does not throw.
 */
package com.fendenix.bibi

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File

// Диагностика завершений процесса: история причин выхода
// (ActivityManager.getHistoricalProcessExitReasons, Android 11+) и
// паника движка Go, записанная в файл через AwgNative.setCrashOutput.
object BibiExitReasons {

    private const val PREFS = "bibi.exit"
    private const val KEY_SEEN = "seenTimestamp"
    private const val CRASH_FILE = "go-crash.txt"
    /**
     * Passed as the maxNum limit to the system query, so it caps records fetched, not records
     * reported.
     */
    private const val MAX_EXITS = 5
    private const val MAX_DESCRIPTION = 120
    private const val PANIC_LINES = 12

    // Возвращает строки диагностики. Каждое завершение отдаём ровно
    // один раз (сохраняем максимум увиденного timestamp'а).
    fun collect(context: Context): List<String> {
        val out = mutableListOf<String>()

        // 1. Паника движка Go: читаем голову и очищаем файл (одноразовый снимок).
        try {
            val file = File(context.filesDir, CRASH_FILE)
            if (file.exists()) {
                val text = file.readText()
                // The file is truncated instead of deleted and stays at the path AwgNative writes
                // to; an already empty file is left alone. On a later call, panicHead("") finds no
                // marker and returns null.
                if (text.isNotEmpty()) file.writeText("")
                panicHead(text)?.let { out.add("паника движка Go: $it") }
            }
        } catch (e: Throwable) {
            // ошибки диагностики игнорируем
        }

        // 2. История причин завершения процессов пакета. Только API 30+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
            val am = context.getSystemService(ActivityManager::class.java)
            if (am != null) {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The default of 0 means that on first use every record returned is reported.
                val seen = prefs.getLong(KEY_SEEN, 0L)
                // A pid of 0 asks for every process of the package. The limit applies before
                // filtering, so if more than five exits happened since the last call, the older
                // ones are never reported.
                val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_EXITS)
                // Sorted oldest first so lines read in chronological order.
                val fresh = exits.filter { it.timestamp > seen }.sortedBy { it.timestamp }
                fresh.forEach {
                    out.add(describe(it.timestamp, it.reason, it.getStatus(), it.importance,
                        it.processName, it.pss, it.rss, it.description)
                    )
                }
                // Запоминаем максимальный timestamp: следующий collect()
                // покажет только более новые записи.
                fresh.maxOfOrNull { it.timestamp }?.let {
                    prefs.edit().putLong(KEY_SEEN, it).apply()
                }
            }
        } catch (e: Throwable) {
            // ошибки диагностики игнорируем
        }

        return out
    }

    // Короткое однострочное описание ApplicationExitInfo.
    fun describe(
        timestamp: Long, reason: Int, status: Int, importance: Int,
        processName: String?, pssKb: Long, rssKb: Long, description: String?,
    ): String {
        // Runs of whitespace collapse to one space before truncating to 120 characters, so
        // "Tombstone\n   written" becomes "Tombstone written".
        val desc = description?.replace(Regex("\\s+"), " ")?.trim()
            ?.take(MAX_DESCRIPTION)
        // "com.fendenix.bibi:push" yields " :push". A name with no colon, or one ending in a
        // colon, yields "".
        val sub = processName?.substringAfter(':', "")?.takeIf { it.isNotEmpty() }?.let { " :$it" } ?: ""
        val sb = StringBuilder("прошлый процесс$sub завершён: ")
        sb.append(reasonName(reason))
        sb.append(", код ").append(status)
        sb.append(", важность ").append(importance)
        // Values are in kB and divided with truncation, so 1500 kB shows as 1 МБ. The memory
        // section is omitted only when both values are 0 or below.
        if (pssKb > 0 || rssKb > 0) sb.append(", память pss ")
            .append(pssKb / 1024).append(" МБ, rss ").append(rssKb / 1024).append(" МБ")
        // Raw epoch milliseconds from the exit record, not formatted.
        sb.append(", время ").append(timestamp)
        if (!desc.isNullOrEmpty()) sb.append(" — ").append(desc)
        return sb.toString()
    }

    // Направить нативную панику Go в файл.
    fun installCrashOutput(context: Context) {
        try {
            AwgNative.setCrashOutput(File(context.filesDir, CRASH_FILE).absolutePath)
        } catch (e: Throwable) {
            // ошибки диагностики игнорируем
        }
    }

    // Вынимает из дампа голову со строкой паники/фатала и первыми
    // кадрами стека — достаточно, чтобы понять причину, не тащить весь дамп.
    fun panicHead(text: String): String? {
        val lines = text.lines()
        // The first line containing any marker is the start. With "goroutine 1\npanic: x", the
        // start is the second line.
        val start = lines.indexOfFirst {
            it.contains("panic:") || it.contains("fatal error:") ||
                it.contains("SIGABRT") || it.contains("SIGSEGV")
        }
        if (start < 0) return null
        // Returns at most 12 trimmed lines from the start, joined with " | ", which keeps the
        // result on one line.
        return lines.drop(start).take(PANIC_LINES).joinToString(" | ") { it.trim() }
    }

    /**
     * Codes not listed here fall through to UNKNOWN with the raw number.
     */
    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "UNKNOWN($reason)"
    }
}
