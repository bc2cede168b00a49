/*
 * Runs user JavaScript in QuickJS on one dedicated handler thread and bridges it to Android in
 * both directions: the script reaches native code through global functions registered in
 * createEnv, and native code calls the script's __lx_native__ function, with a per-engine random
 * key passed each way. loadScript builds a fresh context, evaluates the script and reports the
 * script's init result through onDone on the main thread. callAction sends a request into the
 * script and matches the answer by request key in pendingScriptCalls. HTTP requests asked for by
 * the script run on OkHttp, are tracked in pendingHttpCalls for cancelling, and their results are
 * posted back to the JS thread. QuickJS contexts are created, used and destroyed only on that JS
 * thread, and a second context serves transform and template rendering apart from the script.
 */
package com.syvovik.lx

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.whl.quickjs.android.QuickJSLoader
import com.whl.quickjs.wrapper.QuickJSContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LxQuickJsEngine(
  private val context: Context,
) {
  /**
   * Host callbacks; every one is invoked on the JS thread, not the main thread, so a UI listener
   * has to switch threads itself.
   */
  interface NativeEventSink {
    fun onInit(status: Boolean, info: JSONObject?, errorMessage: String?)
    fun onLog(level: String, message: String)
    fun onUpdateAlert(log: String, updateUrl: String?, name: String?)
  }

  /**
   * Optional; while null, console output still goes to the log buffer and init state is still
   * stored, but nothing is forwarded.
   */
  var eventSink: NativeEventSink? = null
  /**
   * Info from the script's latest init call, cleared when loadScript starts; written on the JS
   * thread and readable from any thread.
   */
  @Volatile var lastInitInfo: JSONObject? = null
    private set
  /**
   * Null means no init has been reported since the last loadScript reset, which is how loadScript
   * and its timeout tell a pending init from a finished one.
   */
  @Volatile private var lastInitStatus: Boolean? = null
  @Volatile private var lastInitError: String? = null
  /**
   * Set only when init did not arrive while the script was being evaluated; whichever of the init
   * call or the timeout runs first takes it and clears it, so onDone fires once.
   */
  @Volatile private var pendingInitCallback: ((String) -> Unit)? = null
  @Volatile private var pendingInitTimeoutRunnable: Runnable? = null

  /**
   * This single looper serializes every use of the QuickJS contexts, which must not be touched
   * from any other thread.
   */
  private val jsThread = HandlerThread("LxQuickJs").apply { start() }
  private val jsHandler = Handler(jsThread.looper)
  private val mainHandler = Handler(Looper.getMainLooper())

  private var jsContext: QuickJSContext? = null
  /**
   * Created lazily by the first evalTransform or renderTemplateObject and shared by both; kept
   * apart from the script context so their globals never mix, and its __th_ globals are
   * overwritten on each call.
   */
  private var tunehubTransformContext: QuickJSContext? = null
  private var inited = false
  /**
   * Fixed for the engine's lifetime; passed to lx_setup and sent as the first argument of every
   * callJs, and __lx_native_call__ ignores calls whose first argument differs.
   */
  private var key: String = UUID.randomUUID().toString()

  /**
   * Waiting callAction callers keyed by requestKey; concurrent because callAction inserts from the
   * caller's thread while the JS thread removes.
   */
  private val pendingScriptCalls = ConcurrentHashMap<String, PendingResult>()
  /**
   * Keyed by the script's requestKey so cancelRequest and destroy can cancel the call; each OkHttp
   * callback removes its entry.
   */
  private val pendingHttpCalls = ConcurrentHashMap<String, Call>()

  private val http = OkHttpClient.Builder().build()

  /**
   * Guarded by synchronizing on the list itself, since console callbacks on the JS thread and
   * OkHttp callback threads both append.
   */
  private val logs = ArrayList<String>()

  fun clearLogs() {
    synchronized(logs) { logs.clear() }
  }

  /**
   * Example: with 250 entries and max 200, from is 50 and a copy of entries 50 to 249 is returned;
   * the copy keeps later trimming from affecting the caller.
   */
  fun getLogsSnapshot(max: Int = 200): List<String> {
    synchronized(logs) {
      if (logs.isEmpty()) return emptyList()
      val from = if (logs.size > max) logs.size - max else 0
      return logs.subList(from, logs.size).toList()
    }
  }

  /**
   * Example of the trim: at 401 entries the next push drops the oldest 200, leaving 201, then
   * appends, giving 202.
   */
  private fun pushLog(level: String, message: String) {
    synchronized(logs) {
      // keep a bounded buffer
      if (logs.size > 400) logs.subList(0, 200).clear()
      logs.add("$level: $message")
    }
  }

  /**
   * quitSafely still runs this cleanup because it is already due, while delayed messages with
   * future times, such as script timers and the init timeout, are dropped.
   */
  fun destroy() {
    jsHandler.post {
      try { jsContext?.destroy() } catch (_: Exception) {}
      jsContext = null
      try { tunehubTransformContext?.destroy() } catch (_: Exception) {}
      tunehubTransformContext = null
      // Callers still waiting get an error, and requests in flight are cancelled.
      pendingScriptCalls.values.forEach { it.onError("engine destroyed") }
      pendingScriptCalls.clear()
      pendingHttpCalls.values.forEach { it.cancel() }
      pendingHttpCalls.clear()
      clearLogs()
    }
    jsThread.quitSafely()
  }

  /**
   * TuneHub transform: applies a JavaScript function to the response text
   * (parsed as JSON when possible) and returns the result as JSON.
   */
  fun evalTransform(
    transform: String,
    responseText: String,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
  ) {
    // Runs on the JS thread, and onSuccess and onError are also invoked there.
    jsHandler.post {
      try {
        ensureRuntime()
        var ctx = tunehubTransformContext
        if (ctx == null) {
          ctx = QuickJSContext.create()
          tunehubTransformContext = ctx
        }

        // Expects function expression text such as "x => x.items"; it is wrapped in parentheses
        // and called with the parsed input, so a statement or a non-function throws and arrives at
        // onError.
        val code = transform.trim()
        if (code.isEmpty()) {
          onError("empty transform")
          return@post
        }

        // Parse the input (falling back to the raw text) and call the transform on it.
        ctx.evaluate(
          """
          globalThis.__th_in = (function(raw){
            try { return JSON.parse(raw); } catch(e) { return raw; }
          })(${JSONObject.quote(responseText)});
          globalThis.__th_out = ($code)(globalThis.__th_in);
          """.trimIndent(),
        )
        // Example: input '{"items":[1,2]}' with "x => x.items" gives "[1,2]"; a result that is not
        // a String, as when the transform returns undefined, is reported as "null".
        val outStr = ctx.evaluate("JSON.stringify(globalThis.__th_out)") as? String
        if (outStr == null) {
          onSuccess("null")
          return@post
        }
        // Validate it is JSON
        try {
          // nextValue serves only as a check; on success outStr is passed on unchanged.
          JSONTokener(outStr).nextValue()
          onSuccess(outStr)
        } catch (_: Exception) {
          // If user returned a plain string, wrap it as JSON string
          onSuccess(JSONObject.quote(outStr))
        }
      } catch (e: Exception) {
        // JavaScript exceptions raised by evaluate and failures of the runtime loader both land
        // here.
        onError(e.message ?: "evalTransform error")
      }
    }
  }

  /**
   * TuneHub request template engine:
   * - Accepts a JSON object/array template that may contain JS expressions in `{{ ... }}`.
   * - Renders expressions against `variablesJson`.
   * - Returns rendered JSON.
   */
  fun renderTemplateObject(
    templateJson: String,
    variablesJson: String,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
  ) {
    // Same thread and shared context as evalTransform; the callbacks also run on the JS thread.
    jsHandler.post {
      try {
        ensureRuntime()
        var ctx = tunehubTransformContext
        if (ctx == null) {
          ctx = QuickJSContext.create()
          tunehubTransformContext = ctx
        }

        // Both inputs enter the script as quoted string literals and are parsed inside JavaScript,
        // so neither is spliced in as code; a template that is not JSON is rendered as one plain
        // string, and variables that fail to parse become {}.
        val tpl = JSONObject.quote(templateJson)
        val vars = JSONObject.quote(variablesJson)

        // With vars {"page":2}, "{{page}}" renders as the number 2 and "p={{page}}" as "p=2". For
        // "{{a}}-{{b}}" the whole-string pattern captures "a}}-{{b", which contains "}}", so it
        // falls through to piecewise replacement. A failing expression yields null for a whole
        // string and '' inside text; arrays and objects are walked recursively, and other values
        // pass through unchanged.
        ctx.evaluate(
          """
          globalThis.__th_tpl = (function(raw){
            try { return JSON.parse(raw); } catch(e) { return raw; }
          })($tpl);
          globalThis.__th_vars = (function(raw){
            try { return JSON.parse(raw); } catch(e) { return {}; }
          })($vars);

          globalThis.__th_evalExpr = function(expr){
            // Evaluate JS expression with vars in scope.
            // eslint-disable-next-line no-new-func
            const fn = new Function('vars', 'with(vars){ return (' + expr + '); }');
            return fn(globalThis.__th_vars);
          };

          globalThis.__th_renderStr = function(s){
            if (typeof s !== 'string') return s;
            if (s.indexOf('{{') < 0) return s;
            const trimmed = s.trim();
            const full = trimmed.match(/^\{\{([\s\S]+?)\}\}$/);
            if (full && full[1].indexOf('}}') < 0) {
              try {
                const v = globalThis.__th_evalExpr(full[1]);
                return v === undefined ? null : v;
              } catch(e) {
                return null;
              }
            }
            return s.replace(/\{\{([\s\S]+?)\}\}/g, function(_, expr){
              try{
                const v = globalThis.__th_evalExpr(expr);
                return (v === null || v === undefined) ? '' : String(v);
              }catch(e){
                return '';
              }
            });
          };

          globalThis.__th_walk = function(x){
            if (x === null || x === undefined) return x;
            if (typeof x === 'string') return globalThis.__th_renderStr(x);
            if (Array.isArray(x)) return x.map(globalThis.__th_walk);
            if (typeof x === 'object') {
              const out = {};
              for (const k in x) out[k] = globalThis.__th_walk(x[k]);
              return out;
            }
            return x;
          };

          globalThis.__th_rendered = globalThis.__th_walk(globalThis.__th_tpl);
          """.trimIndent(),
        )

        // As in evalTransform, a stringify result that is not a String is reported as "null"; the
        // output is not re-validated here.
        val outStr = ctx.evaluate("JSON.stringify(globalThis.__th_rendered)") as? String
        if (outStr == null) {
          onSuccess("null")
          return@post
        }
        onSuccess(outStr)
      } catch (e: Exception) {
        onError(e.message ?: "renderTemplateObject error")
      }
    }
  }

  /**
   * A null result makes createEnv return false.
   */
  private fun preloadScript(): String? {
    return try {
      val input = context.assets.open("script/user-api-preload.js")
      val buffer = ByteArray(input.available())
      input.read(buffer)
      input.close()
      String(buffer, StandardCharsets.UTF_8)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Called before every context creation.
   */
  private fun ensureRuntime() {
    QuickJSLoader.init()
  }

  /**
   * Must run on the JS thread. Order: destroy the old context, create a new one, attach the
   * console, read the preload, register the native bindings, evaluate the preload, then call
   * lx_setup. Returns false only when the preload cannot be read, and then jsContext is the new
   * context without bindings or preload.
   */
  private fun createEnv(
    id: String,
    name: String,
    description: String,
    version: String,
    author: String,
    homepage: String,
    rawScript: String,
  ): Boolean {
    ensureRuntime()
    clearLogs()
    jsContext?.destroy()
    jsContext = QuickJSContext.create()
    inited = false

    // Console output goes to both the buffer and the sink; clearLogs above leaves the buffer
    // holding only this script's output.
    jsContext?.setConsole(object : QuickJSContext.Console {
      override fun log(info: String) {
        pushLog("log", info)
        eventSink?.onLog("log", info)
      }
      override fun info(info: String) {
        pushLog("info", info)
        eventSink?.onLog("info", info)
      }
      override fun warn(info: String) {
        pushLog("warn", info)
        eventSink?.onLog("warn", info)
      }
      override fun error(info: String) {
        pushLog("error", info)
        eventSink?.onLog("error", info)
      }
    })

    val preload = preloadScript() ?: return false

    // Script-to-native entry taking (key, action, data); a wrong key or missing action is ignored,
    // data defaults to "", and null is always returned because answers travel back through callJs.
    jsContext!!.globalObject.setProperty("__lx_native_call__") { args ->
      val nativeKey = args.getOrNull(0) as? String ?: return@setProperty null
      if (nativeKey != key) return@setProperty null
      val action = args.getOrNull(1) as? String ?: return@setProperty null
      val data = args.getOrNull(2) as? String ?: ""
      handleNativeCall(action, data)
      null
    }

    // UTF-8 bytes encoded as Base64 without line breaks; "" on failure.
    jsContext!!.globalObject.setProperty("__lx_native_call__utils_str2b64") { args ->
      try {
        val input = args.getOrNull(0) as? String ?: ""
        Base64.encodeToString(input.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
      } catch (_: Exception) { "" }
    }

    // Returns the text of a JavaScript array literal of signed byte values, since Byte.toInt keeps
    // the sign: bytes 1 and 200 give "[1,-56]"; input that is not valid Base64 gives "[]".
    jsContext!!.globalObject.setProperty("__lx_native_call__utils_b642buf") { args ->
      try {
        val input = args.getOrNull(0) as? String ?: ""
        val raw = Base64.decode(input.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        val jsArray = StringBuilder("[")
        for (i in raw.indices) {
          jsArray.append(raw[i].toInt())
          if (i < raw.size - 1) jsArray.append(",")
        }
        jsArray.append("]")
        jsArray.toString()
      } catch (_: Exception) { "[]" }
    }

    // The input is URL-decoded before hashing, so "a%20b" and "a+b" both hash as "a b"; the digest
    // is written as lowercase hex, two digits per byte, and any failure such as a malformed escape
    // returns "".
    jsContext!!.globalObject.setProperty("__lx_native_call__utils_str2md5") { args ->
      try {
        val input = args.getOrNull(0) as? String ?: ""
        val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          URLDecoder.decode(input, StandardCharsets.UTF_8)
        } else {
          @Suppress("DEPRECATION") URLDecoder.decode(input, "UTF-8")
        }
        val digest = MessageDigest.getInstance("MD5").digest(decoded.toByteArray(StandardCharsets.UTF_8))
        buildString {
          digest.forEach { b -> append(String.format("%02x", b)) }
        }
      } catch (_: Exception) { "" }
    }

    // The local key here is the script's argument, not the engine's key field; any exception
    // returns "" to the script instead of throwing in JavaScript.
    jsContext!!.globalObject.setProperty("__lx_native_call__utils_aes_encrypt") { args ->
      try {
        val buffer = args.getOrNull(0) as? String ?: ""
        val key = args.getOrNull(1) as? String ?: ""
        val iv = args.getOrNull(2) as? String ?: ""
        val mode = args.getOrNull(3) as? String ?: "AES"
        AES.encrypt(buffer, key, iv, mode)
      } catch (_: Exception) { "" }
    }

    jsContext!!.globalObject.setProperty("__lx_native_call__utils_rsa_encrypt") { args ->
      try {
        val buffer = args.getOrNull(0) as? String ?: ""
        val key = args.getOrNull(1) as? String ?: ""
        val algorithm = args.getOrNull(2) as? String ?: "RSA/ECB/NoPadding"
        RSA.encryptToBase64(buffer, key, algorithm)
      } catch (_: Exception) { "" }
    }

    // Without a numeric id nothing is scheduled; the delay defaults to 0.
    jsContext!!.globalObject.setProperty("__lx_native_call__set_timeout") { args ->
      try {
        val timeoutId = (args.getOrNull(0) as? Number)?.toLong() ?: return@setProperty null
        val delayMs = (args.getOrNull(1) as? Number)?.toLong() ?: 0L
        val timerContext = jsContext
        jsHandler.postDelayed({
          // The timer fires on jsHandler, the same thread that owns the context, and the id is
          // narrowed to Int when sent back. A timer of a script since replaced is dropped.
          if (jsContext === timerContext) callJs("__set_timeout__", timeoutId.toInt())
        }, delayMs)
      } catch (_: Exception) {}
      null
    }

    // The bindings above are registered before the preload is evaluated so they exist while it
    // runs; lx_setup must be defined by the preload and receives the key first, then the metadata
    // and the raw script.
    jsContext!!.evaluate(preload)
    // executeJavaScript equivalent
    jsContext!!.globalObject.getJSFunction("lx_setup").call(
      key,
      id,
      name,
      description,
      version,
      author,
      homepage,
      rawScript,
    )
    return true
  }

  /**
   * Reports through onDone on the main thread, with "" for success and an error message otherwise.
   */
  fun loadScript(scriptInfo: Map<String, Any?>, onDone: (String) -> Unit) {
    jsHandler.post {
      // Clearing init state before the new context is built keeps an init from the previous script
      // from being taken for this one, and removes any earlier timeout.
      lastInitStatus = null
      lastInitInfo = null
      lastInitError = null
      pendingInitCallback = null
      pendingInitTimeoutRunnable?.let { jsHandler.removeCallbacks(it) }
      pendingInitTimeoutRunnable = null
      val scriptId = scriptInfo["id"] as? String ?: ""
      val name = scriptInfo["name"] as? String ?: "Unknown"
      val description = scriptInfo["description"] as? String ?: ""
      val version = scriptInfo["version"] as? String ?: ""
      val author = scriptInfo["author"] as? String ?: ""
      val homepage = scriptInfo["homepage"] as? String ?: ""
      val rawScript = scriptInfo["script"] as? String ?: ""

      if (!createEnv(scriptId, name, description, version, author, homepage, rawScript)) {
        mainHandler.post { onDone("create JavaScript Env failed") }
        return@post
      }

      try {
        // The script may call init while it is being evaluated, because native calls run on this
        // same thread; that is why lastInitStatus is checked right after.
        jsContext!!.evaluate(rawScript)
        // Use the init status if the script already reported it while loading.
        val initStatus = lastInitStatus
        if (initStatus != null) {
          if (initStatus) mainHandler.post { onDone("") }
          else mainHandler.post { onDone(lastInitError ?: "init failed") }
          return@post
        }

        // Wait for init callback (async safe). Callback runs on jsHandler thread.
        pendingInitCallback = { err ->
          mainHandler.post { onDone(err) }
        }
        // The timeout and the init handler both run on the JS thread, so only one of them consumes
        // the callback. An init arriving after the timeout still updates the stored state and the
        // sink, but onDone is not called again.
        pendingInitTimeoutRunnable = Runnable {
          // If still pending on timeout, clear and report
          val cb = pendingInitCallback
          if (cb != null && lastInitStatus == null) {
            pendingInitCallback = null
            cb("init timeout")
          }
        }
        jsHandler.postDelayed(pendingInitTimeoutRunnable!!, 30_000L)
      } catch (e: Exception) {
        // Tells the script side that loading failed; any failure of that call is ignored so onDone
        // is still reached.
        try { callJs("__run_error__") } catch (_: Exception) {}
        pushLog("error", "load script error: ${e.message}")
        mainHandler.post { onDone(e.message ?: "load script error") }
      }
    }
  }

  /**
   * Replaces the current script context with a new one for this script, so a previously loaded
   * script is gone afterwards, and reports the longest string the script passed to eval or
   * Function, trimmed, or null when there was none. The second argument is "" on success,
   * otherwise a message; both arrive on the main thread, and init state is left untouched.
   */
  fun decodeScript(scriptInfo: Map<String, Any?>, onDone: (String?, String?) -> Unit) {
    jsHandler.post {
      val scriptId = scriptInfo["id"] as? String ?: ""
      val name = scriptInfo["name"] as? String ?: "Unknown"
      val description = scriptInfo["description"] as? String ?: ""
      val version = scriptInfo["version"] as? String ?: ""
      val author = scriptInfo["author"] as? String ?: ""
      val homepage = scriptInfo["homepage"] as? String ?: ""
      val rawScript = scriptInfo["script"] as? String ?: ""

      if (!createEnv(scriptId, name, description, version, author, homepage, rawScript)) {
        mainHandler.post { onDone(null, "create JavaScript Env failed") }
        return@post
      }

      try {
        // Hook eval/Function to capture the longest code string passed to them.
        jsContext!!.evaluate(
          """
          ;(function(){
            try{
              globalThis.__lx_last_eval_code = '';
              const _eval = globalThis.eval;
              if (typeof _eval === 'function') {
                globalThis.eval = function(code){
                  try{
                    if (typeof code === 'string' && code.length > globalThis.__lx_last_eval_code.length) globalThis.__lx_last_eval_code = code;
                  }catch(e){}
                  return _eval(code);
                };
              }
              const _Function = globalThis.Function;
              if (typeof _Function === 'function') {
                globalThis.Function = function(){
                  try{
                    const body = arguments.length ? arguments[arguments.length - 1] : '';
                    if (typeof body === 'string' && body.length > globalThis.__lx_last_eval_code.length) globalThis.__lx_last_eval_code = body;
                  }catch(e){}
                  // @ts-ignore
                  return _Function.apply(this, arguments);
                };
              }
            }catch(e){}
          })();
          """.trimIndent(),
        )
        // Evaluate the script itself.
        jsContext!!.evaluate(rawScript)
        val s = jsContext!!.evaluate("globalThis.__lx_last_eval_code") as? String
        val decoded = s?.trim()?.takeIf { it.isNotEmpty() }
        mainHandler.post { onDone(decoded, "") }
      } catch (e: Exception) {
        pushLog("error", "decode script error: ${e.message}")
        mainHandler.post { onDone(null, e.message ?: "decode script error") }
      }
    }
  }

  /**
   * The callbacks are registered before posting so the script's answer cannot arrive before
   * registration. The answer comes through the "response" native call matched by requestKey, and
   * the callbacks run on the JS thread; there is no timeout, and destroy fails whatever is still
   * waiting.
   */
  fun callAction(
    action: String,
    source: String,
    infoJson: JSONObject,
    onSuccess: (Any?) -> Unit,
    onError: (String) -> Unit,
  ) {
    val requestKey = UUID.randomUUID().toString()
    pendingScriptCalls[requestKey] = PendingResult(onSuccess, onError)

    // Sent to the script as {requestKey, data: {source, action, info}}.
    val callInfo = JSONObject().apply {
      put("requestKey", requestKey)
      put("data", JSONObject().apply {
        put("source", source)
        put("action", action)
        put("info", infoJson)
      })
    }
    jsHandler.post {
      try {
        callJs("request", callInfo)
      } catch (e: Exception) {
        // Removed so that no entry is left waiting for an answer that will never come.
        pendingScriptCalls.remove(requestKey)
        onError(e.message ?: "call error")
      }
    }
  }

  /**
   * Native-to-script direction, run on the JS thread; returns null without calling anything when
   * there is no context. JSONObject and JSONArray are sent as their text and other values via
   * JSONObject.wrap, so a timer id of 7 goes as "7".
   */
  private fun callJs(action: String, data: Any? = null): Any? {
    val ctx = jsContext ?: return null
    val fn = ctx.globalObject.getJSFunction("__lx_native__")
    return if (data == null) {
      fn.call(key, action)
    } else {
      val dataStr = when (data) {
        is JSONObject -> data.toString()
        is JSONArray -> data.toString()
        else -> JSONObject.wrap(data).toString()
      }
      fn.call(key, action, dataStr)
    }
  }

  /**
   * Runs on the JS thread while script code is executing; any exception, such as malformed JSON
   * data, is logged and swallowed so nothing is thrown back into the script.
   */
  private fun handleNativeCall(action: String, data: String) {
    try {
      when (action) {
        "request" -> {
          val obj = JSONObject(data)
          // A request that cannot be built, such as one with a malformed URL, is answered with its
          // error so the script does not wait forever.
          try { handleJsHttpRequest(obj) } catch (e: Exception) { sendJsHttpResponse(obj.optString("requestKey"), e.message ?: "request error", null) }
        }
        "cancelRequest" -> {
          // data is the raw requestKey, and unknown keys are ignored; a cancelled OkHttp call ends
          // in onFailure, so the script still gets an error response.
          pendingHttpCalls.remove(data)?.cancel()
        }
        "response" -> {
          // Answers a callAction; unknown or already answered keys are dropped because remove
          // returns null.
          val obj = JSONObject(data)
          val responseKey = obj.optString("requestKey")
          val status = obj.optBoolean("status", false)
          val pending = pendingScriptCalls.remove(responseKey) ?: return
          if (status) pending.onSuccess(obj.opt("result"))
          else pending.onError(obj.optString("errorMessage", "failed"))
        }
        "init" -> {
          // This can arrive during loadScript's evaluate or later, and both cases are handled
          // here.
          val obj = JSONObject(data)
          val status = obj.optBoolean("status", false)
          val info = obj.optJSONObject("info")
          val err = obj.optString("errorMessage", null)
          // Store for the loadScript() waiter
          lastInitStatus = status
          lastInitInfo = info
          lastInitError = err
          // The timeout is cancelled and the callback cleared before it is invoked, so it fires
          // once.
          pendingInitTimeoutRunnable?.let { jsHandler.removeCallbacks(it) }
          pendingInitTimeoutRunnable = null
          pendingInitCallback?.let {
            pendingInitCallback = null
            if (status) it("")
            else it(err ?: "init failed")
          }
          eventSink?.onInit(status, info, err)
        }
        "showUpdateAlert" -> {
          val obj = JSONObject(data)
          // log defaults to ""; updateUrl and name may be null.
          eventSink?.onUpdateAlert(obj.optString("log", ""), obj.optString("updateUrl", null), obj.optString("name", null))
        }
        else -> Log.d("LxQuickJs", "Unknown native call: $action")
      }
    } catch (e: Exception) {
      Log.e("LxQuickJs", "handleNativeCall error: ${e.message}")
      pushLog("error", "handleNativeCall error: ${e.message}")
    }
  }

  /**
   * Reads {requestKey, url, options} with defaults GET, a 15000 ms limit on the whole call, and
   * redirects followed unless follow_max is 0 or less; only whether it is above zero is used. Runs
   * on the JS thread up to enqueue, while the callbacks run on OkHttp threads. A build failure
   * such as a bad URL is thrown to the caller's catch.
   */
  private fun handleJsHttpRequest(obj: JSONObject) {
    val requestKey = obj.optString("requestKey")
    val url = obj.optString("url")
    val options = obj.optJSONObject("options") ?: JSONObject()

    val method = options.optString("method", "GET").uppercase(Locale.ROOT)
    val headers = options.optJSONObject("headers")
    val binary = options.optBoolean("binary", false)
    val timeoutMs = options.optLong("timeout", 15000L)
    val followMax = options.optInt("follow_max", 5)

    // newBuilder shares the base client's connection pool and dispatcher.
    val client = http.newBuilder()
      .followRedirects(followMax > 0)
      .callTimeout(Duration.ofMillis(timeoutMs))
      .build()

    val reqBuilder = Request.Builder().url(url)

    // A header OkHttp rejects is retried once after sanitizing; if it is still rejected or becomes
    // empty it is dropped, and a warning is logged either way.
    headers?.keys()?.forEach { key ->
      val raw = headers.optString(key)
      try {
        reqBuilder.addHeader(key, raw)
      } catch (e: IllegalArgumentException) {
        val sanitized = sanitizeHeaderValue(raw)
        try {
          if (sanitized.isNotEmpty()) reqBuilder.addHeader(key, sanitized)
        } catch (_: Exception) {}
        pushLog("warn", "sanitize header '$key': '$raw' -> '$sanitized' (${e.message})")
      }
    }

    // form wins when both form and body are given, and its fields are sent URL-encoded via
    // FormBody.
    val body: RequestBody? = when {
      options.has("form") -> {
        val form = options.optJSONObject("form") ?: JSONObject()
        val builder = FormBody.Builder()
        form.keys().forEach { k -> builder.add(k, form.optString(k)) }
        builder.build()
      }
      options.has("body") -> {
        val b = options.opt("body")
        // The content type is read from the headers already added and defaults to
        // application/json; an unparsable type gives a null media type.
        val contentType = reqBuilder.build().header("Content-Type") ?: "application/json"
        val mediaType = contentType.toMediaTypeOrNull()
        val text = when (b) {
          is JSONObject -> b.toString()
          is JSONArray -> b.toString()
          else -> b?.toString() ?: ""
        }
        text.toRequestBody(mediaType)
      }
      else -> null
    }

    // GET and HEAD are always sent without a body, even when one was given.
    reqBuilder.method(
      method,
      when (method) {
        "GET", "HEAD" -> null
        // OkHttp refuses a POST, PUT or PATCH without a body, so an empty one stands in.
        else -> body ?: ByteArray(0).toRequestBody()
      },
    )

    val call = client.newCall(reqBuilder.build())
    // Registered before enqueue so a cancelRequest arriving right after can find the call.
    pendingHttpCalls[requestKey] = call

    call.enqueue(object : Callback {
      // Runs on an OkHttp thread; the reply reaches the JS thread through sendJsHttpResponse.
      override fun onFailure(call: Call, e: IOException) {
        pendingHttpCalls.remove(requestKey)
        pushLog("error", "http request failed: ${e.message}")
        sendJsHttpResponse(requestKey, e.message ?: "network error", null)
      }

      override fun onResponse(call: Call, response: Response) {
        pendingHttpCalls.remove(requestKey)
        // Names are lowercased, and for a repeated header response.header returns the last value,
        // so one value is kept per name.
        val respHeaders = JSONObject()
        response.headers.names().forEach { name ->
          respHeaders.put(name.lowercase(Locale.ROOT), response.header(name))
        }

        val respObj = JSONObject()
        respObj.put("statusCode", response.code)
        respObj.put("statusMessage", response.message)
        respObj.put("headers", respHeaders)

        // A connection lost while the body is read is answered as a failure, like onFailure.
        if (binary) {
          // Binary bodies are sent as Base64 with the bodyBase64 flag so the script can tell which
          // encoding it got.
          val bytes = try { response.body?.bytes() ?: ByteArray(0) } catch (e: IOException) { return onFailure(call, e) }
          respObj.put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
          respObj.put("bodyBase64", true)
        } else {
          val text = try { response.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
          respObj.put("body", text)
        }

        // The URL after any redirects; ok is true for 2xx codes.
        respObj.put("url", response.request.url.toString())
        respObj.put("ok", response.isSuccessful)
        pushLog("info", "http response ${response.code} ${response.request.url}")
        sendJsHttpResponse(requestKey, null, respObj)
      }
    })
  }

  /**
   * Keeps printable ASCII and tab and replaces every other character, including non-ASCII letters,
   * with '_', then trims: "a\r\nb " becomes "a__b".
   */
  private fun sanitizeHeaderValue(input: String): String {
    if (input.isEmpty()) return ""
    val sb = StringBuilder(input.length)
    for (ch in input) {
      val ok = (ch.code >= 0x20 && ch.code < 0x7F) || ch.code == 0x09
      sb.append(if (ok) ch else '_')
    }
    return sb.toString().trim()
  }

  /**
   * Called from OkHttp threads and from the JS thread; the message is built on the caller's thread
   * and delivered on the JS thread, with both error and response always present as JSONObject.NULL
   * when absent.
   */
  private fun sendJsHttpResponse(requestKey: String, error: String?, response: JSONObject?) {
    val respMsg = JSONObject().apply {
      put("requestKey", requestKey)
      if (error != null) put("error", error) else put("error", JSONObject.NULL)
      if (response != null) put("response", response) else put("response", JSONObject.NULL)
    }
    jsHandler.post {
      try {
        // The preview holds up to 160 characters with newlines escaped to keep one log line; for
        // binary bodies it shows Base64.
        val bodyStr = response?.optString("body", "") ?: ""
        val preview = bodyStr.take(160)
        pushLog("debug", "deliver http response to js requestKey=$requestKey error=${error ?: "null"} bodyPreview=${preview.replace("\n", "\\n")}")
        callJs("response", respMsg)
      } catch (e: Exception) {
        Log.e("LxQuickJs", "sendJsHttpResponse failed: ${e.message}")
        pushLog("error", "sendJsHttpResponse failed: ${e.message}")
      }
    }
  }

  /**
   * The callbacks of one callAction, held until the script answers or the engine is destroyed.
   */
  data class PendingResult(
    val onSuccess: (Any?) -> Unit,
    val onError: (String) -> Unit,
  )
}
