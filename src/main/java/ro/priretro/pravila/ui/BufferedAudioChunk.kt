/*
 * Holds one numbered block of float audio samples with their sample rate.
 */
package ro.priretro.pravila.ui

internal data class BufferedAudioChunk(
    val index: Int,
    val samples: FloatArray,
    val sampleRate: Int,
)
