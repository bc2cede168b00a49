/*
 * Converts loosely typed song and playback data into calls on a Lyricon remote player. Song maps
 * are parsed into Song, RichLyricLine and LyricWord with their timings clamped, and are sent only
 * when their signature changes. syncState forwards playback state, position and display flags only
 * when they change, and updateTextFallback sends plain text only while no rich-lyric song is
 * active. The public methods share cached last-sent values, which stop resets while clearing the
 * player, and each call first resolves the lazily created provider and does nothing if it is
 * unavailable.
 */
package com.syvovik

import android.content.Context
import android.os.Build
import io.github.proify.lyricon.lyric.model.LyricWord
import io.github.proify.lyricon.lyric.model.RichLyricLine
import io.github.proify.lyricon.lyric.model.Song
import io.github.proify.lyricon.provider.LyriconFactory
import io.github.proify.lyricon.provider.LyriconProvider
import io.github.proify.lyricon.provider.ProviderLogo
import io.github.proify.lyricon.provider.RemotePlayer

class LyriconBridgeManager(
    private val context: Context
) {
    /**
     * signature is what updateSong compares to skip duplicates; the three flags come from the
     * parsed lines and set the player's display toggles.
     */
    private data class ParsedSongPayload(
        val signature: String,
        val song: Song?,
        val hasRichLyrics: Boolean,
        val hasTranslation: Boolean,
        val hasRoma: Boolean
    )

    /**
     * Below API 27 (O_MR1), or if creation or registration throws, this yields null, and lazy
     * caches that null, so creation is not retried.
     */
    private val provider: LyriconProvider? by lazy {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            null
        } else {
            runCatching {
                LyriconFactory.createProvider(
                    context = context,
                    packageName = context.packageName,
                    playerPackageName = context.packageName,
                    logo = ProviderLogo.fromDrawable(context, R.mipmap.ic_launcher)
                ).also { it.register() }
            }.getOrNull()
        }
    }

    /**
     * An empty string means no song has been sent, so any parsed signature, which is never empty,
     * counts as new.
     */
    private var lastSongSignature = ""
    /**
     * A null in these caches means the state is unknown, so the first concrete value is always
     * pushed.
     */
    private var lastPlaying: Boolean? = null
    private var lastDisplayTranslation: Boolean? = null
    private var lastDisplayRoma: Boolean? = null
    private var lastTextFallback = ""
    /**
     * Buckets from coerced positions are never negative, so this sentinel forces the first
     * syncState to push a position.
     */
    private var lastPositionBucket = Long.MIN_VALUE
    /**
     * While true, updateTextFallback sends no plain text, so the rich lyrics are not overwritten.
     */
    private var richSongActive = false

    /**
     * The signature is stored only after a player is resolved, so a song dropped for lack of a
     * player is sent again on the next call.
     */
    fun updateSong(payload: Map<*, *>?) {
        val parsed = parseSongPayload(payload) ?: return
        if (parsed.signature == lastSongSignature) return
        val player = ensurePlayer() ?: return
        richSongActive = parsed.hasRichLyrics
        lastSongSignature = parsed.signature
        // Clearing this makes the next fallback text go out even if it matches what was sent
        // before the song change.
        lastTextFallback = ""
        player.setSong(parsed.song)
        player.setDisplayTranslation(parsed.hasTranslation)
        player.setDisplayRoma(parsed.hasRoma)
        lastDisplayTranslation = parsed.hasTranslation
        lastDisplayRoma = parsed.hasRoma
    }

    fun syncState(
        isPlaying: Boolean,
        positionMs: Long,
        displayTranslation: Boolean? = null,
        displayRoma: Boolean? = null
    ) {
        val player = ensurePlayer() ?: return
        if (displayTranslation != null && displayTranslation != lastDisplayTranslation) {
            player.setDisplayTranslation(displayTranslation)
            lastDisplayTranslation = displayTranslation
        }
        if (displayRoma != null && displayRoma != lastDisplayRoma) {
            player.setDisplayRoma(displayRoma)
            lastDisplayRoma = displayRoma
        }
        if (lastPlaying != isPlaying) {
            player.setPlaybackState(isPlaying)
            lastPlaying = isPlaying
        }
        val safePosition = positionMs.coerceAtLeast(0L)
        // Only push position updates when it moves into a new 20 ms bucket
        val bucket = safePosition / 20L
        // For example, 1005 ms and 1019 ms both fall in bucket 50 and only the first is pushed;
        // 1020 ms is bucket 51 and is pushed.
        if (bucket != lastPositionBucket) {
            player.setPosition(safePosition)
            lastPositionBucket = bucket
        }
    }

    fun updateTextFallback(
        text: String,
        isPlaying: Boolean,
        positionMs: Long?
    ) {
        // The cached display flags are passed back in, so they never count as changes; only play
        // state and position can update here, and a null position pushes 0.
        syncState(
            isPlaying = isPlaying,
            positionMs = (positionMs ?: 0L).coerceAtLeast(0L),
            displayTranslation = lastDisplayTranslation,
            displayRoma = lastDisplayRoma
        )
        if (richSongActive) return
        val player = ensurePlayer() ?: return
        val normalized = text.trim()
        // Deduplication uses the trimmed text, and a blank text is sent as null to clear the
        // display.
        if (normalized == lastTextFallback) return
        player.sendText(normalized.ifEmpty { null })
        lastTextFallback = normalized
    }

    fun stop() {
        // Without a player the caches are left untouched. lastPlaying is set to false to match the
        // state pushed below, and the display flags become null so the next sync sends them again.
        val player = ensurePlayer() ?: return
        richSongActive = false
        lastSongSignature = ""
        lastTextFallback = ""
        lastPlaying = false
        lastPositionBucket = Long.MIN_VALUE
        lastDisplayTranslation = null
        lastDisplayRoma = null
        player.setSong(null)
        player.sendText(null)
        player.setPlaybackState(false)
        player.setPosition(0L)
    }

    private fun ensurePlayer(): RemotePlayer? {
        val resolvedProvider = provider ?: return null
        // register() runs on each resolution, not only when the provider is created.
        resolvedProvider.register()
        return resolvedProvider.player
    }

    private fun parseSongPayload(payload: Map<*, *>?): ParsedSongPayload? {
        if (payload == null) return null

        // An explicit signature takes priority; otherwise one is built from the parsed fields
        // below.
        val signature = payload["signature"]?.toString()?.trim().orEmpty()
        val id = payload["id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val name = payload["name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val artist = payload["artist"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val lyrics = parseRichLines(payload["lyrics"])
        val hasRichLyrics = lyrics.isNotEmpty()
        val hasTranslation = lyrics.any { !it.translation.isNullOrBlank() || !it.translationWords.isNullOrEmpty() }
        val hasRoma = lyrics.any { !it.roma.isNullOrBlank() }
        // A positive durationMs wins, then the latest line end, then 0.
        val durationMs = numberToLong(payload["durationMs"], 0L).takeIf { it > 0L }
            ?: lyrics.maxOfOrNull { it.end }
            ?: 0L

        // With no id, name, artist or lyrics, the song is null, and setSong receives null.
        val song = if (id != null || name != null || artist != null || lyrics.isNotEmpty()) {
            Song(
                id = id,
                name = name,
                artist = artist,
                duration = durationMs.coerceAtLeast(0L),
                lyrics = lyrics.takeIf { it.isNotEmpty() }
            )
        } else {
            null
        }

        // For example, id "a", name "b", no artist, 3000 ms and two lines spanning 0 to 3000 give
        // "a|b||3000|2|0|3000".
        val resolvedSignature = signature.ifEmpty {
            "${id.orEmpty()}|${name.orEmpty()}|${artist.orEmpty()}|$durationMs|${lyrics.size}|" +
                "${lyrics.firstOrNull()?.begin ?: -1L}|${lyrics.lastOrNull()?.end ?: -1L}"
        }

        return ParsedSongPayload(
            signature = resolvedSignature,
            song = song,
            hasRichLyrics = hasRichLyrics,
            hasTranslation = hasTranslation,
            hasRoma = hasRoma
        )
    }

    private fun parseRichLines(value: Any?): List<RichLyricLine> {
        // Input that is not a list gives no lines, and entries that are not maps are skipped.
        val list = value as? List<*> ?: return emptyList()
        return list.mapNotNull { item ->
            val map = item as? Map<*, *> ?: return@mapNotNull null
            parseRichLine(map)
        }
    }

    private fun parseRichLine(value: Map<*, *>): RichLyricLine? {
        val begin = numberToLong(value["beginMs"], 0L).coerceAtLeast(0L)
        // The end is forced to at least begin + 1, so every line lasts at least 1 ms; a missing
        // endMs gives exactly 1 ms.
        val end = numberToLong(value["endMs"], begin + 1L).coerceAtLeast(begin + 1L)
        val words = parseWords(value["words"], begin, end)
        val secondaryWords = parseWords(value["secondaryWords"], begin, end)
        val translationWords = parseWords(value["translationWords"], begin, end)
        val fallbackText = words.joinToString(separator = "") { it.text.orEmpty() }.trim()
        // Explicit text takes priority; otherwise the words are joined with no separator. A line
        // whose text is still empty is dropped.
        val text = value["text"]?.toString()?.trim().orEmpty().ifEmpty { fallbackText }
        if (text.isEmpty()) return null
        val resolvedEnd = maxOf(
            end,
            words.maxOfOrNull { it.end } ?: end
        ).coerceAtLeast(begin + 1L)
        return RichLyricLine(
            begin = begin,
            end = resolvedEnd,
            duration = resolvedEnd - begin,
            isAlignedRight = value["isAlignedRight"] == true,
            text = text,
            words = words.takeIf { it.isNotEmpty() },
            secondary = value["secondary"]?.toString()?.trim()?.takeIf { it.isNotEmpty() },
            secondaryWords = secondaryWords.takeIf { it.isNotEmpty() },
            translation = value["translation"]?.toString()?.trim()?.takeIf { it.isNotEmpty() },
            translationWords = translationWords.takeIf { it.isNotEmpty() },
            roma = value["roma"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    private fun parseWords(value: Any?, lineBegin: Long, lineEnd: Long): List<LyricWord> {
        val list = value as? List<*> ?: return emptyList()
        // cursor lets a word with no beginMs start where the previous word ended. For example, on
        // a line from 1000 to 3000, a first word with endMs 1500 and a second word with no beginMs
        // starts the second word at 1500.
        var cursor = lineBegin
        val out = ArrayList<LyricWord>(list.size)
        for (item in list) {
            val map = item as? Map<*, *> ?: continue
            val text = map["text"]?.toString() ?: continue
            // Empty words are skipped, while whitespace-only words are kept as a single space
            // below so the gaps between words survive.
            if (text.isEmpty()) continue
            val start = numberToLong(map["beginMs"], cursor).coerceAtLeast(lineBegin)
            val end = numberToLong(map["endMs"], lineEnd).coerceAtLeast(start + 1L).coerceAtMost(lineEnd)
            cursor = end.coerceAtLeast(start + 1L)
            out.add(
                LyricWord(
                    begin = start,
                    end = cursor,
                    duration = cursor - start,
                    text = if (text.isBlank()) " " else text
                )
            )
        }
        return out
    }

    private fun numberToLong(value: Any?, defaultValue: Long): Long {
        // Floating values are truncated toward zero, and strings must be plain integers, so "12.5"
        // falls back to defaultValue.
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Double -> value.toLong()
            is Float -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: defaultValue
            else -> defaultValue
        }
    }
}
