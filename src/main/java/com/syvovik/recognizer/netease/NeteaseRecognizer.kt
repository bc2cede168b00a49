/*
 * Identifies a song from an audio file by fingerprinting a short clip and sending it to an audio
 * match endpoint. recognize decodes the file to PCM and converts it to 16-bit mono at 8 kHz. It
 * turns the first 3 seconds into little-endian float32 bytes in Base64, gets a fingerprint from
 * NcmAfpEngine, and sends that fingerprint as query parameters of an empty POST. The JSON reply is
 * reduced to a map with title, artist, album, artworkUrl and links. When nothing usable comes
 * back, the map holds only a message. HTTP errors, empty bodies and fingerprint failures throw
 * instead.
 */
package com.syvovik.recognizer.netease

import android.util.Base64
import com.syvovik.recognizer.shazam.AudioPcmDecoder
import com.syvovik.recognizer.shazam.DecodedPcm
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object NeteaseRecognizer {
    /** System property naming the origin of the audio match endpoint. */
    const val ORIGIN_PROPERTY = "syvovik.netease.origin"

    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .build()

    fun recognize(
        filePath: String,
        afp: NcmAfpEngine,
    ): Map<String, Any?> {
        val decoded = AudioPcmDecoder.decodeToPcm(filePath)
        val pcm8kMono = decoded.toPcm8kMono()
        val floatBytesB64 = pcm8kMono.toFloatSamples().floatSamplesToBase64()
        // This blocks the calling thread for up to 23 seconds inside the engine: 5 seconds for
        // page readiness plus 18 seconds for the callback.
        val fp = afp.generateFingerprint(floatBytesB64).trim()
        if (fp.isBlank()) throw IllegalStateException("Failed to create fingerprint (AFP)")

        // The duration parameter comes from the same constant that fixes the sample count, not
        // from the decoded file's length.
        val url = fp.buildMatchUrl(durationSeconds = fingerprintSeconds)
        val request =
            Request.Builder()
                .url(url)
                .addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
                )
                .addHeader("Origin", "https://music.163.com")
                .addHeader("Referer", "https://music.163.com/")
                .post(ByteArray(0).toRequestBody(null, 0, 0))
                .build()

        val jsonText =
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}: ${resp.message}")
                resp.body?.string() ?: throw IllegalStateException("Empty response body")
            }

        val root = JSONObject(jsonText)
        // A missing data object, or a missing or empty result array, returns a message-only map
        // rather than throwing. Only the first result is ever used.
        val data = root.optJSONObject("data") ?: return mapOf("message" to "识别失败：返回为空（网易云）")
        val resultArray = data.optJSONArray("result")
        if (resultArray == null || resultArray.length() <= 0) return mapOf("message" to "未找到匹配歌曲（网易云）")

        val first = resultArray.optJSONObject(0) ?: return mapOf("message" to "未找到匹配歌曲（网易云）")
        val song = first.optJSONObject("song") ?: return mapOf("message" to "未找到匹配歌曲（网易云）")
        val title = song.optString("name", "").trim()
        val artist = song.parseArtists().trim()
        // A song with a blank name is still returned if it has an artist, and the reverse also
        // holds. Only both being blank counts as no match.
        if (title.isBlank() && artist.isBlank()) return mapOf("message" to "未找到匹配歌曲（网易云）")

        // Album and artists are each read under two keys, album or al here and artists or ar
        // below, taking whichever key is present first.
        val album = song.optJSONObject("album") ?: song.optJSONObject("al")
        val albumName = album?.optString("name", "")?.trim()?.takeIf { it.isNotBlank() }
        val artworkUrl = album?.optString("picUrl", "")?.trim()?.takeIf { it.isNotBlank() }

        val links = LinkedHashMap<String, String>()
        val songId = song.optLong("id", -1L)
        // optLong yields -1 when id is missing, so the link is added only for a positive id.
        if (songId > 0) links["网易云音乐"] = "https://music.163.com/song?id=$songId"

        return mapOf(
            "title" to title,
            "artist" to artist,
            "album" to albumName,
            "artworkUrl" to artworkUrl,
            "links" to links,
        )
    }

    private const val fingerprintSeconds = 3
    private const val targetSampleRate = 8000
    /**
     * 3 s × 8000 Hz = 24000 samples, the fixed length handed to the fingerprint function.
     */
    private const val expectedSamples: Int = fingerprintSeconds * targetSampleRate

    private fun String.buildMatchUrl(durationSeconds: Int): HttpUrl {
        // A hyphen-free random UUID has 32 hex characters, and the first 16 become the session id.
        val sessionId = UUID.randomUUID().toString().replace("-", "").take(16).ifBlank { "0123456789abcdef" }
        // The system property, when set, replaces the default origin, and the API path segments
        // are appended to whichever origin is used.
        return System.getProperty(ORIGIN_PROPERTY, "https://interface.music.163.com").toHttpUrl().newBuilder()
            .addPathSegments("api/music/audio/match")
            .addQueryParameter("sessionId", sessionId)
            .addQueryParameter("algorithmCode", "shazam_v2")
            .addQueryParameter("duration", durationSeconds.toString())
            .addQueryParameter("rawdata", this)
            .addQueryParameter("times", "1")
            .addQueryParameter("decrypt", "1")
            .build()
    }

    private fun JSONObject.parseArtists(): String {
        // Non-blank names are joined with " & ", so [A, blank, B] gives "A & B". If no entry has a
        // name, the single artist object's name is used; otherwise the result is an empty string.
        val artists = optJSONArray("artists") ?: optJSONArray("ar")
        if (artists != null && artists.length() > 0) {
            val names =
                buildList {
                    for (i in 0 until artists.length()) {
                        val a = artists.optJSONObject(i) ?: continue
                        val name = a.optString("name", "").trim()
                        if (name.isNotBlank()) add(name)
                    }
                }
            if (names.isNotEmpty()) return names.joinToString(" & ")
        }
        return optJSONObject("artist")?.optString("name", "")?.trim().orEmpty()
    }

    private fun FloatArray.floatSamplesToBase64(): String {
        // Each float takes four little-endian bytes. 24000 samples make 96000 bytes, which become
        // 128000 Base64 characters.
        val buffer = ByteBuffer.allocate(this.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (v in this) buffer.putFloat(v)
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
    }

    private fun ShortArray.toFloatSamples(): FloatArray {
        // The output is always 24000 samples long. Shorter input is padded with silence, and
        // longer input is cut to its first 3 seconds.
        val out = FloatArray(expectedSamples)
        val n = minOf(this.size, out.size)
        // Dividing by 32768 maps -32768..32767 onto -1.0..about 0.99997.
        for (i in 0 until n) out[i] = (this[i] / 32768f).coerceIn(-1f, 1f)
        return out
    }

    private fun DecodedPcm.toPcm8kMono(): ShortArray {
        val shorts = data.bytesToShortsLE()
        val mono = shorts.downmixToMono(channelCount)
        return mono.resampleLinear(sampleRate, targetSampleRate)
    }

    private fun ByteArray.bytesToShortsLE(): ShortArray {
        // size / 2 rounds down, so an odd trailing byte is dropped.
        val out = ShortArray(size / 2)
        var byteOffset = 0
        var sampleOffset = 0
        while (sampleOffset < out.size) {
            val lo = this[byteOffset++].toInt() and 0xFF
            // The high byte keeps its sign through toInt, so the bytes FF 80 become -32513.
            val hi = this[byteOffset++].toInt() shl 8
            out[sampleOffset++] = (hi or lo).toShort()
        }
        return out
    }

    private fun ShortArray.downmixToMono(channelCount: Int): ShortArray {
        if (channelCount < 1) throw IllegalArgumentException("channelCount must be >= 1")
        if (channelCount == 1) return this
        // Samples are interleaved by frame. A trailing partial frame is dropped, and integer
        // division of the channel sum truncates toward zero.
        val frames = this.size / channelCount
        val out = ShortArray(frames)
        var i = 0
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channelCount) sum += this[i++].toInt()
            out[f] = (sum / channelCount).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    private fun ShortArray.resampleLinear(
        inputRate: Int,
        outputRate: Int,
    ): ShortArray {
        if (inputRate <= 0 || outputRate <= 0) throw IllegalArgumentException("sampleRate must be > 0")
        // For equal rates or empty input, the receiver itself is returned, not a copy.
        if (inputRate == outputRate) return this
        if (this.isEmpty()) return this
        val ratio = inputRate.toDouble() / outputRate.toDouble()
        // At 48000 Hz to 8000 Hz the ratio is 6.0, so 48000 input samples give 8000 outputs. The
        // max keeps at least one output for very short input.
        val outLen = max(1, floor(this.size / ratio).toInt())
        val out = ShortArray(outLen)
        for (i in 0 until outLen) {
            val srcPos = i * ratio
            val srcIndex = min(this.size - 1, srcPos.toInt())
            val next = min(this.size - 1, srcIndex + 1)
            // Each output interpolates between its two nearest inputs; for example, srcPos 6.5
            // mixes samples 6 and 7 equally. At the last index, next equals srcIndex, so the final
            // sample is repeated.
            val frac = srcPos - srcIndex
            val a = this[srcIndex]
            val b = this[next]
            val value = (a + (b - a) * frac)
            out[i] = value.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }
}
