/*
 * Turns downloaded byte counts into whole percentages and reports only changed values, at most
 * every 500 ms except at 0 and 99.
 */
package ro.priretro.pravila.ui

internal class DownloadProgressReporter(
    private val totalBytes: Long?,
    private val onProgressPercent: (Int) -> Unit,
) {
    private var lastReportedPercent = -1
    private var lastReportTimeMs = 0L

    fun report(downloadedBytes: Long) {
        // A missing or non-positive total reports nothing.
        val total = totalBytes?.takeIf { it > 0L } ?: return

        // Capped at 99, so 100 never comes from here; 750 of 1000 bytes gives 75.
        val percent = ((downloadedBytes * 100L) / total).coerceIn(0L, 99L).toInt()
        val now = System.currentTimeMillis()
        val shouldReport = percent != lastReportedPercent &&
            (percent == 0 || percent >= 99 || now - lastReportTimeMs >= 500L)

        if (!shouldReport) return

        lastReportedPercent = percent
        lastReportTimeMs = now
        onProgressPercent(percent)
    }
}
