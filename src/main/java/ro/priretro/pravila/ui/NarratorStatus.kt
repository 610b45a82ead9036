/*
 * Narrator playback states; pause and resume act only on Speaking and Paused.
 */
package ro.priretro.pravila.ui

enum class NarratorStatus {
    Initializing,
    Ready,
    Speaking,
    Paused,
    Unavailable,
}
