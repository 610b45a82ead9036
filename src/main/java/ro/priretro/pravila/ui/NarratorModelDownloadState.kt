/*
 * Availability and download states reported for the selected voice's model files.
 */
package ro.priretro.pravila.ui

enum class NarratorModelDownloadState {
    Checking,
    Available,
    Missing,
    Downloading,
    DisabledByUser,
    Failed,
}
