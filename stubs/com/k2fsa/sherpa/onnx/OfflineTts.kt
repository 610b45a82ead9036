// Stand-in for the sherpa-onnx text-to-speech engine (com.k2fsa.sherpa.onnx), which no package
// registry here serves: only the members the narrator calls. It loads no neural model; it checks
// that the model and tokens files exist and makes a tone whose length follows the text, the
// length scale and the speed.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.PI
import kotlin.math.sin

data class OfflineTtsVitsModelConfig(
    var model: String = "",
    var tokens: String = "",
    var dataDir: String = "",
    var lengthScale: Float = 1.0f,
)

data class OfflineTtsModelConfig(
    var vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    var numThreads: Int = 1,
)

data class OfflineTtsConfig(
    var model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(assetManager: AssetManager? = null, private val config: OfflineTtsConfig) {
    init {
        val vits = config.model.vits
        listOf(vits.model, vits.tokens).forEach { path ->
            val present = if (assetManager != null) {
                runCatching { assetManager.open(path).close() }.isSuccess
            } else {
                File(path).isFile
            }
            if (!present) throw FileNotFoundException("Model file not found: $path")
        }
    }

    /**
     * Fixed at 16000 in this stub, whereas sherpa-onnx reports the loaded model's sample rate.
     */
    fun sampleRate(): Int = SAMPLE_RATE

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val seconds = text.trim().length * SECONDS_PER_CHARACTER * config.model.vits.lengthScale / speed
        val count = (seconds * SAMPLE_RATE).toInt()
        val pitch = 180.0 + 20 * sid
        val samples = FloatArray(count) { index -> (0.3 * sin(2 * PI * pitch * index / SAMPLE_RATE)).toFloat() }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    /**
     * Does nothing in this stub, whereas sherpa-onnx frees the engine's native memory.
     */
    fun release() = Unit

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val SECONDS_PER_CHARACTER = 0.06f
    }
}
