/*
 * Runs synthetic tone recordings through the app's Shazam and Netease recognizers, with both
 * pointed at a local RecognitionServer through their origin properties. Each recording is
 * registered as a ShadowMediaExtractor track and passes through a raw decoder unchanged, so the
 * recognizers see the exact PCM that was generated. The Shazam tests cover a match, a miss, a
 * missing file, and the sample length sent after downmixing, resampling and clipping. The Netease
 * test plays the WebView's part on a background thread, which hands back a fingerprint the server
 * knows.
 */
package com.syvovik.recognizer

import android.media.AudioFormat
import android.media.MediaFormat
import android.webkit.WebView
import com.syvovik.MainActivity
import com.syvovik.example.DartPlayer
import com.syvovik.recognizer.netease.NeteaseRecognizer
import com.syvovik.recognizer.shazam.ShazamRecognizer
import com.syvovik.recognizer.shazam.VibraFp
import com.syvovik.stubs.RecognitionServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val dart = DartPlayer(activity)
  private val server = RecognitionServer()

  @Before
  fun setUp() {
    // The origins are set before each test, so both recognizers send their requests to the local
    // server.
    System.setProperty(ShazamRecognizer.ORIGIN_PROPERTY, server.origin())
    System.setProperty(NeteaseRecognizer.ORIGIN_PROPERTY, server.origin())
    // A decoder for "audio/raw" with 8192-byte buffers that copies each input buffer straight to
    // the output.
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
  }

  @After
  fun tearDown() = server.close()

  /** A recording of a tone as 16-bit PCM, registered with the device's media extractor. */
  private fun record(seconds: Int, rate: Int = 16_000, channels: Int = 1, encoding: Int? = null, pitch: Int = 440): Pair<String, ByteArray> {
    // Two bytes per sample: 3 s at 16 kHz mono is 96,000 bytes.
    val pcm = ByteArray(seconds * rate * channels * 2)
    for (i in 0 until pcm.size / 2) {
      // i / channels is the frame index, so every channel of a frame carries the same sample; the
      // amplitude is 8000.
      val v = (Math.sin(2 * Math.PI * pitch * (i / channels) / rate) * 8000).toInt()
      // The low byte comes first, so the samples are little-endian.
      pcm[2 * i] = v.toByte()
      pcm[2 * i + 1] = (v shr 8).toByte()
    }
    val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
    // The encoding key is set only when one is given, for example float, to test the refusal.
    encoding?.let { format.setInteger(MediaFormat.KEY_PCM_ENCODING, it) }
    // The temp file only supplies a unique path; the extractor's data comes from the track added
    // for that path.
    val path = File.createTempFile("recording", ".m4a").path
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm)
    return path to pcm
  }

  /**
   * Waits up to 30 s for the reply, because recognition runs through decoding and HTTP.
   */
  private fun recognize(method: String, path: String) = dart.app(method, mapOf("filePath" to path), 30_000)

  @Test
  fun shazamRecognizesAHeldRecordingOnly() {
    val (held, pcm) = record(3)
    // The server's track is keyed by a signature computed from the same PCM at 16 kHz mono, so
    // this recording matches.
    server.addShazamTrack(VibraFp.fromSignedPcmI16(pcm, 16_000, 1), JSONObject("""{"key":"1","title":"A440","subtitle":"Tuning Fork",
      "url":"https://www.shazam.com/track/1","images":{"coverart":"https://img/c.jpg","coverarthq":"https://img/hq.jpg"},
      "sections":[{"type":"SONG","metadata":[{"title":"Album","text":"Tones"},{"title":"Released","text":"2026"}]},
        {"type":"LYRICS","text":["la","","la la"]}],
      "hub":{"options":[{"providername":"applemusic","actions":[{"name":"hub:applemusic:deeplink",
        "uri":"intent://music.apple.com/us/album/tones?i=1&itscg=30200"}]}]}}"""))
    // Expected: the hq cover is preferred, the blank lyric line is dropped, and the intent
    // deeplink becomes an https link without its itscg parameter.
    assertEquals(mapOf("title" to "A440", "artist" to "Tuning Fork", "album" to "Tones", "releaseDate" to "2026",
      "artworkUrl" to "https://img/hq.jpg", "lyrics" to "la\nla la", "links" to mapOf("Shazam" to "https://www.shazam.com/track/1",
        "Apple Music" to "https://music.apple.com/us/album/tones?i=1")), recognize("recognizeShazam", held).value)
    // A tone at 880 Hz has no match, which is answered with a message map rather than an error.
    assertEquals(mapOf("message" to "未找到匹配歌曲（Shazam）"), recognize("recognizeShazam", record(3, pitch = 880).first).value)
    // A missing file is answered with the error code RECOGNIZE_ERROR.
    assertEquals("RECOGNIZE_ERROR", recognize("recognizeShazam", "/no/such/file.m4a").errorCode)
  }

  @Test
  fun shazamDownmixesResamplesClipsAndRefusesOtherEncodings() {
    recognize("recognizeShazam", record(1, rate = 44_100, channels = 2).first)
    // One second of 44.1 kHz stereo is still sent as 1000 ms after downmixing and resampling.
    assertEquals(1000, server.lastShazamRequest!!.getJSONObject("signature").getInt("samplems"))
    recognize("recognizeShazam", record(13).first)
    // 13 s of audio is cut to 12,000 ms.
    assertEquals(12_000, server.lastShazamRequest!!.getJSONObject("signature").getInt("samplems"))
    val refused = recognize("recognizeShazam", record(1, encoding = AudioFormat.ENCODING_PCM_FLOAT).first)
    assertTrue(refused.errorMessage!!.startsWith("Only PCM16 is supported"))
  }

  @Test
  fun neteaseRecognizesWithTheFingerprintTheWebViewGives() {
    val (path, _) = record(3)
    server.addNeteaseSong("FP-1", JSONObject("""{"id":5,"name":"晴天","ar":[{"name":"周杰伦"},{"name":"合唱"}],"al":{"name":"叶惠美","picUrl":"https://img/p.jpg"}}"""))
    // The two songs use different JSON shapes: ar/al in one and artists/album in the other.
    server.addNeteaseSong("FP-2", JSONObject("""{"name":"七里香","artists":[{"name":"周杰伦"}],"album":{"name":"七里香"}}"""))
    // Artists are joined with " & ", a link is given only where an id exists, and artworkUrl is
    // null without a picUrl.
    val expected = listOf(
      mapOf("title" to "晴天", "artist" to "周杰伦 & 合唱", "album" to "叶惠美", "artworkUrl" to "https://img/p.jpg",
        "links" to mapOf("网易云音乐" to "https://music.163.com/song?id=5")),
      mapOf("title" to "七里香", "artist" to "周杰伦", "album" to "七里香", "artworkUrl" to null, "links" to mapOf<String, String>()))
    for ((i, song) in expected.withIndex()) {
      // This Reply only serves as a done flag shared with the background thread.
      val reply = DartPlayer.Reply()
      Thread {
        // Polls every 5 ms until the main call below returns.
        while (!reply.done) {
          Thread.sleep(5)
          // The WebView's part: the page finishes, then the AFP script hands the fingerprint to AfpBridge.
          val engine = ReflectionHelpers.getField<Any?>(activity, "afpEngine") ?: continue
          val webView = ReflectionHelpers.getField<WebView>(engine, "webView")
          shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
          val bridge = shadowOf(webView).getJavascriptInterface("AfpBridge")
          // A null pending means the bridge has no request waiting yet.
          if (ReflectionHelpers.getField<Any?>(bridge, "pending") == null) continue
          // Returns the fingerprint whose number matches the loop index, FP-1 then FP-2.
          bridge.javaClass.getMethod("onSuccess", String::class.java).apply { isAccessible = true }.invoke(bridge, "FP-${i + 1}")
          break
        }
      }.start()
      // Setting done here stops the polling thread once the reply is in.
      val result = dart.call(MainActivity.CHANNEL, "recognizeNetease", mapOf("filePath" to path), 30_000).also { reply.done = true }
      assertEquals(song, result.value)
    }
  }
}
