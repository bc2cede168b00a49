package com.syvovik.example

import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.syvovik.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Plays Dart's part against the Flutter stand-in: sends calls on a channel and waits for the
 * answer, running the main looper meanwhile; keeps (and prints) what native code sends to Dart.
 * Meanwhile it also plays Android's part for services: a started service is created once and gets
 * each start; a stopped one, or one that stopped itself, is destroyed.
 */
class DartPlayer(activity: MainActivity, private val verbose: Boolean = false) {
  /**
   * Filled by whichever MethodChannel.Result callback runs. If none ran before the timeout, done
   * stays false and toString shows success(null).
   */
  class Reply {
    var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun toString() = when {
      notImplemented -> "notImplemented"
      errorCode != null -> "error($errorCode: $errorMessage)"
      else -> "success($value)"
    }
  }

  val engine = activity.flutterEngine
  /**
   * Every call native code sends to Dart, in arrival order, for the whole run.
   */
  val received = ArrayList<Pair<String, MethodCall>>()
  private val services = HashMap<String, ServiceController<out Service>>()
  /**
   * Counts starts across all services, so the first start gets 1.
   */
  private var startId = 0

  init {
    engine.dartExecutor.setDartReceiver { channel, call ->
      received.add(channel to call)
      if (verbose) println("  native -> Dart [$channel] ${call.method} ${call.arguments ?: ""}")
    }
  }

  /** Sends a call from Dart and waits (up to timeoutMs of real time) for its reply. */
  fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
    val reply = Reply()
    engine.dartExecutor.dartCall(channel, method, args, object : MethodChannel.Result {
      override fun success(result: Any?) { reply.value = result; reply.done = true }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply.errorCode = errorCode; reply.errorMessage = errorMessage; reply.done = true
      }
      override fun notImplemented() { reply.notImplemented = true; reply.done = true }
    })
    waitFor(timeoutMs) { reply.done }
    if (verbose) println("Dart -> [$channel] $method ${args ?: ""}\n  = $reply")
    return reply
  }

  fun app(method: String, args: Any? = null, timeoutMs: Long = 10_000) =
    call(MainActivity.CHANNEL, method, args, timeoutMs)

  /** The calls native code sent on a channel, by method name. */
  fun sent(channel: String): List<String> = received.filter { it.first == channel }.map { it.second.method }

  @Suppress("UNCHECKED_CAST")
  fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get() as T?

  private fun runServices() {
    val android = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
      // Each start intent is taken from the queue once. A service is created on its first start
      // and reused for later starts.
      val intent = android.nextStartedService ?: break
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      val controller = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    // Stops are handled after starts. A service started and stopped in the same pass still gets
    // its start before it is destroyed.
    while (true) {
      val intent = android.nextStoppedService ?: break
      services.remove(intent.component!!.className)?.destroy()
    }
    // A service that called stopSelf is destroyed and forgotten, so its next start builds a new
    // instance.
    services.entries.removeIf { (_, controller) ->
      shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
    }
  }

  /** The overlay windows that the app's services show. */
  fun overlayWindows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java))
      .views.filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  fun overlayTexts(): List<String> = overlayWindows().flatMap { textsIn(it) }

  /**
   * Collects texts depth-first in child order. Image buttons are not TextViews and add nothing.
   */
  private fun textsIn(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
    else -> emptyList()
  }

  /**
   * The condition is checked at least once, even with a timeout of 0. On timeout this returns
   * false rather than failing.
   */
  fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      // The main looper is idled and services are run before each check.
      shadowOf(Looper.getMainLooper()).idle()
      runServices()
      if (condition()) return true
      if (System.currentTimeMillis() > deadline) return false
      // Short sleeps let work on other threads, such as recognition or the local HTTP server, move
      // on.
      Thread.sleep(5)
    }
  }
}
