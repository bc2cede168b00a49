/*
 * Turns an audio file into a song-recognition result: the file is decoded to PCM, converted to 16
 * kHz mono 16-bit little-endian bytes, cut to 12 seconds and fingerprinted by VibraFp. The
 * fingerprint is sent as a JSON POST to a tag endpoint whose origin a system property can
 * override, and the JSON reply is read into a plain map. A match yields title, artist, album,
 * release date, artwork, lyrics and links. No track, or a track with neither title nor artist,
 * yields a map holding only "message". The call is synchronous, so recognize blocks its thread for
 * the whole exchange.
 */
package com.syvovik.recognizer.shazam

import android.media.AudioFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ShazamRecognizer {
    /** System property naming the origin of the tag endpoint. */
    const val ORIGIN_PROPERTY = "syvovik.shazam.origin"

    /**
     * One client is shared by every call: connect timeout is 20 s, read and write timeouts are 25
     * s each.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Throws IllegalStateException when the signature is empty, the HTTP status is not successful
     * or the body is missing; network errors from execute propagate unchanged.
     */
    fun recognize(filePath: String): Map<String, Any?> {
        val decoded = AudioPcmDecoder.decodeToPcm(filePath)
        val pcm16kMono = toPcm16kMono(decoded)

        // The rate and channel arguments must match what toPcm16kMono produced, since the bytes
        // carry no header.
        val signature = VibraFp.fromSignedPcmI16(pcm16kMono, 16_000, 1).trim()
        if (signature.isEmpty()) throw IllegalStateException("Failed to create Shazam signature")

        // Two bytes per sample, each value clamped to at least 1, so samplems is never 0; e.g.
        // 192000 bytes give 96000 samples and 6000 ms.
        val sampleCount = max(1L, pcm16kMono.size.toLong() / 2L)
        val sampleMs = max(1L, (sampleCount * 1000L) / 16_000L)
        val timestampSec = System.currentTimeMillis() / 1000L

        val url = buildTagUrl()
        val payload = JSONObject().apply {
            put("geolocation", JSONObject().apply {
                // The geolocation is random on each call: altitude 100–500, latitude −90 to 90,
                // longitude −180 to 180.
                put("altitude", 100 + Random.nextDouble() * 400)
                put("latitude", Random.nextDouble() * 180 - 90)
                put("longitude", Random.nextDouble() * 360 - 180)
            })
            put("signature", JSONObject().apply {
                put("samplems", sampleMs)
                put("timestamp", timestampSec)
                put("uri", signature)
            })
            put("timestamp", timestampSec)
            // Falls back to "UTC" when the default zone ID is blank.
            put(
                "timezone",
                TimeZone.getDefault().id.ifBlank { "UTC" }
            )
        }

        val requestBody = payload.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 11; Pixel 5 Build/RQ3A.210905.001)")
            .addHeader("Content-Language", "en_US")
            .post(requestBody)
            .build()

        // use closes the response on both the success path and the throwing paths.
        val root = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}: ${response.message}")
            }
            val body = response.body?.string() ?: throw IllegalStateException("Empty response body")
            JSONObject(body)
        }

        // A reply without a track object is treated as no match.
        val track = root.optJSONObject("track")
            ?: return mapOf("message" to "未找到匹配歌曲（Shazam）")

        val title = track.optString("title", "").trim()
        val artist = track.optString("subtitle", "").trim()

        if (title.isEmpty() && artist.isEmpty()) {
            return mapOf("message" to "未找到匹配歌曲（Shazam）")
        }

        // Prefers coverarthq, then background, then coverart; e.g. coverarthq "" and background
        // "x" give "x", and an all-blank result becomes null.
        val artworkUrl = track.optJSONObject("images")
            ?.let {
                it.optString("coverarthq", "").ifBlank {
                    it.optString("background", "").ifBlank { it.optString("coverart", "") }
                }
            }
            ?.trim()
            ?.ifEmpty { null }
            ?.takeIf { it.isNotBlank() }

        // sections may be null; each helper then returns null.
        val sections = track.optJSONArray("sections")
        val album = findSongMetadata(sections, "ALBUM")
        val releaseDate = findSongMetadata(sections, "RELEASED")
        val lyrics = findLyrics(sections)

        // Insertion order is kept, so the Shazam link precedes the Apple Music link.
        val links = linkedMapOf<String, String>()
        track.optString("url", "").trim().takeIf { it.isNotEmpty() }?.let {
            links["Shazam"] = it
        }
        findAppleMusicDeeplink(track)?.let { links["Apple Music"] = it }

        // title and artist may be empty strings, links may be empty, and the other values may be
        // null.
        return mapOf(
            "title" to title,
            "artist" to artist,
            "album" to album,
            "releaseDate" to releaseDate,
            "artworkUrl" to artworkUrl,
            "lyrics" to lyrics,
            "links" to links,
        )
    }

    /**
     * Only 16-bit PCM is accepted; any other encoding throws IllegalArgumentException before
     * conversion.
     */
    private fun toPcm16kMono(decoded: DecodedPcm): ByteArray {
        require(decoded.pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            "Only PCM16 is supported (got encoding=${decoded.pcmEncoding})"
        }

        val src = bytesToShortsLE(decoded.data)
        val mono = downmixToMono(src, decoded.channelCount)
        val resampled = resampleLinear(mono, decoded.sampleRate, 16_000)
        // Keep at most 12 seconds of audio
        val clipped = if (resampled.size > 16_000 * 12) resampled.copyOf(16_000 * 12) else resampled
        return shortsToBytesLE(clipped)
    }

    /**
     * The low byte is masked to unsigned and the high byte stays signed, so the sign carries over;
     * e.g. 0x34, 0xFF give 0xFF34 = −204. A trailing odd byte is dropped.
     */
    private fun bytesToShortsLE(bytes: ByteArray): ShortArray {
        val out = ShortArray(bytes.size / 2)
        var bi = 0
        for (i in out.indices) {
            out[i] = ((bytes[bi++].toInt() and 0xFF) or (bytes[bi++].toInt() shl 8)).toShort()
        }
        return out
    }

    /**
     * Inverse of bytesToShortsLE: low byte first, then high byte.
     */
    private fun shortsToBytesLE(samples: ShortArray): ByteArray {
        val out = ByteArray(samples.size * 2)
        var bi = 0
        for (s in samples) {
            val v = s.toInt()
            out[bi++] = (v and 0xFF).toByte()
            out[bi++] = ((v ushr 8) and 0xFF).toByte()
        }
        return out
    }

    /**
     * Averages each frame with integer division, truncating toward zero; e.g. stereo 1000 and −3
     * give 997 / 2 = 498. A trailing partial frame is dropped, and mono input is returned as the
     * same array.
     */
    private fun downmixToMono(interleaved: ShortArray, channelCount: Int): ShortArray {
        require(channelCount >= 1) { "channelCount must be >= 1" }
        if (channelCount == 1) return interleaved

        val frames = interleaved.size / channelCount
        val out = ShortArray(frames)
        var si = 0
        for (frame in 0 until frames) {
            var sum = 0
            repeat(channelCount) { sum += interleaved[si++].toInt() }
            out[frame] = (sum / channelCount).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /**
     * Linear interpolation. For 44100 to 16000 Hz, ratio is 2.75625 and output 1 reads position
     * 2.75625, i.e. input[2] plus 0.756 of the step to input[3]. Length is floor(size / ratio), at
     * least 1; equal rates or empty input return the input array.
     */
    private fun resampleLinear(input: ShortArray, inputRate: Int, outputRate: Int): ShortArray {
        require(inputRate > 0) { "sampleRate must be > 0" }
        require(outputRate > 0) { "sampleRate must be > 0" }
        if (inputRate == outputRate) return input
        if (input.isEmpty()) return input

        val ratio = inputRate.toDouble() / outputRate.toDouble()
        val outLen = max(1, floor(input.size / ratio).toInt())
        val out = ShortArray(outLen)

        for (i in 0 until outLen) {
            val srcPos = i * ratio
            // Clamping keeps both indices in range at the end of the input, where i1 would
            // otherwise pass the last sample.
            val i0 = srcPos.toInt().coerceAtMost(input.size - 1)
            val i1 = (i0 + 1).coerceAtMost(input.size - 1)
            val t = srcPos - i0
            val sample = input[i0] + (input[i1] - input[i0]) * t
            out[i] = sample.roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        return out
    }

    /**
     * Two fresh random UUIDs go into the path on each call, the first in upper case; the origin
     * defaults to the amp.shazam.com host.
     */
    private fun buildTagUrl(): String {
        val uuid1 = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        val uuid2 = UUID.randomUUID().toString()
        return System.getProperty(ORIGIN_PROPERTY, "https://amp.shazam.com") +
            "/discovery/v5/en/US/android/-/tag/$uuid1/$uuid2" +
            "?sync=true&webv3=true&sampling=true&connected=&shazamapiversion=v3&sharehub=true&video=v3"
    }

    /**
     * Uses only the first section whose type is LYRICS in any case and has a text array; blank
     * lines are dropped and the rest are joined with newlines. An all-blank section returns null
     * and ends the search.
     */
    private fun findLyrics(sections: JSONArray?): String? {
        if (sections == null) return null
        for (i in 0 until sections.length()) {
            val section = sections.optJSONObject(i) ?: continue
            val type = section.optString("type", "")
            if (type.uppercase(Locale.ROOT) != "LYRICS") continue

            val arr = section.optJSONArray("text") ?: continue
            val builder = StringBuilder()
            for (j in 0 until arr.length()) {
                val line = arr.optString(j, "").trim()
                if (line.isEmpty()) continue
                if (builder.isNotEmpty()) builder.append('\n')
                builder.append(line)
            }
            return builder.toString().ifBlank { null }
        }
        return null
    }

    /**
     * key must be upper case, since item titles are upper-cased before comparison. The first
     * matching item in any SONG section ends the search, returning its trimmed text, or null if
     * that text is blank.
     */
    private fun findSongMetadata(sections: JSONArray?, key: String): String? {
        if (sections == null) return null
        for (i in 0 until sections.length()) {
            val section = sections.optJSONObject(i) ?: continue
            val type = section.optString("type", "")
            if (type.uppercase(Locale.ROOT) != "SONG") continue

            val metadata = section.optJSONArray("metadata") ?: continue
            for (j in 0 until metadata.length()) {
                val item = metadata.optJSONObject(j) ?: continue
                val title = item.optString("title", "").uppercase(Locale.ROOT)
                if (title == key) {
                    return item.optString("text", "").trim().ifBlank { null }
                }
            }
        }
        return null
    }

    private fun findAppleMusicDeeplink(track: JSONObject): String? {
        val hub = track.optJSONObject("hub") ?: return null
        val options = hub.optJSONArray("options") ?: return null
        for (i in 0 until options.length()) {
            val option = options.optJSONObject(i) ?: continue
            val providerName = option.optString("providername", "").uppercase(Locale.ROOT)
            if (providerName != "APPLEMUSIC") continue

            val actions = option.optJSONArray("actions") ?: continue
            for (j in 0 until actions.length()) {
                val action = actions.optJSONObject(j) ?: continue
                val name = action.optString("name", "")
                if (name != "hub:applemusic:deeplink") continue

                val uri = action.optString("uri", "").trim()
                if (uri.isEmpty()) continue
                val idx = uri.indexOf("music.apple.com")
                if (idx < 0) return uri

                var parsed = uri.substring(idx)
                if (!parsed.startsWith("http")) parsed = "https://$parsed"
                val amp = parsed.indexOf("&")
                if (amp > 0) parsed = parsed.substring(0, amp)
                return parsed.trim().ifBlank { null }
            }
        }
        return null
    }
}
