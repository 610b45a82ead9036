package ro.priretro.pravila

/**
 * Preference file name and key used for the first-run tutorial flag.
 */
private const val FirstRunTutorialPrefsName = "pravila_first_run_tutorial"

private const val FirstRunTutorialSeenKey = "seen"
