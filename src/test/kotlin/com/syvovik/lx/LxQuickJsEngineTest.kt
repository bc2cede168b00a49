/*
 * Runs lx source scripts through the app channel against a local HTTP server created for each test
 * object. A script registers a request handler and sends inited, and lxLoadScript answers with an
 * empty string once it is loaded. lxCallAction then routes into that handler, which can call
 * lx.request against the server. The server records each X-Token header it receives and answers
 * with a JSON url built from the query string, so every result shows which request arrived. The
 * remaining tests exercise the decode, transform and template helpers, the logs, and the init
 * timeout.
 */
package com.syvovik.lx

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.syvovik.MainActivity
import com.syvovik.example.DartPlayer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LxQuickJsEngineTest {
  private val dart = DartPlayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  private val headers = ArrayList<String?>()
  /**
   * Port 0 lets the system choose a free port, and the url field reads it back; a backlog of 0
   * keeps the system default.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/url") { exchange ->
      headers.add(exchange.requestHeaders.getFirst("X-Token"))
      val body = """{"url":"http://127.0.0.1/music/${exchange.requestURI.query}.mp3"}""".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/url"

  @After
  fun stopServer() = server.stop(0)

  private fun load(script: String) = dart.app("lxLoadScript", mapOf("id" to "t", "name" to "Test", "script" to script))

  /**
   * The default musicInfo id "7" becomes the query of the handler's request.
   */
  private fun callAction(info: Map<String, Any?> = mapOf("musicInfo" to mapOf("id" to "7"))) =
    dart.app("lxCallAction", mapOf("action" to "musicUrl", "source" to "kw", "info" to info))

  /**
   * Wraps a handler body in a source that declares source kw with a musicUrl action, and announces
   * it with inited.
   */
  private fun sourceWith(handler: String) = """
    lx.on(lx.EVENT_NAMES.request, function (req) { $handler })
    lx.send(lx.EVENT_NAMES.inited, { sources: { kw: { name: 'kw', actions: ['musicUrl'] } } })
  """

  @Test
  fun scriptLoadsAndAnswersActionsThroughItsHttpRequests() {
    val loaded = load(sourceWith("""
      if (req.info.fail) return Promise.reject(new Error('no url for ' + req.source))
      return new Promise(function (resolve, reject) {
        lx.request('$url?' + req.info.musicInfo.id, { method: 'GET' }, function (err, resp, body) {
          if (err) return reject(err)
          resolve(body.url)
        })
      })"""))
    assertEquals("", loaded.value)
    // The lxOnInit call sent to Dart carries status true and the inited payload as a JSON string.
    val init = dart.received.single { it.second.method == "lxOnInit" }.second
    assertEquals(true, init.argument<Boolean>("status"))
    assertEquals("kw", JSONObject(init.argument<String>("info")!!).getJSONObject("sources").getJSONObject("kw").getString("name"))

    assertEquals("http://127.0.0.1/music/7.mp3", callAction().value)
    // The rejected Error's message is expected as the reply's error message.
    assertEquals("no url for kw", callAction(mapOf("fail" to true)).errorMessage)
  }

  @Test
  fun aPostWithoutBodyIsSentAndABadUrlIsAnsweredWithItsError() {
    // The outer POST has no body; the inner request uses an invalid URL, so its callback gets an
    // error.
    load(sourceWith("""
      return new Promise(function (resolve) {
        lx.request('$url?8', { method: 'POST' }, function (err, resp, body) {
          lx.request('no url', {}, function (badUrlError) { resolve(body.url + '|' + (badUrlError != null)) })
        })
      })"""))
    // The server's body and a non-null error for the bad URL must both arrive, joined by "|".
    assertEquals("http://127.0.0.1/music/8.mp3|true", callAction().value)
  }

  @Test
  fun aThrowingScriptReportsItsErrorAndLogsIt() {
    val loaded = load("throw new Error('broken source')")
    assertTrue((loaded.value as String).contains("broken source"))
    // The load failure is also logged, with the prefix "error: load script error".
    assertTrue((dart.app("lxGetLogs").value as List<*>).any { it.toString().startsWith("error: load script error") })
  }

  @Test
  fun decodeTransformAndTemplate() {
    // Decoding is expected to unwrap eval(...) into the script string it runs.
    val decoded = dart.app("lxDecodeScript", mapOf("script" to "eval('var decoded = 1')")).value as Map<*, *>
    assertEquals("var decoded = 1", decoded["script"])
    // The transform's result comes back JSON-encoded, hence the quoted string.
    assertEquals("\"http://a/b.mp3\"", dart.app("lxEvalTransform", mapOf("transform" to "(d) => d.data.url",
      "responseText" to """{"data":{"url":"http://a/b.mp3"}}""")).value)
    // A template that is only "{{ page + 1 }}" gives the number 2, while placeholders inside
    // longer text give text, as in the path.
    assertEquals("""{"q":"晴天","page":2,"path":"/s/晴天/2"}""", dart.app("lxRenderTemplate", mapOf(
      "templateJson" to """{"q":"{{ keyword }}","page":"{{ page + 1 }}","path":"/s/{{ keyword }}/{{ page + 1 }}"}""",
      "variablesJson" to """{"keyword":"晴天","page":1}""")).value)
    assertEquals("""["6-7","http://h/s?q=x"]""", dart.app("lxRenderTemplate", mapOf(
      "templateJson" to """["{{ a }}-{{ b }}", "{{ host }}/s?q={{ kw }}"]""",
      "variablesJson" to """{"a":6,"b":7,"host":"http://h","kw":"x"}""")).value)
    // A blank transform is refused with "empty transform".
    assertEquals("empty transform", dart.app("lxEvalTransform", mapOf("transform" to " ", "responseText" to "{}")).errorMessage)
  }

  @Test
  fun wrongKeysAndCancelledResponsesAreIgnored() {
    // The script calls __lx_native__ with a wrong key and then sets it to null before defining the
    // source; loading must still succeed.
    val loaded = load("__lx_native__('wrong-key', '__run_error__'); __lx_native__ = null;" + sourceWith("""
      var called = false
      var cancel = lx.request('$url?1', {}, function () { called = true })
      cancel()
      return new Promise(function (resolve) {
        lx.request('$url?2', {}, function () { resolve(called ? 'called' : 'ignored') })
      })"""))
    assertEquals("", loaded.value)
    assertEquals("ignored", callAction().value)
  }

  @Test
  fun aScriptThatNeverSendsInitedTimesOut() {
    val loaded = load("var quiet = true")
    assertTrue(!loaded.done)
    // Advancing main-looper time by 31 s must reach the init timeout, whose reply value is "init
    // timeout".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    assertTrue(dart.waitFor { loaded.done })
    assertEquals("init timeout", loaded.value)
  }

  @Test
  fun cryptoBufferUtilsAndHeaderSanitising() {
    // The joined results are checked in order against one expected string.
    load(sourceWith("""
      var b = lx.utils.buffer, c = lx.utils.crypto
      var key = b.from('0123456789abcdef')
      return new Promise(function (resolve) {
        lx.request('$url?3', { headers: { 'X-Token': 'a\nb\u00e9' } }, function () {
          resolve([c.md5('abc'), Array.prototype.join.call(b.from('AP8=', 'base64')), b.bufToString(b.from('hi'), 'hex'),
            b.bufToString(b.from('音乐'), 'utf8'), c.aesEncrypt(b.from('hello'), 'AES/ECB/PKCS5Padding', key, '').length,
            c.aesEncrypt(b.from('hello'), 'AES/ECB/PKCS5Padding', b.from('short'), '').length,
            c.rsaEncrypt(b.from('hello'), 'not a key').length,
            b.bufToString(c.aesEncrypt(b.from('hello'), 'aes-128-cbc', key, b.from('fedcba9876543210')), 'base64')].join('|'))
        })
      })"""))
    // A reference AES/CBC/PKCS5Padding encryption with the same key and IV; the script's
    // aes-128-cbc output must match it in base64.
    val cbc = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec("0123456789abcdef".toByteArray(), "AES"), IvParameterSpec("fedcba9876543210".toByteArray()))
    }
    val expected = Base64.getEncoder().encodeToString(cbc.doFinal("hello".toByteArray()))
    // Five bytes under AES/ECB pad out to one 16-byte block, while a short AES key or an invalid
    // RSA key gives a length of 0 rather than an error.
    assertEquals("900150983cd24fb0d6963f7d28e17f72|0,255|6869|音乐|16|0|0|$expected", callAction().value)
    // Each disallowed character is expected to arrive as an underscore, giving "a_b_", together
    // with a warn log.
    assertEquals(listOf<String?>("a_b_"), headers)
    assertTrue((dart.app("lxGetLogs").value as List<*>).any { it.toString().startsWith("warn: sanitize header 'X-Token'") })
  }
}
