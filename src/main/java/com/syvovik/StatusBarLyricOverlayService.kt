/*
 * Shows one line of lyric text in a system overlay window near the top of the screen, and the
 * window never takes focus or touch. Callers use startOrUpdate, which puts only the non-null
 * settings into an Intent and starts the service. onStartCommand passes each Intent to
 * showOrUpdate, which fills any missing extra with its default. On the first successful call it
 * adds the TextView to the WindowManager, and on later calls it updates that window's layout. The
 * textView and layoutParams fields hold the one live window between calls, and stop leads to
 * onDestroy, which removes it.
 */
package com.syvovik

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

/**
 * 状态栏歌词悬浮窗：在状态栏上方显示一行歌词，永不接收触摸。
 * 位置 left / center / right，水平偏移、顶部偏移、字号缩放、最大字数与颜色均可更新；
 * 参数为空时使用默认值。
 */
class StatusBarLyricOverlayService : Service() {
  /**
   * Set in onCreate, which runs before any onStartCommand, so showOrUpdate can normally rely on
   * it.
   */
  private var windowManager: WindowManager? = null
  /**
   * Non-null only after addView has succeeded; showOrUpdate checks it to choose between addView
   * and updateViewLayout.
   */
  private var textView: TextView? = null
  private var layoutParams: WindowManager.LayoutParams? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent != null) showOrUpdate(intent)
    // The system does not recreate the service on its own after killing it, so the lyric stays off
    // screen until the next startOrUpdate delivers an intent.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Removal errors are caught so teardown still clears the fields and reaches super.onDestroy.
    textView?.let { tv -> runCatching { windowManager?.removeView(tv) } }
    textView = null
    layoutParams = null
    super.onDestroy()
  }

  private fun showOrUpdate(intent: Intent) {
    // Without overlay permission nothing is shown; a later update tries again.
    if (!Settings.canDrawOverlays(this)) return
    val wm = windowManager ?: return
    val maxChars = intent.getIntExtra(EXTRA_MAX_CHARS, DEFAULT_MAX_CHARS)
    val scale = intent.getIntExtra(EXTRA_TEXT_SCALE_PERCENT, 100)
    // Reusing the existing view makes repeated updates change the same window instead of stacking
    // new ones.
    val tv = textView ?: TextView(this).apply {
      setSingleLine(true)
      setBackgroundColor(Color.TRANSPARENT)
    }
    tv.text = cutLyric(intent.getStringExtra(EXTRA_LYRIC).orEmpty(), maxChars)
    // The scale is a percentage of 12 sp: 150 gives 18 sp, and a missing extra gives 100, so 12
    // sp.
    tv.textSize = BASE_TEXT_SIZE_SP * scale / 100f
    tv.setTextColor(intent.getIntExtra(EXTRA_TEXT_COLOR_ARGB, Color.WHITE))

    // The params object is reused, but every field below is set again on each call, so a setting
    // left out of an update goes back to its default instead of keeping the previous value.
    val params = layoutParams ?: WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT
    )
    // Any value other than "left" or "right", including a missing one, centers the text; with
    // START or END, x is measured from that edge.
    params.gravity = Gravity.TOP or when (intent.getStringExtra(EXTRA_POSITION)) {
      "left" -> Gravity.START
      "right" -> Gravity.END
      else -> Gravity.CENTER_HORIZONTAL
    }
    val density = resources.displayMetrics.density
    // Offsets are converted from dp to px and truncated: 10 dp at density 2.75 gives 27.5, stored
    // as 27.
    params.x = (intent.getIntExtra(EXTRA_HORIZONTAL_OFFSET_DP, 0) * density).toInt()
    params.y = (intent.getIntExtra(EXTRA_TOP_OFFSET_DP, 0) * density).toInt()

    try {
      // The fields are assigned only after add or update succeeds, so a failed first add leaves
      // textView null and the next intent tries addView again.
      if (textView == null) wm.addView(tv, params) else wm.updateViewLayout(tv, params)
      textView = tv
      layoutParams = params
    } catch (_: Exception) {
    }
  }

  companion object {
    private const val BASE_TEXT_SIZE_SP = 12f
    private const val DEFAULT_MAX_CHARS = 30
    private const val EXTRA_LYRIC = "lyric"
    private const val EXTRA_POSITION = "position"
    private const val EXTRA_HORIZONTAL_OFFSET_DP = "horizontalOffsetDp"
    private const val EXTRA_TOP_OFFSET_DP = "topOffsetDp"
    private const val EXTRA_TEXT_SCALE_PERCENT = "textScalePercent"
    private const val EXTRA_MAX_CHARS = "maxChars"
    private const val EXTRA_TEXT_COLOR_ARGB = "textColorArgb"

    /** A lyric longer than maxChars keeps its first maxChars characters and gets an ellipsis. */
    private fun cutLyric(lyric: String, maxChars: Int): String =
      if (maxChars > 0 && lyric.length > maxChars) lyric.take(maxChars) + "…" else lyric

    /**
     * A null argument leaves its extra out, so the service uses the default for that setting; an
     * exception from startService is caught and the call just returns.
     */
    fun startOrUpdate(
      context: Context,
      lyric: String,
      position: String?,
      horizontalOffsetDp: Int?,
      topOffsetDp: Int?,
      textScalePercent: Int?,
      maxChars: Int?,
      textColorArgb: Int?
    ) {
      val intent = Intent(context, StatusBarLyricOverlayService::class.java)
        .putExtra(EXTRA_LYRIC, lyric)
      position?.let { intent.putExtra(EXTRA_POSITION, it) }
      horizontalOffsetDp?.let { intent.putExtra(EXTRA_HORIZONTAL_OFFSET_DP, it) }
      topOffsetDp?.let { intent.putExtra(EXTRA_TOP_OFFSET_DP, it) }
      textScalePercent?.let { intent.putExtra(EXTRA_TEXT_SCALE_PERCENT, it) }
      maxChars?.let { intent.putExtra(EXTRA_MAX_CHARS, it) }
      textColorArgb?.let { intent.putExtra(EXTRA_TEXT_COLOR_ARGB, it) }
      runCatching { context.startService(intent) }
    }

    /**
     * Stopping the service runs onDestroy, which takes the overlay window off screen.
     */
    fun stop(context: Context) {
      runCatching { context.stopService(Intent(context, StatusBarLyricOverlayService::class.java)) }
    }
  }
}
