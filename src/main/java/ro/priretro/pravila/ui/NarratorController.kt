package ro.priretro.pravila.ui

import java.util.Locale

private const val MAX_NARRATOR_REPEAT_COUNT = 200

internal fun FloatArray.toPcm16Samples(): ShortArray = ShortArray(size) { index ->
    (this[index].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
}

internal fun Float.toNarratorSpeedLabel(): String = "${String.format(Locale.US, "%.2f", this)
    .trimEnd('0')
    .trimEnd('.')}x"

internal fun Float.toSherpaLengthScale(): Float =
    (1f / coerceIn(0.50f, 1.75f)).coerceIn(0.55f, 2.00f)

internal fun Float.toSherpaGenerateSpeed(): Float = 1f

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

    fun flushCurrent() {
        current.toString().trim().takeIf(String::isNotBlank)?.let(chunks::add)
        current.clear()
    }

    fun appendUnit(unit: String) {
        var remaining = unit.trim()

        while (remaining.isNotBlank()) {
            val separatorLength = if (current.isEmpty()) 0 else 1
            val availableLength = maxChunkLength - current.length - separatorLength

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

            val cutIndex = remaining.bestNarratorCut(
                maxLength = availableLength.coerceAtLeast(60),
            )
            val fragment = remaining.take(cutIndex).trim()

            if (fragment.isNotBlank()) {
                if (current.isNotEmpty()) {
                    current.append(' ')
                }
                current.append(fragment)
            }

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

private fun String.bestNarratorCut(maxLength: Int): Int {
    if (length <= maxLength) {
        return length
    }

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
        spaceCut
    } else {
        boundedLimit
    }
}

private fun ensureNarratorSentenceEnding(text: String): String {
    val trimmed = text.trim()

    if (trimmed.isBlank()) {
        return trimmed
    }

    val withoutTraillingSpaces = trimmed.trimEnd()
    val lastCharacter = withoutTraillingSpaces.last()

    return when (lastCharacter) {
        '.', '?' -> withoutTraillingSpaces
        '!' -> withoutTraillingSpaces
        ',', ';' -> withoutTraillingSpaces
            .dropLast(1)
            .trimEnd() + "."
        ':' -> withoutTraillingSpaces
            .dropLast(1)
            .trimEnd() + "."
        else -> "$withoutTraillingSpaces."
    }
}

private fun String.splitIntoNarratorSentences(): List<String> = split(
    Regex(
        pattern = """(?<=[.!?])\s+""",
    ),
)
    .map(String::trim)
    .filter(String::isNotBlank)

private fun expandNarratorAbbreviations(text: String): String {
    val beforeSibilingConsonant = text
        .replace(
            Regex("""(?iu)\bSf\.\s+(?=[\p{L}]*[bcdfghjklmnpqrstvwxz])"""),
            "A Sfântului",
        )

    val beforeVowelSound =
        beforeSibilingConsonant
            .replace(
                Regex("""(?iu)\bSf\.\s+(?=[\p{L}]*[aeiăâîou])"""),
                "Sfântul",
            )

    return beforeVowelSound
        .replace(
            Regex("""(?iu)\bSfânt\."""),
            "Sfântul",
        )
}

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

    return paragraphs.map(::ensureNarratorSentenceEnding)
}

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

private fun expandLiturgicalShortcuts(text: String): String {
    val expandedFullDoxology = Regex(
        pattern = """(?<![\p{L}\p{N}])Slavă(?![\p{L}\p{N}])""",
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

private fun removeLooseRepeatInstruction(text: String): String = text
    .replace(Regex("""\[\s*\d{1,3}\s*x\s*]\.?"""), " ")

private fun cleanNarratorRepeatText(text: String): String = removeLooseRepeatInstruction(text)
    .replace(Regex("""\s+"""), " ")
    .trim()
    .trimEnd('.', ';', ':', ',')
    .trim()
