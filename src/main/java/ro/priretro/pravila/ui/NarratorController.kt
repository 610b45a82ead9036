/*
 * Turns liturgical text into narration and plays it with an offline VITS voice through
 * sherpa-onnx. The text pipeline expands shortcut markers and abbreviations, applies repeat
 * markers and packs the result into chunks of at most 350 characters. NarratorController
 * synthesizes each chunk and streams it to an AudioTrack. The controller keeps the chosen speed
 * and voice in shared preferences and publishes status, speeds, voices and download state as
 * StateFlows that refresh recomputes after every change. Voice files come either from app assets
 * or from an HTTP download into the app's files directory, and modelPaths looks for them before
 * each reading.
 */
package ro.priretro.pravila.ui

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ro.priretro.pravila.BuildConfig
import ro.priretro.pravila.data.remoteUpdateBaseUrl

/**
 * Upper bound applied to every repeat marker count, so "[999x]" yields at most 200 copies of a
 * paragraph.
 */
private const val MAX_NARRATOR_REPEAT_COUNT = 200

/**
 * Clamps each float sample to [-1, 1] and scales it by 32767, truncating toward zero: 0.5f becomes
 * 16383 and 1.2f becomes 32767.
 */
internal fun FloatArray.toPcm16Samples(): ShortArray = ShortArray(size) { index ->
    (this[index].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
}

/**
 * Formats with two decimals in the US locale, then strips trailing zeros and a bare dot: 1f gives
 * "1.00", then "1", then "1x", and 1.5f gives "1.5x".
 */
internal fun Float.toNarratorSpeedLabel(): String = "${String.format(Locale.US, "%.2f", this)
    .trimEnd('0')
    .trimEnd('.')}x"

/**
 * Speed is applied as the inverse of the VITS length scale. The rate is clamped to 0.5–1.75,
 * inverted, then clamped to 0.55–2.0, so 1.25 gives 0.8 and 0.5 gives 2.0.
 */
internal fun Float.toSherpaLengthScale(): Float =
    (1f / coerceIn(0.50f, 1.75f)).coerceIn(0.55f, 2.00f)

/**
 * Always 1, so the engine's speed argument stays neutral and tempo comes only from the length
 * scale.
 */
internal fun Float.toSherpaGenerateSpeed(): Float = 1f

/**
 * Paragraphs are prepared first, and those over 180 characters are split into sentences. The
 * resulting units are then packed greedily into chunks of at most 350 characters, joined by single
 * spaces.
 */
internal fun String.toNarratorChunks(): List<String> {
    val preparedParagraphs = toNarratorParagraphs()
        .map { paragraph ->
            ensureNarratorSentenceEnding(expandNarratorAbbreviations(paragraph)).trim()
        }
        .filter(String::isNotBlank)

    val narrationUnits = buildList {
        preparedParagraphs.forEach { paragraph ->
            if (paragraph.length > 180) {
                addAll(paragraph.splitIntoNarratorSentences())
            } else {
                add(paragraph)
            }
        }
    }
        .map(String::trim)
        .filter(String::isNotBlank)

    val chunks = mutableListOf<String>()
    val current = StringBuilder()

    val maxChunkLength = 350

    // Emits the buffered text as a chunk when it is not blank, and always empties the buffer.
    fun flushCurrent() {
        current.toString().trim().takeIf(String::isNotBlank)?.let(chunks::add)
        current.clear()
    }

    fun appendUnit(unit: String) {
        var remaining = unit.trim()

        while (remaining.isNotBlank()) {
            // A space is needed only when joining onto text already in the chunk, so it is charged
            // against the room: with 200 characters buffered, 149 remain.
            val separatorLength = if (current.isEmpty()) 0 else 1
            val availableLength = maxChunkLength - current.length - separatorLength

            // The chunk is full, so it is flushed and the same remainder is retried against an
            // empty buffer.
            if (availableLength <= 0) {
                flushCurrent()
                continue
            }

            if (remaining.length <= availableLength) {
                if (current.isNotEmpty()) {
                    current.append(' ')
                }
                current.append(remaining)
                remaining = ""
                continue
            }

            // With less room than the shortest cut, the unit starts the next chunk.
            if (availableLength < 60) {
                // Example: 300 buffered characters leave 49, so a 100-character unit moves whole
                // into a fresh chunk.
                flushCurrent()
                continue
            }

            // Here the remainder is longer than the room, and the room is at least 60. It is cut
            // at punctuation or a space where possible; the piece closes the current chunk and the
            // rest loops.
            val cutIndex = remaining.bestNarratorCut(
                maxLength = availableLength,
            )
            val fragment = remaining.take(cutIndex).trim()

            if (fragment.isNotBlank()) {
                if (current.isNotEmpty()) {
                    current.append(' ')
                }
                current.append(fragment)
            }

            // The chunk is flushed even when the fragment was blank, so the rest always starts a
            // new chunk.
            flushCurrent()
            remaining = remaining.drop(cutIndex).trimStart()
        }
    }

    for (unit in narrationUnits) {
        appendUnit(unit)
    }

    flushCurrent()
    return chunks
}

/**
 * Returns the length of the prefix to keep, never more than maxLength. It cuts after the last
 * punctuation mark within the limit, else at the last space, else hard at the limit. A cut point
 * counts only in the last two thirds of the window: with maxLength 100, a comma at index 80 gives
 * 81, while one at index 20 is ignored.
 */
private fun String.bestNarratorCut(maxLength: Int): Int {
    if (length <= maxLength) {
        return length
    }

    // Both backward searches start at searchStart inclusive, so only characters before the limit
    // are considered.
    val boundedLimit = maxLength.coerceIn(1, length)
    val searchStart = boundedLimit - 1
    val punctuationCut = lastIndexOfAny(
        charArrayOf('.', ';', ',', '!', '?', ':'),
        startIndex = searchStart,
    )

    if (punctuationCut >= boundedLimit / 3) {
        return punctuationCut + 1
    }

    val spaceCut = lastIndexOf(' ', startIndex = searchStart)

    return if (spaceCut >= boundedLimit / 3) {
        // The space itself stays at the start of the remainder, which the caller trims.
        spaceCut
    } else {
        boundedLimit
    }
}

/**
 * Guarantees terminal punctuation so each unit ends as a sentence: "Amin," and "Amin:" become
 * "Amin.", "Amin" becomes "Amin.", and a final period, question mark or exclamation mark is kept.
 */
private fun ensureNarratorSentenceEnding(text: String): String {
    val trimmed = text.trim()

    if (trimmed.isBlank()) {
        return trimmed
    }

    val lastCharacter = trimmed.last()

    return when (lastCharacter) {
        '.', '?' -> trimmed
        '!' -> trimmed
        ',', ';' -> trimmed
            .dropLast(1)
            .trimEnd() + "."
        ':' -> trimmed
            .dropLast(1)
            .trimEnd() + "."
        else -> "$trimmed."
    }
}

/**
 * Splits after a period, exclamation mark or question mark followed by whitespace, so the mark
 * stays with its sentence; text without such a break stays one piece.
 */
private fun String.splitIntoNarratorSentences(): List<String> = split(
    Regex(
        pattern = """(?<=[.!?])\s+""",
    ),
)
    .map(String::trim)
    .filter(String::isNotBlank)

/**
 * Expands "Sf." case-insensitively in two passes whose order matters. Before a word starting with
 * one of the listed consonants it becomes "A Sfântului ", so "Sf. Nicolae" gives "A Sfântului
 * Nicolae". Any remaining "Sf." before a word containing a vowel becomes "Sfântul ", so "Sf. Ioan"
 * gives "Sfântul Ioan". Finally "Sfânt." loses its dot and becomes "Sfântul".
 */
private fun expandNarratorAbbreviations(text: String): String {
    val beforeConsonant = text
        .replace(
            Regex("""(?iu)\bSf\.\s+(?=[bcdfghjklmnpqrstvwxz])"""),
            "A Sfântului ",
        )

    val beforeVowelSound =
        beforeConsonant
            .replace(
                Regex("""(?iu)\bSf\.\s+(?=[\p{L}]*[aeiăâîou])"""),
                "Sfântul ",
            )

    return beforeVowelSound
        .replace(
            Regex("""(?iu)\bSfânt\."""),
            "Sfântul",
        )
}

/**
 * Builds paragraphs from non-blank trimmed lines after shortcut expansion. A line that is only a
 * marker such as "[3x]" replaces the previous paragraph with 3 copies of it, and it is dropped
 * when no paragraph precedes it. A line ending in a marker, such as "Doamne miluiește [3x].", adds
 * its text 3 times, and any other marker inside a line is removed.
 */
private fun String.toNarratorParagraphs(): List<String> {
    val paragraphs = mutableListOf<String>()

    lineSequence()
        .map(String::trim)
        .filter(String::isNotBlank)
        .forEach { line ->
            val liturgicalLine = expandLiturgicalShortcuts(line)

            // A line holding only a repeat marker repeats the previous paragraph.
            standaloneRepeatCount(liturgicalLine)?.let { repeatCount ->
                val previousParagraph = paragraphs.removeLastOrNull()

                if (previousParagraph != null) {
                    addRepeatedParagraph(
                        paragraphs = paragraphs,
                        paragraph = previousParagraph,
                        repeatCount = repeatCount,
                        source = "marcaj separat",
                    )
                }

                return@forEach
            }

            extractTrailingRepeatInstruction(liturgicalLine)?.let { instruction ->
                addRepeatedParagraph(
                    paragraphs = paragraphs,
                    paragraph = instruction.text,
                    repeatCount = instruction.count,
                    source = "marcaj inline",
                )

                return@forEach
            }

            val cleaned = cleanNarratorRepeatText(
                removeLooseRepeatInstruction(liturgicalLine),
            )

            if (cleaned.isNotBlank()) {
                paragraphs += cleaned
            }
        }

    // Cleaning strips trailing punctuation, so every paragraph gets its final period back here.
    return paragraphs.map(::ensureNarratorSentenceEnding)
}

/**
 * Adds the cleaned paragraph repeatCount times, or adds nothing when cleaning leaves it blank.
 */
private fun addRepeatedParagraph(
    paragraphs: MutableList<String>,
    paragraph: String,
    repeatCount: Int,
    source: String,
) {
    val cleaned = cleanNarratorRepeatText(paragraph)

    if (cleaned.isBlank()) {
        return
    }

    repeat(repeatCount) {
        paragraphs += cleaned
    }
}

/**
 * Replaces the shortcut tokens "Slavă?", "Slava?" and "Acum?" with fixed texts, but only where no
 * letter or digit touches the token on either side. The accented form is expanded first, into the
 * longer text, and the plain form gets the shorter one.
 */
private fun expandLiturgicalShortcuts(text: String): String {
    val expandedFullDoxology = Regex(
        pattern = """(?<![\p{L}\p{N}])Slavă\?(?![\p{L}\p{N}])""",
    )
        .replace(
            text,
            "Slavă Tatălui și Fiului și Sfântului Duh, și acum și pururea și în vecii vecilor! Amin!",
        )

    val expandedShortDoxology = Regex(
        pattern = """(?<![\p{L}\p{N}])Slava\?(?![\p{L}\p{N}])""",
    )
        .replace(
            expandedFullDoxology,
            "Slavă Tatălui și Fiului și Sfântului Duh!",
        )

    return Regex(
        pattern = """(?<![\p{L}\p{N}])Acum\?(?![\p{L}\p{N}])""",
    )
        .replace(
            expandedShortDoxology,
            "Și acum și pururea și în vecii vecilor! Amin!",
        )
}

/**
 * Matches only when the whole trimmed line is a marker of one to three digits, such as "[ 12 x ]".
 * Counts are clamped to 1..200, so "[0x]" means once.
 */
private fun standaloneRepeatCount(text: String): Int? {
    val match = Regex("""^\[\s*(\d{1,3})\s*x\s*]$""")
        .find(text.trim())
        ?: return null

    match.groupValues[1].toIntOrNull()?.let { count ->
        return count.coerceIn(1, MAX_NARRATOR_REPEAT_COUNT)
    }

    return null
}

private data class NarratorRepeatInstruction(
    val text: String,
    val count: Int,
)

/**
 * Requires the marker at the end of the line, optionally followed by one period. The lazy group
 * keeps everything before the marker, and cleaning strips any earlier markers inside that text.
 * Returns null when nothing but the marker remains.
 */
private fun extractTrailingRepeatInstruction(text: String): NarratorRepeatInstruction? {
    val match = Regex("""^(.*?)\[\s*(\d{1,3})\s*x\s*]\.?$""")
        .find(text.trim())
        ?: return null

    val repeatedText = cleanNarratorRepeatText(match.groupValues[1])
    val count = match.groupValues[2].toIntOrNull()?.coerceIn(
        minimumValue = 1,
        maximumValue = MAX_NARRATOR_REPEAT_COUNT,
    ) ?: return null

    if (repeatedText.isBlank()) {
        return null
    }

    return NarratorRepeatInstruction(
        text = repeatedText,
        count = count,
    )
}

/**
 * Each marker, with an optional following period, becomes a space so the words around it stay
 * apart.
 */
private fun removeLooseRepeatInstruction(text: String): String = text
    .replace(Regex("""\[\s*\d{1,3}\s*x\s*]\.?"""), " ")

/**
 * Collapses whitespace runs to one space and strips trailing periods, semicolons, colons and
 * commas, so repeated copies join without doubled punctuation.
 */
private fun cleanNarratorRepeatText(text: String): String = removeLooseRepeatInstruction(text)
    .replace(Regex("""\s+"""), " ")
    .trim()
    .trimEnd('.', ';', ':', ',')
    .trim()

/**
 * Voices known to the app; the first one is the fallback when no saved voice name matches. A null
 * assetDir means the voice can only be downloaded. The URLs are paths appended to the remote
 * update base URL, and each file is saved under its last path segment.
 */
private val NarratorVoices = listOf(
    SherpaVoiceDefinition(
        name = "ro-mihai",
        label = "Mihai",
        details = "Voce românească, bărbătească",
        modelFileName = "ro_RO-mihai-medium.onnx",
        localDirName = "vits-piper-ro_RO-mihai-medium",
        assetDir = null,
        downloadUrl = "/voices/vits-piper-ro_RO-mihai-medium/ro_RO-mihai-medium.onnx",
        configDownloadUrl = "/voices/vits-piper-ro_RO-mihai-medium/tokens.txt",
        expectedDownloadSizeLabel = "63 MB",
    ),
)

/**
 * Speeds offered for selection; a saved rate outside this list still applies through the
 * length-scale clamp.
 */
private val NarratorSpeeds = listOf(0.75f, 1f, 1.25f, 1.5f)

/**
 * Reads text aloud: narrator chunks go through the TTS engine on a producer, are buffered, and
 * are written as 16-bit PCM to an AudioTrack. Also lists, downloads and deletes the voices.
 */
class NarratorController(private val context: Context) {
    // Holds the "speed" and "voice" keys read by the getters below.
    private val prefs = context.getSharedPreferences("narrator", Context.MODE_PRIVATE)
    // The SupervisorJob keeps a failed playback or download from cancelling the other.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The current reading job; while it is active, refresh leaves the status alone.
    private var playback: Job? = null
    // Shared by play across chunks, and released at the end of each reading and by stop.
    private var audioTrack: AudioTrack? = null
    private val _status = MutableStateFlow(NarratorStatus.Initializing)
    private val _speedOptions = MutableStateFlow(emptyList<NarratorSpeedOption>())
    private val _voiceOptions = MutableStateFlow(emptyList<NarratorVoiceOption>())
    private val _downloadState = MutableStateFlow(NarratorModelDownloadState.Checking)
    // Percent of the current download, posted by the progress reporter and set to 100 on success.
    private val _downloadProgress = MutableStateFlow(0)

    val status: StateFlow<NarratorStatus> = _status
    val speedOptions: StateFlow<List<NarratorSpeedOption>> = _speedOptions
    val voiceOptions: StateFlow<List<NarratorVoiceOption>> = _voiceOptions
    val downloadState: StateFlow<NarratorModelDownloadState> = _downloadState
    val downloadProgress: StateFlow<Int> = _downloadProgress

    // Read from preferences on each access, defaulting to 1x.
    private val speed: Float get() = prefs.getFloat("speed", 1f)
    private val selectedVoice: SherpaVoiceDefinition
        get() = NarratorVoices.firstOrNull { it.name == prefs.getString("voice", null) } ?: NarratorVoices.first()

    // Moves status and download state off their initial Initializing and Checking values.
    init {
        refresh()
    }

    /** Starts reading; false when the selected voice is not installed. */
    fun speak(text: String): Boolean {
        // Cancels any reading in progress and frees its track before starting.
        stop()
        val paths = modelPaths(selectedVoice) ?: run {
            refresh()
            return false
        }
        // The rate is captured once, so setSpeed during a reading takes effect from the next speak
        // call.
        val rate = speed
        _status.value = NarratorStatus.Speaking
        playback = scope.launch {
            runCatching {
                // The engine is built for each reading inside the coroutine, so the model loads on
                // a background dispatcher rather than the caller's thread.
                val tts = OfflineTts(
                    assetManager = if (paths.fromAssets) context.assets else null,
                    config = OfflineTtsConfig(
                        model = OfflineTtsModelConfig(
                            vits = OfflineTtsVitsModelConfig(
                                model = paths.model,
                                tokens = paths.tokens,
                                dataDir = paths.dataDir,
                                lengthScale = rate.toSherpaLengthScale(),
                            ),
                        ),
                    ),
                )
                // Capacity 2 lets synthesis run up to two chunks ahead of playback, so the next
                // audio is usually ready when a chunk ends. Beyond that, send suspends the
                // producer.
                val buffered = Channel<BufferedAudioChunk>(capacity = 2)
                // This producer child synthesizes chunks in order and then closes the channel,
                // which ends the loop below; cancelling the reading cancels it too.
                launch {
                    text.toNarratorChunks().forEachIndexed { index, chunk ->
                        val audio = tts.generate(chunk, sid = 0, speed = rate.toSherpaGenerateSpeed())
                        buffered.send(BufferedAudioChunk(index, audio.samples, audio.sampleRate))
                    }
                    buffered.close()
                    tts.release()
                }
                // Plays chunks one after another on this coroutine until the channel is closed.
                for (chunk in buffered) play(chunk)
            }.onFailure { error ->
                if (error !is kotlinx.coroutines.CancellationException) AppLogger.logError("Naratorul a eșuat", error)
            }
            audioTrack?.release()
            audioTrack = null
            // After cancellation isActive is false, so the status that stop's refresh set is not
            // overwritten.
            if (isActive) _status.value = NarratorStatus.Ready
        }
        return true
    }

    private suspend fun play(chunk: BufferedAudioChunk) {
        // The track is reused while consecutive chunks share a sample rate. A different rate
        // releases it and opens a new streaming track.
        val track = audioTrack?.takeIf { it.sampleRate == chunk.sampleRate } ?: run {
            audioTrack?.release()
            // The buffer size is the platform minimum, but at least 4096 bytes.
            val minBuffer = AudioTrack.getMinBufferSize(chunk.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            @Suppress("DEPRECATION")
            AudioTrack(
                AudioManager.STREAM_MUSIC,
                chunk.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffer.coerceAtLeast(4096),
                AudioTrack.MODE_STREAM,
            ).also {
                // The track is started before any write, so streamed data plays as soon as it
                // arrives.
                it.play()
                audioTrack = it
            }
        }
        // 16-bit PCM in the platform's byte order, as AudioTrack's byte writes take it.
        val pcm = ByteBuffer.allocate(chunk.samples.size * 2).order(ByteOrder.nativeOrder())
            .apply { asShortBuffer().put(chunk.samples.toPcm16Samples()) }
            .array()
        // Writes in slices of at most 8192 bytes so a pause is noticed between slices, where the
        // loop polls every 50 ms. Because delay is cancellable, stop also ends a paused reading.
        var offset = 0
        while (offset < pcm.size) {
            while (_status.value == NarratorStatus.Paused) delay(50)
            val written = track.write(pcm, offset, minOf(8192, pcm.size - offset))
            // A zero or negative result, which is an AudioTrack error code, abandons the rest of
            // this chunk.
            if (written <= 0) break
            offset += written
        }
    }

    // Acts only while speaking; the write loop in play sees Paused and waits.
    fun pause() {
        if (_status.value != NarratorStatus.Speaking) return
        _status.value = NarratorStatus.Paused
        audioTrack?.pause()
    }

    // Acts only while paused. Restarting the track before setting Speaking means the waiting write
    // loop resumes into a playing track.
    fun resume() {
        if (_status.value != NarratorStatus.Paused) return
        audioTrack?.play()
        _status.value = NarratorStatus.Speaking
    }

    // Cancels the reading, stops and releases the track, then refresh sets Ready or Unavailable
    // because playback is now null.
    fun stop() {
        playback?.cancel()
        playback = null
        audioTrack?.run {
            stop()
            release()
        }
        audioTrack = null
        refresh()
    }

    // Persists the rate and refreshes the speed options; a reading in progress keeps its captured
    // rate.
    fun setSpeed(rate: Float) {
        prefs.edit().putFloat("speed", rate).apply()
        refresh()
    }

    // The name is stored as given; an unknown name falls back to the first voice through
    // selectedVoice.
    fun selectVoice(name: String) {
        prefs.edit().putString("voice", name).apply()
        refresh()
    }

    // Ignores unknown names and calls made while a download is running. The tokens file is fetched
    // before the model, and the voice becomes the selected one only after both files are saved. On
    // failure the voice directory is removed and the state ends as Failed.
    fun downloadVoice(name: String) {
        val voice = NarratorVoices.firstOrNull { it.name == name } ?: return
        if (_downloadState.value == NarratorModelDownloadState.Downloading) return
        _downloadState.value = NarratorModelDownloadState.Downloading
        _downloadProgress.value = 0
        scope.launch {
            val targetDir = File(context.filesDir, "sherpa/${voice.localDirName}")
            runCatching {
                targetDir.mkdirs()
                listOfNotNull(voice.configDownloadUrl, voice.downloadUrl).forEach { path ->
                    downloadFile(remoteUpdateBaseUrl().trimEnd('/') + path, File(targetDir, path.substringAfterLast('/')))
                }
                prefs.edit().putString("voice", voice.name).apply()
            }.onSuccess {
                _downloadProgress.value = 100
                // The voice is now selected and installed, so refresh reports Available.
                refresh()
            }.onFailure { error ->
                AppLogger.logError("Descărcarea vocii a eșuat", error)
                targetDir.deleteRecursively()
                refresh()
                // Set after refresh, which leaves a Downloading state alone while the voice is
                // still missing.
                _downloadState.value = NarratorModelDownloadState.Failed
            }
        }
    }

    // Blocking HTTP GET with 15-second connect and read timeouts, sending a bearer token only when
    // the build provides a non-blank one. A non-2xx response throws. The body streams into a
    // ".part" file that is renamed to the target only after a full read, so a half-written file
    // never appears under the name modelPaths checks.
    private fun downloadFile(url: String, target: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        BuildConfig.REMOTE_UPDATE_AUTH_TOKEN.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        try {
            check(connection.responseCode in 200..299) { "Voice download failed with HTTP ${connection.responseCode}" }
            // A missing or non-positive content length is passed as null, and each write reports
            // the running byte total.
            val reporter = DownloadProgressReporter(connection.contentLengthLong.takeIf { it > 0 }) { _downloadProgress.value = it }
            val partial = File(target.path + ".part")
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                        reporter.report(total)
                    }
                }
            }
            check(partial.renameTo(target)) { "Could not save ${target.name}" }
        } finally {
            connection.disconnect()
        }
    }

    // Stops the reading first when this is the selected voice, then removes its downloaded
    // directory; asset files are not touched.
    fun deleteVoice(name: String) {
        val voice = NarratorVoices.firstOrNull { it.name == name } ?: return
        if (voice == selectedVoice) stop()
        File(context.filesDir, "sherpa/${voice.localDirName}").deleteRecursively()
        refresh()
    }

    // Once the scope is cancelled, no further reading or download can start on this controller.
    fun release() {
        stop()
        scope.cancel()
    }

    // Prefers bundled assets when both the model and tokens.txt are listed, and otherwise uses the
    // downloaded directory. Returns null unless both files exist; the espeak-ng-data path is
    // passed without checking that it exists.
    private fun modelPaths(voice: SherpaVoiceDefinition): SherpaModelPaths? {
        voice.assetDir?.let { assetDir ->
            val files = context.assets.list(assetDir).orEmpty()
            if (voice.modelFileName in files && "tokens.txt" in files) {
                return SherpaModelPaths("$assetDir/${voice.modelFileName}", "$assetDir/tokens.txt", "$assetDir/espeak-ng-data", fromAssets = true)
            }
        }
        val dir = File(context.filesDir, "sherpa/${voice.localDirName}")
        val model = File(dir, voice.modelFileName)
        val tokens = File(dir, "tokens.txt")
        if (!model.isFile || !tokens.isFile) return null
        return SherpaModelPaths(model.path, tokens.path, File(dir, "espeak-ng-data").path, fromAssets = false)
    }

    // Recomputes all published options and states from preferences and the files on disk.
    private fun refresh() {
        val selected = selectedVoice
        _speedOptions.value = NarratorSpeeds.map { NarratorSpeedOption(it, it.toNarratorSpeedLabel(), it == speed) }
        _voiceOptions.value = NarratorVoices.map { voice ->
            val installed = modelPaths(voice) != null
            // Only downloaded voices can be deleted; bundled asset voices cannot.
            val downloaded = installed && voice.assetDir == null
            NarratorVoiceOption(
                name = voice.name,
                label = voice.label,
                details = listOfNotNull(voice.details, voice.expectedDownloadSizeLabel.takeUnless { installed }).joinToString(" · "),
                isSelected = voice == selected,
                isInstalled = installed,
                canDelete = downloaded,
                requiresDeleteConfirmation = downloaded,
            )
        }
        val available = modelPaths(selected) != null
        // A running download keeps its state until the selected voice becomes available.
        if (_downloadState.value != NarratorModelDownloadState.Downloading || available) {
            _downloadState.value = if (available) NarratorModelDownloadState.Available else NarratorModelDownloadState.Missing
        }
        // While a reading is active, its Speaking or Paused status is left as it is.
        if (playback?.isActive != true) {
            _status.value = if (available) NarratorStatus.Ready else NarratorStatus.Unavailable
        }
    }
}
