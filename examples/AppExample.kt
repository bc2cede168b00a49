/*
 * Launches MainActivity under Robolectric and sends, in turn, the calls Dart would send for each
 * native feature, printing every reply, every call native code sends back, and the text shown in
 * overlay windows. All sections share one DartPlayer, built after the activity is set up so that
 * its Flutter engine exists. The ads section creates each ad on a per-type channel and then drives
 * it on a per-instance channel. The other sections go through MainActivity's app channel, with a
 * local HTTP server for the LX script and a local recognition server for song recognition.
 */
package com.syvovik.example

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import com.belmevia.sxwl_ads_plugin.SxwlAdPrevLoad
import com.sun.net.httpserver.HttpServer
import com.syvovik.ExternalAudioFloatingEntryActivity
import com.syvovik.MainActivity
import com.syvovik.recognizer.shazam.ShazamRecognizer
import com.syvovik.recognizer.shazam.VibraFp
import com.syvovik.stubs.RecognitionServer
import io.github.proify.lyricon.provider.LyriconFactory
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

/**
 * Starts the app under Robolectric and plays Dart's part: each job of the app is driven through
 * MainActivity's channel or the ads plugin's channels, and what comes back is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  /**
   * lateinit because the player needs the activity's Flutter engine, which exists only after
   * setup() in run().
   */
  private lateinit var dart: DartPlayer

  @Test
  fun run() {
    // Overlay permission is granted before any service starts, so services that check it can add
    // their windows.
    ShadowSettings.setCanDrawOverlays(true)
    // setup() drives the activity through creation, which is when configureFlutterEngine registers
    // the ads plugin and the app channel.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    dart = DartPlayer(activity, verbose = true)
    section("Ads plugin") { ads(activity) }
    section("Desktop lyric window") { desktopLyric() }
    section("Status bar lyric") { statusBarLyric() }
    section("External audio") { externalAudio() }
    section("Lyricon bridge") { lyricon() }
    section("LX script engine") { lxScripts() }
    section("Song recognition (Shazam)") { recognition() }
  }

  /**
   * Sections run in sequence and share the player's received list, so calls recorded in earlier
   * sections stay visible to later sent() checks.
   */
  private fun section(title: String, body: () -> Unit) {
    println("\n=== $title ===")
    body()
  }

  private fun ads(activity: MainActivity) {
    dart.call("com.belmevia.ad", "init", mapOf(
      "appId" to "demo-app", "rewardId" to "reward-spot", "interstitialId" to "interstitial-spot",
      "fullScreenId" to "fullscreen-spot", "userId" to "user-1"))
    val preload = SxwlAdPrevLoad.instance()
    // waitFor runs the main looper and pending services on each turn, so preload callbacks can
    // fire. It returns false after 10 s instead of throwing, so the next line then prints null or
    // false.
    dart.waitFor { preload.prevRewardAd?.isReady == true && preload.prevInterstitialAd?.isReady == true && preload.prevFullScreenAd?.isReady == true }
    println("preloaded: reward=${preload.prevRewardAd?.isReady} interstitial=${preload.prevInterstitialAd?.isReady} fullScreen=${preload.prevFullScreenAd?.isReady}")
    dart.call("com.belmevia.ad", "setGDPRStatus", mapOf("status" to "1"))
    // Each ad is created on "com.belmevia/<type>" and then driven on the instance channel, which
    // adds "." and the uniqId, e.g. "com.belmevia/reward.reward-1".
    for (type in listOf("reward", "interstitial")) {
      dart.call("com.belmevia/$type", "create", mapOf("uniqId" to "$type-1", "request" to mapOf("pid" to "$type-spot")))
      val channel = "com.belmevia/$type.$type-1"
      dart.call(channel, "load")
      // onAdSucceed arrives as a call from native code on the instance channel, so show is sent
      // only after loading has finished.
      dart.waitFor { "onAdSucceed" in dart.sent(channel) }
      dart.call(channel, "show")
    }
    dart.call("com.belmevia/splash", "create", mapOf("uniqId" to "splash-1", "title" to "SyvoVik", "desc" to "音乐", "request" to mapOf("pid" to "splash-spot")))
    dart.call("com.belmevia/splash.splash-1", "load")
    dart.waitFor { "onAdSucceed" in dart.sent("com.belmevia/splash.splash-1") }
    dart.call("com.belmevia/splash.splash-1", "show")
    // Banner and native ads show nothing on show(); their content appears when the plugin's
    // platform view is created for the same uniqId.
    for ((type, viewType) in listOf("banner" to "flutter_sxwl_ads_banner", "native" to "flutter_sxwl_ads_native")) {
      dart.call("com.belmevia/$type", "create", mapOf("uniqId" to "$type-1", "width" to 320.0, "height" to 50.0, "request" to mapOf("pid" to "$type-spot")))
      dart.call("com.belmevia/$type.$type-1", "load")
      dart.waitFor { "onAdSucceed" in dart.sent("com.belmevia/$type.$type-1") }
      // The uniqId in the creation arguments is what the view factory uses to find the loaded
      // instance.
      val view = dart.engine.platformViewRegistry.createView(activity, viewType, mapOf("uniqId" to "$type-1")).view as ViewGroup
      println("$viewType platform view shows: ${(view.getChildAt(0) as TextView).text}")
    }
  }

  private fun desktopLyric() {
    // 0xFFFFFFFF does not fit an Int, so it arrives as a Long, and startLyricOverlay's Number
    // branch converts it with toInt(), giving -1.
    dart.app("showLyricOverlay", mapOf("text" to "夜空中最亮的星", "textSizeSp" to 20.0, "colorArgb" to 0xFFFFFFFF, "lines" to 1, "clickable" to true))
    println("overlay shows: ${dart.overlayTexts()}")
    // The now position of 1500 ms lies halfway between the active word's 1000 and 2000 ms, which
    // matches an active progress of 0.5.
    dart.app("updateLyricOverlayText", mapOf("text" to "能否听清", "karaokeActiveStart" to 2, "karaokeActiveEnd" to 4,
      "karaokeFullyHighlightedEnd" to 2, "karaokeActiveProgress" to 0.5, "karaokeActiveStartPosMs" to 1000, "karaokeActiveEndPosMs" to 2000, "karaokeNowPosMs" to 1500))
    dart.app("updateLyricOverlayPlayback", mapOf("isPlaying" to true))
    dart.app("updateLyricOverlayConfig", mapOf("lines" to 2, "style" to "shadow", "colorArgb" to 0xFF00FF00))
    println("overlay shows: ${dart.overlayTexts()}")
    dart.app("hideLyricOverlay")
    println("after hide: ${dart.overlayTexts()}")
  }

  private fun statusBarLyric() {
    // 0xFFFFCC00 is a Long here, and MainActivity narrows it with toInt().
    dart.app("updateStatusBarLyric", mapOf("lyric" to "一行状态栏歌词", "isPlaying" to true, "title" to "Song",
      "overlayPosition" to "left", "overlayMaxChars" to 4, "overlayTextColorArgb" to 0xFFFFCC00))
    println("status bar overlay shows: ${dart.overlayTexts()}")
    dart.app("stopStatusBarLyric")
    println("after stop: ${dart.overlayTexts()}")
  }

  private fun externalAudio() {
    val uri = Uri.parse("file:///storage/x/track.m4a")
    // MediaInfo(3000, 0) registers the uri as a 3000 ms track with no preparation delay, so the
    // service's prepare() succeeds.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), ShadowMediaPlayer.MediaInfo(3000, 0))
    // The player service is started through the activity, so the code waits until waitFor has run
    // services and an overlay shows text.
    Robolectric.buildActivity(ExternalAudioFloatingEntryActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup()
    dart.waitFor { dart.overlayTexts().isNotEmpty() }
    println("floating player shows: ${dart.overlayTexts()}")
  }

  private fun lyricon() {
    dart.app("lyriconUpdateSong", mapOf("id" to "42", "name" to "晴天", "artist" to "周杰伦", "durationMs" to 269000,
      "lyrics" to listOf(mapOf("beginMs" to 0, "endMs" to 3000, "text" to "故事的小黄花", "translation" to "The little yellow flower",
        "words" to listOf(mapOf("text" to "故事", "beginMs" to 0, "endMs" to 1000), mapOf("text" to "的小黄花"))))))
    dart.app("lyriconSyncState", mapOf("isPlaying" to true, "positionMs" to 1234))
    // Reads the player of the last provider in LyriconFactory.providers.
    val player = LyriconFactory.providers.last().player
    println("Lyricon shows: ${player.song?.name} / ${player.song?.lyrics?.first()?.words} playing=${player.playing} position=${player.position} translation=${player.displayTranslation}")
  }

  private fun lxScripts() {
    // Port 0 lets the system choose a free port, which the script reads back through
    // server.address.port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/url") { exchange ->
      val body = """{"url":"http://127.0.0.1/music/${exchange.requestURI.query}.mp3"}""".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      // The script answers requests with the fetched body's url and declares source kw with action
      // musicUrl, which lxCallAction below asks for.
      val script = """
        lx.on(lx.EVENT_NAMES.request, function (req) {
          return new Promise(function (resolve, reject) {
            lx.request('http://127.0.0.1:${server.address.port}/url?' + req.info.musicInfo.id, { method: 'GET' }, function (err, resp, body) {
              if (err) return reject(err)
              resolve(body.url)
            })
          })
        })
        lx.send(lx.EVENT_NAMES.inited, { sources: { kw: { name: 'demo', type: 'music', actions: ['musicUrl'], qualitys: ['128k'] } } })
      """.trimIndent()
      dart.app("lxLoadScript", mapOf("id" to "demo", "name" to "Demo source", "script" to script))
      dart.app("lxCallAction", mapOf("action" to "musicUrl", "source" to "kw", "info" to mapOf("type" to "128k", "musicInfo" to mapOf("id" to "123"))))
      dart.app("lxDecodeScript", mapOf("script" to "eval('lx.send(lx.EVENT_NAMES.inited, {})')"))
      dart.app("lxEvalTransform", mapOf("transform" to "(d) => d.data.url", "responseText" to """{"data":{"url":"http://a/b.mp3"}}"""))
      // With page 1, the template's page expression evaluates page + 1, which is 2.
      dart.app("lxRenderTemplate", mapOf("templateJson" to """{"q":"{{ keyword }}","page":"{{ page + 1 }}"}""", "variablesJson" to """{"keyword":"晴天","page":1}"""))
    } finally {
      // Stopping in finally frees the port even when a call throws.
      server.stop(0)
    }
  }

  private fun recognition() {
    // 16000 samples per second, times 2 bytes per 16-bit mono sample, times 3 seconds, gives 96000
    // bytes.
    val pcm = ByteArray(16_000 * 2 * 3).also { bytes ->
      for (i in 0 until bytes.size / 2) {
        // A 440 Hz sine with amplitude 8000 is stored little-endian: the low byte first, then the
        // high byte from shr 8.
        val v = (Math.sin(2 * Math.PI * 440 * i / 16_000.0) * 8000).toInt()
        bytes[2 * i] = v.toByte()
        bytes[2 * i + 1] = (v shr 8).toByte()
      }
    }
    val file = File.createTempFile("recording", ".wav")
    // The temp file stays empty; ShadowMediaExtractor serves the PCM as one audio/raw track for
    // its path.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat("audio/raw", 16_000, 1), pcm)
    // The decoder copies input to output unchanged, so the recognizer decodes exactly pcm.
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
    RecognitionServer().use { server ->
      System.setProperty(ShazamRecognizer.ORIGIN_PROPERTY, server.origin())
      // The server is given the fingerprint of the same PCM, so the recognition of the recording
      // can match this track's JSON.
      server.addShazamTrack(VibraFp.fromSignedPcmI16(pcm, 16_000, 1), JSONObject()
        .put("key", "1").put("title", "A440").put("subtitle", "Tuning Fork").put("url", "https://www.shazam.com/track/1")
        .put("images", JSONObject().put("coverart", "https://img.example/a440.jpg"))
        .put("sections", JSONArray().put(JSONObject().put("type", "SONG").put("metadata", JSONArray()
          .put(JSONObject().put("title", "Album").put("text", "Tones")).put(JSONObject().put("title", "Released").put("text", "2026"))))))
      dart.app("recognizeShazam", mapOf("filePath" to file.path))
      // A path that does not exist takes the failure path, which MainActivity reports as
      // RECOGNIZE_ERROR.
      dart.app("recognizeShazam", mapOf("filePath" to "/no/such/recording.m4a"))
    }
  }
}
