package ro.priretro.pravila.data

private data class JsonDownloadResult(
    val updates: List<JsonContentUpdate>
)
