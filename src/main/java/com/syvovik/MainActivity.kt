/*
 * Hosts the Flutter UI, registers the ads plugin, and routes each call on CHANNEL to a native
 * feature. onMethodCall turns non-map arguments into an empty map. Lyric overlay calls become
 * intents to LyricOverlayService, and status bar and Lyricon calls go to lazily built managers. LX
 * calls share one lazily built QuickJS engine whose events are posted back to Dart on the main
 * thread. Recognition runs on one background thread, with replies posted to the main looper.
 * onDestroy detaches the channel, destroys the LX engine and stops the recognition thread.
 */
package com.syvovik

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.belmevia.sxwl_ads_plugin.SxwlAdsPlugin
import com.syvovik.lx.LxQuickJsEngine
import com.syvovik.recognizer.netease.NcmAfpEngine
import com.syvovik.recognizer.netease.NeteaseRecognizer
import com.syvovik.recognizer.shazam.ShazamRecognizer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用入口：注册广告插件，并通过一个 MethodChannel 让 Dart 驱动各个原生功能。
 */
class MainActivity : FlutterActivity() {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread runs recognitions one at a time, in the order they arrive.
   */
  private val recognizerExecutor = Executors.newSingleThreadExecutor()
  private var channel: MethodChannel? = null
  /**
   * The managers are built on first use, with the application context, so they do not hold the
   * activity.
   */
  private val statusBarLyricManager by lazy { StatusBarLyricManager(applicationContext) }
  private val lyriconBridgeManager by lazy { LyriconBridgeManager(applicationContext) }
  private var lxEngine: LxQuickJsEngine? = null
  private var afpEngine: NcmAfpEngine? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // As Flutter's generated plugin registrant does.
    flutterEngine.plugins.add(SxwlAdsPlugin())
    channel = MethodChannel(flutterEngine.dartExecutor, CHANNEL).apply {
      setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }
  }

  override fun onDestroy() {
    channel?.setMethodCallHandler(null)
    lxEngine?.destroy()
    lxEngine = null
    recognizerExecutor.shutdownNow()
    super.onDestroy()
  }

  private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
    when (call.method) {
      "showLyricOverlay" -> startLyricOverlay(LyricOverlayService.ACTION_SHOW, args, result)
      "hideLyricOverlay" -> startLyricOverlay(LyricOverlayService.ACTION_HIDE, args, result)
      "updateLyricOverlayText" -> startLyricOverlay(LyricOverlayService.ACTION_UPDATE_TEXT, args, result)
      "updateLyricOverlayConfig" -> startLyricOverlay(LyricOverlayService.ACTION_UPDATE_CONFIG, args, result)
      "updateLyricOverlayPlayback" -> startLyricOverlay(LyricOverlayService.ACTION_UPDATE_PLAYBACK, args, result)
      "updateStatusBarLyric" -> {
        // Missing or mistyped values become null or defaults. Numbers are accepted as any Number,
        // so a Long from Dart is narrowed with toInt().
        statusBarLyricManager.updateLyric(
          lyric = args["lyric"] as? String ?: "",
          isPlaying = args["isPlaying"] == true,
          title = args["title"] as? String,
          artist = args["artist"] as? String,
          album = args["album"] as? String,
          delayMs = (args["delayMs"] as? Number)?.toInt(),
          overlayPosition = args["overlayPosition"] as? String,
          overlayHorizontalOffsetDp = (args["overlayHorizontalOffsetDp"] as? Number)?.toInt(),
          overlayTopOffsetDp = (args["overlayTopOffsetDp"] as? Number)?.toInt(),
          overlayTextScalePercent = (args["overlayTextScalePercent"] as? Number)?.toInt(),
          overlayMaxChars = (args["overlayMaxChars"] as? Number)?.toInt(),
          overlayTextColorArgb = (args["overlayTextColorArgb"] as? Number)?.toInt()
        )
        result.success(null)
      }
      "stopStatusBarLyric" -> {
        statusBarLyricManager.stop(args["title"] as? String, args["artist"] as? String, args["album"] as? String)
        result.success(null)
      }
      "lyriconUpdateSong" -> {
        lyriconBridgeManager.updateSong(args)
        result.success(null)
      }
      "lyriconSyncState" -> {
        lyriconBridgeManager.syncState(
          isPlaying = args["isPlaying"] == true,
          positionMs = (args["positionMs"] as? Number)?.toLong() ?: 0L,
          displayTranslation = args["displayTranslation"] as? Boolean,
          displayRoma = args["displayRoma"] as? Boolean
        )
        result.success(null)
      }
      "lyriconUpdateTextFallback" -> {
        lyriconBridgeManager.updateTextFallback(
          text = args["text"] as? String ?: "",
          isPlaying = args["isPlaying"] == true,
          positionMs = (args["positionMs"] as? Number)?.toLong()
        )
        result.success(null)
      }
      "lyriconStop" -> {
        lyriconBridgeManager.stop()
        result.success(null)
      }
      "lxLoadScript" -> lx().loadScript(stringKeys(args)) { result.success(it) }
      "lxCallAction" -> lx().callAction(
        action = args["action"] as? String ?: "",
        source = args["source"] as? String ?: "",
        infoJson = JSONObject(args["info"] as? Map<*, *> ?: emptyMap<Any, Any>()),
        onSuccess = { value ->
          val out = if (value is JSONObject || value is JSONArray) value.toString() else value
          mainHandler.post { result.success(out) }
        },
        onError = { message -> mainHandler.post { result.error("LX_ERROR", message, null) } }
      )
      "lxDecodeScript" -> lx().decodeScript(stringKeys(args)) { script, error ->
        result.success(mapOf("script" to script, "error" to error))
      }
      "lxEvalTransform" -> lx().evalTransform(
        args["transform"] as? String ?: "",
        args["responseText"] as? String ?: "",
        { json -> mainHandler.post { result.success(json) } },
        { message -> mainHandler.post { result.error("LX_ERROR", message, null) } }
      )
      "lxRenderTemplate" -> lx().renderTemplateObject(
        args["templateJson"] as? String ?: "",
        args["variablesJson"] as? String ?: "",
        { json -> mainHandler.post { result.success(json) } },
        { message -> mainHandler.post { result.error("LX_ERROR", message, null) } }
      )
      "lxGetLogs" -> result.success(lx().getLogsSnapshot())
      "lxClearLogs" -> {
        lx().clearLogs()
        result.success(null)
      }
      "recognizeShazam" -> recognize(result) { ShazamRecognizer.recognize(args["filePath"] as String) }
      "recognizeNetease" -> {
        // The engine builds a WebView, so it is made here on the main thread.
        val afp = afpEngine ?: NcmAfpEngine(this, AFP_WASM_ASSET, AFP_JS_ASSET).also { afpEngine = it }
        recognize(result) { NeteaseRecognizer.recognize(args["filePath"] as String, afp) }
      }
      else -> result.notImplemented()
    }
  }

  /** The call's arguments become the service's extras, as the types it reads them with. */
  private fun startLyricOverlay(action: String, args: Map<*, *>, result: MethodChannel.Result) {
    val intent = Intent(this, LyricOverlayService::class.java).setAction(action)
    // Non-string keys and values of other types, such as lists, maps or null, are dropped.
    for ((k, v) in args) {
      val key = k as? String ?: continue
      when {
        // The float check comes first: textSizeSp 20.0 becomes 20.0f, while a fraction under
        // another key, e.g. 0.5, would become 0 through toInt().
        key in FLOAT_EXTRAS && v is Number -> intent.putExtra(key, v.toFloat())
        v is Boolean -> intent.putExtra(key, v)
        v is Number -> intent.putExtra(key, v.toInt())
        v is String -> intent.putExtra(key, v)
      }
    }
    startService(intent)
    // The reply comes right after startService, before the service has handled the intent.
    result.success(null)
  }

  private fun recognize(result: MethodChannel.Result, task: () -> Map<String, Any?>) {
    recognizerExecutor.execute {
      // runCatching turns any exception from the task, including failed casts, into the error
      // reply below.
      val outcome = runCatching(task)
      mainHandler.post {
        outcome.fold(
          { result.success(it) },
          { result.error("RECOGNIZE_ERROR", it.message ?: it.toString(), null) }
        )
      }
    }
  }

  /**
   * Built on the first LX call and kept until onDestroy; the event sink is attached before the
   * engine is stored and used.
   */
  private fun lx(): LxQuickJsEngine = lxEngine ?: LxQuickJsEngine(applicationContext).also { engine ->
    engine.eventSink = object : LxQuickJsEngine.NativeEventSink {
      override fun onInit(status: Boolean, info: JSONObject?, errorMessage: String?) =
        sendToDart("lxOnInit", mapOf("status" to status, "info" to info?.toString(), "errorMessage" to errorMessage))

      override fun onLog(level: String, message: String) =
        sendToDart("lxOnLog", mapOf("level" to level, "message" to message))

      override fun onUpdateAlert(log: String, updateUrl: String?, name: String?) =
        sendToDart("lxOnUpdateAlert", mapOf("log" to log, "updateUrl" to updateUrl, "name" to name))
    }
    lxEngine = engine
  }

  private fun sendToDart(method: String, arguments: Any?) {
    // Posting lets engine callbacks from any thread reach the channel on the main thread.
    mainHandler.post { channel?.invokeMethod(method, arguments) }
  }

  private fun stringKeys(args: Map<*, *>): Map<String, Any?> =
    args.entries.associate { it.key.toString() to it.value }

  companion object {
    const val CHANNEL = "com.syvovik/app"
    // NetEase's AFP scripts are NetEase's own; a device build adds them under assets/.
    private const val AFP_WASM_ASSET = "ncm/afp_wasm.js"
    private const val AFP_JS_ASSET = "ncm/afp.js"
    /**
     * Extras under these keys are read as floats by the service, so startLyricOverlay sends their
     * numbers with toFloat().
     */
    private val FLOAT_EXTRAS = setOf(
      LyricOverlayService.EXTRA_TEXT_SIZE_SP,
      LyricOverlayService.EXTRA_KARAOKE_ACTIVE_PROGRESS,
      LyricOverlayService.EXTRA_KARAOKE_PLAYBACK_SPEED
    )
  }
}
