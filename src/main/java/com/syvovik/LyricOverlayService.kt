/*
 * Shows song lyrics in a floating system window drawn over other apps, driven entirely by intents
 * sent to this started service. onStartCommand routes each action to showIfPermitted, hide,
 * updateText, updateConfig or the karaoke animator. These share the mutable config, the current
 * text, the karaoke payload and the window views, which exist only while showing is true. A long
 * press starts a drag that switches the window to absolute top-left coordinates and saves them to
 * SharedPreferences alongside the config. Karaoke coloring is redrawn through spans on every
 * animator frame, and the optional control strip sends media-button key events.
 */
package com.syvovik

import android.animation.ValueAnimator
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ReplacementSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * 桌面悬浮歌词服务。
 *
 * 说明：
 * - 依赖 SYSTEM_ALERT_WINDOW 权限。
 * - 支持动态更新：文本、offset/padding、字号、行数、颜色、Style、点击控制条与水平定位（Left/Center/Right 对应负/0/正 padding）。
 * - 支持卡拉OK模式：根据当前字索引与播放进度填充颜色。
 */
class LyricOverlayService : Service() {
  /**
   * Live overlay settings, loaded from SharedPreferences in onCreate and saved again after every
   * intent that changes them. The sign of paddingDp also picks the horizontal anchor: negative
   * anchors left, positive anchors right, zero centers.
   */
  data class Config(
      var paddingDp: Int = 16,
      var yOffsetDp: Int = 0,
      var textSizeSp: Float = 18f,
      var lines: Int = 2, // 1 or 2
      var colorArgb: Int = Color.WHITE,
      var style: String = "stroke", // none | shadow | stroke
      var clickable: Boolean = false,
      var controlsDoubleTap: Boolean = false
  )

  /**
   * Mutated in place, so every method reads the latest values without passing them around.
   */
  private val config = Config()

  /**
   * The views and window params below are non-null only between a successful addView and hide(),
   * and the update methods return early while textView is null.
   */
  private var windowManager: WindowManager? = null
  private var rootView: View? = null
  private var textView: TextView? = null
  private var controlsView: View? = null
  private var playPauseButton: ImageButton? = null
  private var layoutParams: WindowManager.LayoutParams? = null

  /**
   * Kept even while hidden, so a later show can render the last received line.
   */
  private var currentText: String = ""
  private var showing = false
  private var controlsExpanded = false
  /**
   * Toggled locally by the play/pause button and overwritten by ACTION_UPDATE_PLAYBACK; the
   * karaoke animator runs only while this is true.
   */
  private var playbackPlaying = false

  // SharedPreferences keys for the persisted config and move state.
  private val PREFS_NAME = "lyric_overlay_prefs"
  private val PREFS_USER_MOVED = "userMoved"
  private val PREFS_ABSOLUTE_X = "absoluteX"
  private val PREFS_ABSOLUTE_Y = "absoluteY"
  private val PREFS_PADDING_DP = "paddingDp"
  private val PREFS_Y_OFFSET_DP = "yOffsetDp"
  private val PREFS_TEXT_SIZE_SP = "textSizeSp"
  private val PREFS_LINES = "lines"
  private val PREFS_COLOR_ARGB = "colorArgb"
  private val PREFS_STYLE = "style"
  private val PREFS_CLICKABLE = "clickable"
  private val PREFS_CONTROLS_DOUBLE_TAP = "controlsDoubleTap"

  /**
   * When true, the window is placed at savedAbsoluteX/Y with TOP|START gravity instead of deriving
   * its position from paddingDp/yOffsetDp.
   */
  private var userMoved = false
  private var savedAbsoluteX = 0
  private var savedAbsoluteY = 0

  /**
   * Two taps whose uptime gap is at most 350 ms count as a double tap; lastTapUptimeMs holds the
   * first tap of a pending pair, and 0 means none.
   */
  private val doubleTapTimeoutMs = 350L
  private var lastTapUptimeMs: Long = 0L

  // 卡拉OK状态
  private data class KaraokePayload(
      val activeColorArgb: Int,
      val inactiveColorArgb: Int,
      val fullyHighlightedEnd: Int,
      val activeStart: Int,
      val activeEnd: Int,
      val activeProgress: Float,
      val activeStartPosMs: Int,
      val activeEndPosMs: Int,
      val nowPosMs: Int,
      val playbackSpeed: Float
  )

  /**
   * karaokeFraction is the 0..1 fill of the active range that the next updateText draws, written
   * by the animator on every frame.
   */
  private var karaoke: KaraokePayload? = null
  private var karaokeFraction = 0f
  private var karaokeAnimator: ValueAnimator? = null

  /**
   * The drag state is captured at long press: the raw pointer position and the window's absolute
   * top-left, so each move sets the position to start plus pointer delta.
   */
  private var dragging = false
  private var dragDownRawX = 0f
  private var dragDownRawY = 0f
  private var dragStartX = 0
  private var dragStartY = 0
  private var overlayTouchListener: View.OnTouchListener? = null

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Config must be loaded before any intent is handled, because applyConfigFromIntent only
   * overwrites the extras that are present.
   */
  override fun onCreate() {
    super.onCreate()
    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    loadConfigFromPrefs()
  }

  /**
   * A sticky restart delivers a null intent, which matches no branch and leaves the state loaded
   * from preferences.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_SHOW -> {
        val text = intent.getStringExtra(EXTRA_TEXT)
        if (text != null) currentText = text
        applyConfigFromIntent(intent)
        showIfPermitted()
      }
      ACTION_HIDE -> hide()
      ACTION_UPDATE_TEXT -> {
        val text = intent.getStringExtra(EXTRA_TEXT)
        // A text update without both karaoke index extras sets karaoke to null, which switches the
        // line back to plain single-color rendering.
        currentText = text ?: ""
        karaoke = parseKaraokeFromIntent(intent)
        karaokeFraction = karaoke?.activeProgress ?: 0f
        // The animator runs before the text update, because when playing it replaces
        // karaokeFraction with the value derived from nowPosMs. When paused, activeProgress stays
        // as the drawn fill.
        updateKaraokeAnimator()
        updateText()
        if (!showing) {
          showIfPermitted()
        }
      }
      ACTION_UPDATE_CONFIG -> {
        applyConfigFromIntent(intent)
        updateConfig()
        if (!showing) {
          showIfPermitted()
        }
      }
      ACTION_UPDATE_PLAYBACK -> {
        playbackPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, playbackPlaying)
        updatePlayPauseIcon()
        // A running fill has moved past the payload's position, so the animator restarts from the
        // fill reached so far, not from the last text update.
        if (karaokeAnimator != null) karaoke = karaoke?.let { it.copy(nowPosMs = it.activeStartPosMs + (karaokeFraction * (it.activeEndPosMs - it.activeStartPosMs)).toInt()) }
        updateKaraokeAnimator()
      }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    karaokeAnimator?.cancel()
    hide()
    super.onDestroy()
  }

  /**
   * Only the extras actually present are applied. Changing padding or vertical offset discards the
   * dragged position, so the new alignment takes effect instead of the saved coordinates.
   */
  private fun applyConfigFromIntent(intent: Intent) {
    var positionChanged = false

    if (intent.hasExtra(EXTRA_PADDING_DP)) {
      val v = intent.getIntExtra(EXTRA_PADDING_DP, config.paddingDp)
      if (v != config.paddingDp) positionChanged = true
      config.paddingDp = v
    }
    if (intent.hasExtra(EXTRA_Y_OFFSET_DP)) {
      val v = intent.getIntExtra(EXTRA_Y_OFFSET_DP, config.yOffsetDp)
      if (v != config.yOffsetDp) positionChanged = true
      config.yOffsetDp = v
    }
    if (intent.hasExtra(EXTRA_TEXT_SIZE_SP)) {
      config.textSizeSp = intent.getFloatExtra(EXTRA_TEXT_SIZE_SP, config.textSizeSp)
    }
    if (intent.hasExtra(EXTRA_LINES)) {
      val lines = intent.getIntExtra(EXTRA_LINES, config.lines)
      // Any value other than 1, including 0 or 3, becomes 2.
      config.lines = if (lines == 1) 1 else 2
    }
    if (intent.hasExtra(EXTRA_COLOR_ARGB)) {
      config.colorArgb = intent.getIntExtra(EXTRA_COLOR_ARGB, config.colorArgb)
    }
    if (intent.hasExtra(EXTRA_STYLE)) {
      val s = intent.getStringExtra(EXTRA_STYLE) ?: config.style
      // An unknown style name keeps the previous style rather than falling back to a default.
      config.style = if (s == "shadow" || s == "stroke" || s == "none") s else config.style
    }
    if (intent.hasExtra(EXTRA_CLICKABLE)) {
      config.clickable = intent.getBooleanExtra(EXTRA_CLICKABLE, config.clickable)
    }
    if (intent.hasExtra(EXTRA_CONTROLS_DOUBLE_TAP)) {
      config.controlsDoubleTap = intent.getBooleanExtra(EXTRA_CONTROLS_DOUBLE_TAP, config.controlsDoubleTap)
    }

    if (positionChanged) {
      userMoved = false
      savedAbsoluteX = 0
      savedAbsoluteY = 0
    }

    persistConfigToPrefs()
  }

  /**
   * The same coercions as applyConfigFromIntent are applied to stored values. The saved Y defaults
   * to the status bar height, so a first drag position starts below it, and negative stored
   * coordinates become 0.
   */
  private fun loadConfigFromPrefs() {
    val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
    config.paddingDp = prefs.getInt(PREFS_PADDING_DP, config.paddingDp)
    config.yOffsetDp = prefs.getInt(PREFS_Y_OFFSET_DP, config.yOffsetDp)
    config.textSizeSp = prefs.getFloat(PREFS_TEXT_SIZE_SP, config.textSizeSp)
    val lines = prefs.getInt(PREFS_LINES, config.lines)
    config.lines = if (lines == 1) 1 else 2
    config.colorArgb = prefs.getInt(PREFS_COLOR_ARGB, config.colorArgb)
    val s = prefs.getString(PREFS_STYLE, config.style) ?: config.style
    config.style = if (s == "shadow" || s == "stroke" || s == "none") s else config.style
    config.clickable = prefs.getBoolean(PREFS_CLICKABLE, config.clickable)
    config.controlsDoubleTap = prefs.getBoolean(PREFS_CONTROLS_DOUBLE_TAP, config.controlsDoubleTap)

    userMoved = prefs.getBoolean(PREFS_USER_MOVED, false)
    savedAbsoluteX = prefs.getInt(PREFS_ABSOLUTE_X, 0).coerceAtLeast(0)
    savedAbsoluteY = prefs.getInt(PREFS_ABSOLUTE_Y, statusBarHeightPx()).coerceAtLeast(0)
  }

  /**
   * Written asynchronously with apply(). The move state is stored with the config, so a position
   * reset from applyConfigFromIntent is persisted in the same write.
   */
  private fun persistConfigToPrefs() {
    try {
      val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
      prefs
        .edit()
        .putInt(PREFS_PADDING_DP, config.paddingDp)
        .putInt(PREFS_Y_OFFSET_DP, config.yOffsetDp)
        .putFloat(PREFS_TEXT_SIZE_SP, config.textSizeSp)
        .putInt(PREFS_LINES, config.lines)
        .putInt(PREFS_COLOR_ARGB, config.colorArgb)
        .putString(PREFS_STYLE, config.style)
        .putBoolean(PREFS_CLICKABLE, config.clickable)
        .putBoolean(PREFS_CONTROLS_DOUBLE_TAP, config.controlsDoubleTap)
        .putBoolean(PREFS_USER_MOVED, userMoved)
        .putInt(PREFS_ABSOLUTE_X, savedAbsoluteX.coerceAtLeast(0))
        .putInt(PREFS_ABSOLUTE_Y, savedAbsoluteY.coerceAtLeast(0))
        .apply()
    } catch (_: Exception) {
      // ignore
    }
  }

  /**
   * When already showing, only restyles and re-renders the text. Otherwise the whole window is
   * built, and nothing happens without overlay permission.
   */
  private fun showIfPermitted() {
    if (showing) {
      updateConfig()
      updateText()
      return
    }
    if (!Settings.canDrawOverlays(this)) return

    val wm = windowManager ?: return
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }

    // WRAP_CONTENT lets the window resize to each lyric line, which is why
    // keepOverlayFullyVisibleAfterTextChanged re-clamps after layout.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      // NOT_FOCUSABLE: 不抢焦点
      // LAYOUT_IN_SCREEN: 按整个屏幕坐标布局
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT
    ).apply {
      // The horizontal anchor follows the sign of paddingDp and the offset from that edge is its
      // absolute value. updateConfig, called before addView, then recomputes y to include the
      // status bar height.
      gravity = when {
        config.paddingDp < 0 -> Gravity.TOP or Gravity.START
        config.paddingDp > 0 -> Gravity.TOP or Gravity.END
        else -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
      }
      x = dpToPx(abs(config.paddingDp))
      y = dpToPx(config.yOffsetDp)

      if (userMoved) {
        gravity = Gravity.TOP or Gravity.START
        x = savedAbsoluteX
        y = savedAbsoluteY
        // The saved coordinates are clamped against the screen here. rootView is not yet assigned
        // at this point, so the view size counts as 0 and only the screen bounds limit x and y.
        clampOverlayPosition(this)
      }

      applyTouchabilityFlag(this)
    }

    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = when {
        config.paddingDp < 0 -> Gravity.START
        config.paddingDp > 0 -> Gravity.END
        else -> Gravity.CENTER_HORIZONTAL
      }
      setBackgroundColor(Color.TRANSPARENT)
    }

    val tv = StrokeTextView(this).apply {
      setTextColor(config.colorArgb)
      gravity = Gravity.CENTER
      textAlignment = View.TEXT_ALIGNMENT_CENTER
      setBackgroundColor(Color.TRANSPARENT)
    }

    // A drag begins only after a long press, so short taps still reach the click listener that
    // toggles the controls.
    val gestureDetector = GestureDetector(
      this,
      object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
          val lp = layoutParams ?: return
          val rv = rootView
          val viewW = (rv?.width ?: 0).coerceAtLeast(0)
          val viewH = (rv?.height ?: 0).coerceAtLeast(0)
          val screenW = resources.displayMetrics.widthPixels
          val screenH = resources.displayMetrics.heightPixels

          // Converts the gravity-relative offset into an absolute left/top position. Example: END
          // gravity, screen width 1080, view width 400 and x 48 give a left edge of 632.
          val hGrav = lp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK
          val vGrav = lp.gravity and Gravity.VERTICAL_GRAVITY_MASK

          val currentX = when (hGrav) {
            Gravity.CENTER_HORIZONTAL -> (screenW - viewW) / 2 + lp.x
            Gravity.END, Gravity.RIGHT -> screenW - viewW - lp.x
            else -> lp.x
          }

          val currentY = when (vGrav) {
            Gravity.CENTER_VERTICAL -> lp.y + (screenH - viewH) / 2
            Gravity.BOTTOM -> screenH - viewH - lp.y
            else -> lp.y
          }

          dragging = true
          userMoved = true
          dragDownRawX = e.rawX
          dragDownRawY = e.rawY
          dragStartX = currentX
          dragStartY = currentY

          // Switching to TOP|START with absolute coordinates keeps the window in place while later
          // moves simply add pointer deltas.
          lp.gravity = Gravity.TOP or Gravity.START
          lp.x = dragStartX
          lp.y = dragStartY
          clampOverlayPosition(lp)
          persistCurrentOverlayPosition(lp)

          try {
            windowManager?.updateViewLayout(rootView, lp)
          } catch (_: Exception) {
          }
        }
      }
    )

    // Every event goes to the gesture detector first so it can detect the long press. Until
    // dragging starts, returning false lets the TextView handle clicks normally. Afterwards the
    // listener consumes the events.
    overlayTouchListener = View.OnTouchListener { _, event ->
      gestureDetector.onTouchEvent(event)
      if (!dragging) return@OnTouchListener false
      val lp = layoutParams ?: return@OnTouchListener true
      val wm2 = windowManager ?: return@OnTouchListener true

      when (event.actionMasked) {
        MotionEvent.ACTION_MOVE -> {
          val dx = (event.rawX - dragDownRawX).toInt()
          val dy = (event.rawY - dragDownRawY).toInt()
          // Example: drag start (200, 300) and pointer moved (+50, -400) give (250, -100), which
          // the clamp turns into y = 0.
          lp.x = dragStartX + dx
          lp.y = dragStartY + dy
          clampOverlayPosition(lp)
          try {
            wm2.updateViewLayout(rootView, lp)
          } catch (_: Exception) {
          }
        }
        // The position is saved only when the gesture ends, not on each move, and the drag state
        // is cleared for the next long press.
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> {
          dragging = false
          persistCurrentOverlayPosition(lp)
        }
      }
      true
    }

    val controls = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))
      setBackgroundColor(Color.argb(110, 0, 0, 0))
    }

    // The previous and next buttons share this builder. Play/pause is built separately because its
    // icon changes with playbackPlaying.
    fun addControlButton(iconRes: Int, desc: String, keyCode: Int) {
      val b = ImageButton(this).apply {
        setImageResource(iconRes)
        contentDescription = desc
        setColorFilter(Color.WHITE)
        setBackgroundColor(Color.TRANSPARENT)
        setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6))
        setOnClickListener { sendMediaKey(keyCode) }
      }
      val lp = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        setMargins(dpToPx(2), 0, dpToPx(2), 0)
      }
      controls.addView(b, lp)
    }

    addControlButton(android.R.drawable.ic_media_previous, "上一首", KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    playPauseButton = ImageButton(this).apply {
      contentDescription = "播放/暂停"
      setColorFilter(Color.WHITE)
      setBackgroundColor(Color.TRANSPARENT)
      setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6))
      setOnClickListener {
        // 本地先切换图标，再发送 PlayPause 媒体键
        playbackPlaying = !playbackPlaying
        updatePlayPauseIcon()
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
      }
    }
    controls.addView(playPauseButton, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      setMargins(dpToPx(2), 0, dpToPx(2), 0)
    })
    addControlButton(android.R.drawable.ic_media_next, "下一首", KeyEvent.KEYCODE_MEDIA_NEXT)

    // Listeners are attached only when clickable. updateConfig re-applies them, because the
    // clickable setting can change after the window exists.
    if (config.clickable) {
      tv.setOnTouchListener(overlayTouchListener)
      tv.setOnClickListener { handleOverlayTap() }
    } else {
      tv.setOnTouchListener(null)
    }

    container.addView(tv, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ))
    // The controls start with zero height. applyControlsExpandedState switches them between 0 and
    // WRAP_CONTENT instead of adding or removing the view.
    container.addView(controls, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      0
    ).apply {
      height = 0
    })

    rootView = container
    textView = tv
    controlsView = controls
    layoutParams = params

    updateConfig()
    updateText()
    updatePlayPauseIcon()

    // default collapsed
    controlsExpanded = false
    applyControlsExpandedState()

    // If addView fails, all view references are cleared so the other methods see the overlay as
    // hidden and return early.
    try {
      wm.addView(container, params)
      showing = true
    } catch (_: Exception) {
      showing = false
      rootView = null
      textView = null
      controlsView = null
      playPauseButton = null
      layoutParams = null
    }
  }

  /**
   * Reapplies every config field to the existing views and window params. It is a no-op while
   * hidden because textView is null.
   */
  private fun updateConfig() {
    val tv = textView ?: return
    tv.maxLines = config.lines
    tv.ellipsize = TextUtils.TruncateAt.END
    tv.textSize = config.textSizeSp
    tv.setTextColor(config.colorArgb)
    applyTextStyle(tv)

    // 最大宽度（防止超过屏幕）
    val screenW = resources.displayMetrics.widthPixels
    // Example: screen width 1080 px at density 3 gives 1080 - 72 = 1008 px. The floor of 120 dp
    // (360 px) applies only on very narrow screens.
    tv.maxWidth = (screenW - dpToPx(24)).coerceAtLeast(dpToPx(120))

    // 根据 paddingDp 设定水平对齐
    val px = dpToPx(abs(config.paddingDp))
    val padV = dpToPx(6)

    if (config.paddingDp < 0) {
      tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
      tv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
      tv.setPadding(dpToPx(8), padV, dpToPx(8), padV)
    } else if (config.paddingDp > 0) {
      tv.gravity = Gravity.END or Gravity.CENTER_VERTICAL
      tv.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
      tv.setPadding(dpToPx(8), padV, dpToPx(8), padV)
    } else {
      tv.gravity = Gravity.CENTER
      tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
      tv.setPadding(dpToPx(8), padV, dpToPx(8), padV)
    }

    val lp = layoutParams
    if (lp != null) {
      if (!userMoved) {
        // Without a manual move, the position is recomputed on every config change, with the
        // status bar height added to the vertical offset.
        lp.y = statusBarHeightPx() + dpToPx(config.yOffsetDp)
        lp.x = px
        lp.gravity = when {
          config.paddingDp < 0 -> Gravity.TOP or Gravity.START
          config.paddingDp > 0 -> Gravity.TOP or Gravity.END
          else -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
      } else {
        lp.gravity = Gravity.TOP or Gravity.START
        lp.x = savedAbsoluteX
        lp.y = savedAbsoluteY
        clampOverlayPosition(lp)
      }

      applyTouchabilityFlag(lp)

      (rootView as? LinearLayout)?.let { root ->
        root.gravity = when {
          config.paddingDp < 0 -> Gravity.START
          config.paddingDp > 0 -> Gravity.END
          else -> Gravity.CENTER_HORIZONTAL
        }
      }

      // Turning clickable off also collapses the controls, so they are hidden when clickable is
      // turned back on.
      if (config.clickable) {
        tv.setOnTouchListener(overlayTouchListener)
        tv.setOnClickListener { handleOverlayTap() }
        applyControlsExpandedState()
      } else {
        tv.setOnTouchListener(null)
        tv.setOnClickListener(null)
        rootView?.setOnClickListener(null)
        controlsExpanded = false
        applyControlsExpandedState()
      }

      if (showing) {
        try {
          windowManager?.updateViewLayout(rootView, lp)
        } catch (_: Exception) {
        }
      }
    }
  }

  private fun updatePlayPauseIcon() {
    val b = playPauseButton ?: return
    b.setImageResource(
      if (playbackPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
    )
  }

  /**
   * Looks up the platform status_bar_height dimen by name. If the resource does not exist, the
   * height is 0.
   */
  private fun statusBarHeightPx(): Int {
    val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
  }

  /**
   * Called on every animator frame as well as on text updates, so it rebuilds the spans from
   * scratch each time.
   */
  private fun updateText() {
    val tv = textView ?: return
    val (displayText, isEllipsized) = normalizeDisplayText(currentText, tv)

    val kp = karaoke
    if (kp == null) {
      // pure text: normal color
      karaokeAnimator?.cancel()
      karaokeAnimator = null
      tv.setTextColor(config.colorArgb)
      tv.text = displayText
      keepOverlayFullyVisibleAfterTextChanged()
      return
    }

    // Karaoke indices refer to the unshortened text, so once an ellipsis shortens it they would
    // mark the wrong characters.
    if (isEllipsized) {
      // 本行歌词存在省略后：放弃卡拉OK，避免索引错位导致“后半句变色”
      karaokeAnimator?.cancel()
      karaokeAnimator = null
      tv.setTextColor(config.colorArgb)
      tv.text = displayText
      keepOverlayFullyVisibleAfterTextChanged()
      return
    }

    // karaoke: base text in inactive color, fill-in active span by progress
    tv.setTextColor(kp.inactiveColorArgb)
    applyTextStyle(tv)

    val len = displayText.length
    // Indices are clamped into the displayed text. Example: with length 10, activeStart 8 and
    // activeEnd 15, the fill span covers 8..10, and activeEnd below activeStart gives an empty
    // range with no span.
    val fullyEnd = kp.fullyHighlightedEnd.coerceIn(0, len)
    val aStart = kp.activeStart.coerceIn(0, len)
    val aEnd = kp.activeEnd.coerceIn(aStart, len)

    val sp = SpannableString(displayText)
    if (fullyEnd > 0) {
      // The outline pass draws with a STROKE paint, which keeps its contrast color.
      val fullySpan = object : ForegroundColorSpan(kp.activeColorArgb) {
        override fun updateDrawState(tp: TextPaint) { if (tp.style != Paint.Style.STROKE) super.updateDrawState(tp) }
      }
      sp.setSpan(fullySpan, 0, fullyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (aEnd > aStart) {
      val span = KaraokeFillSpan(
          inactiveColorArgb = kp.inactiveColorArgb,
          activeColorArgb = kp.activeColorArgb,
          progress = karaokeFraction
      )
      sp.setSpan(span, aStart, aEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    tv.text = sp
    keepOverlayFullyVisibleAfterTextChanged()
  }

  /**
   * 把“原始歌词”按 config.lines 规则转为最终显示文本：
   * - lines=1：取第一行，超出用省略号
   * - lines=2：第一段和第二段分别单行 ellipsize，而不是让一段自然换行
   */
  private fun normalizeDisplayText(raw: String, tv: TextView): Pair<String, Boolean> {
    val cleaned = raw.trimEnd()
    if (cleaned.isEmpty()) return "" to false

    // The width is the max width minus horizontal padding, with a floor of 80 dp so ellipsize
    // always has some room.
    val availWidth = (tv.maxWidth - tv.paddingLeft - tv.paddingRight).coerceAtLeast(dpToPx(80))
    val parts = cleaned.split('\n')

    // In one-line mode everything after the first newline is dropped. Shortening counts as
    // ellipsized only when ellipsize actually changed the first line.
    if (config.lines == 1) {
      val first = parts.firstOrNull() ?: ""
      val ell = TextUtils.ellipsize(first, tv.paint, availWidth.toFloat(), TextUtils.TruncateAt.END).toString()
      val ellipsized = ell != first
      return ell to ellipsized
    }

    // lines == 2
    val p0Raw = parts.getOrNull(0) ?: ""
    val p1Raw = parts.getOrNull(1) ?: ""
    val p0 = TextUtils.ellipsize(p0Raw, tv.paint, availWidth.toFloat(), TextUtils.TruncateAt.END).toString()
    val p1 = TextUtils.ellipsize(p1Raw, tv.paint, availWidth.toFloat(), TextUtils.TruncateAt.END).toString()

    // 第二行几乎被完全省略时：只显示第一行，并视为已省略
    if (p1Raw.isNotEmpty() && p1.length <= 2 && p1Raw.length > 2) {
      return p0 to true
    }

    val outLines = ArrayList<String>(2)
    outLines.add(p0)
    if (p1Raw.isNotEmpty()) outLines.add(p1)
    val out = outLines.joinToString("\n")
    // Any dropped third or later line also makes this comparison fail, because only the first two
    // parts are rebuilt.
    val ellipsized = out != (if (p1Raw.isNotEmpty()) "$p0Raw\n$p1Raw" else p0Raw)
    return out to ellipsized
  }

  /**
   * Restarts the fill from the payload's timestamps. Any running animator is cancelled first, and
   * nothing runs while paused or without a payload.
   */
  private fun updateKaraokeAnimator() {
    val kp = karaoke ?: run {
      karaokeAnimator?.cancel()
      karaokeAnimator = null
      return
    }

    karaokeAnimator?.cancel()
    karaokeAnimator = null

    if (!playbackPlaying) {
      return
    }

    val startMs = kp.activeStartPosMs
    val endMs = kp.activeEndPosMs
    val nowMs = kp.nowPosMs
    // The window is at least 1 ms, so a payload with end equal to start yields progress 1 instead
    // of dividing by zero.
    val windowMs = (endMs - startMs).coerceAtLeast(1)

    val clampedNow = nowMs.coerceIn(startMs, endMs)
    val progress = ((clampedNow - startMs).toFloat() / windowMs.toFloat()).coerceIn(0f, 1f)
    karaokeFraction = progress

    // Example: start 1000, end 3000, now 2000 and speed 2 give progress 0.5, 1000 ms remaining and
    // an animation of 500 ms. A speed of 0 or less counts as 1, and the duration is never under 16
    // ms.
    val speed = if (kp.playbackSpeed <= 0f) 1f else kp.playbackSpeed
    val remainingMs = (endMs - clampedNow).toLong().coerceAtLeast(0L)
    val durationMs = (remainingMs / speed).toLong().coerceAtLeast(16L)
    if (progress >= 1f) return

    // The animation is linear from the current fill to 1, and each frame stores the value and
    // redraws through updateText.
    karaokeAnimator = ValueAnimator.ofFloat(progress, 1f).apply {
      duration = durationMs
      interpolator = null
      addUpdateListener { anim ->
        karaokeFraction = (anim.animatedValue as? Float) ?: karaokeFraction
        updateText()
      }
      start()
    }
  }

  /**
   * A payload exists only when both active index extras are present. The colors default to the
   * overlay color, and the current position defaults to the active range start.
   */
  private fun parseKaraokeFromIntent(intent: Intent): KaraokePayload? {
    if (!intent.hasExtra(EXTRA_KARAOKE_ACTIVE_START) || !intent.hasExtra(EXTRA_KARAOKE_ACTIVE_END)) {
      return null
    }
    val activeColor = intent.getIntExtra(EXTRA_KARAOKE_ACTIVE_COLOR_ARGB, config.colorArgb)
    val inactiveColor = intent.getIntExtra(EXTRA_KARAOKE_INACTIVE_COLOR_ARGB, config.colorArgb)
    val fullyEnd = intent.getIntExtra(EXTRA_KARAOKE_FULLY_HIGHLIGHTED_END, 0)
    val aStart = intent.getIntExtra(EXTRA_KARAOKE_ACTIVE_START, 0)
    val aEnd = intent.getIntExtra(EXTRA_KARAOKE_ACTIVE_END, 0)
    val progress = intent.getFloatExtra(EXTRA_KARAOKE_ACTIVE_PROGRESS, 0f)

    val startMs = intent.getIntExtra(EXTRA_KARAOKE_ACTIVE_START_POS_MS, 0)
    val endMs = intent.getIntExtra(EXTRA_KARAOKE_ACTIVE_END_POS_MS, 0)
    val nowMs = intent.getIntExtra(EXTRA_KARAOKE_NOW_POS_MS, startMs)
    val speed = intent.getFloatExtra(EXTRA_KARAOKE_PLAYBACK_SPEED, 1f)

    return KaraokePayload(
        activeColorArgb = activeColor,
        inactiveColorArgb = inactiveColor,
        fullyHighlightedEnd = fullyEnd,
        activeStart = aStart,
        activeEnd = aEnd,
        activeProgress = progress,
        activeStartPosMs = startMs,
        activeEndPosMs = endMs,
        nowPosMs = nowMs,
        playbackSpeed = speed
    )
  }

  /**
   * Each call resets the stroke and the shadow first, so switching styles never leaves the
   * previous effect on the text.
   */
  private fun applyTextStyle(tv: TextView) {
    // 先清理（StrokeTextView 会在 onDraw 内按 strokeEnabled 来画描边）
    if (tv is StrokeTextView) {
      tv.strokeEnabled = false
    }
    tv.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)

    when (config.style) {
      "shadow" -> tv.setShadowLayer(3f, 0f, 1.5f, Color.BLACK)
      "stroke" -> {
        if (tv is StrokeTextView) {
          tv.strokeEnabled = true
          tv.strokeWidthPx = dpToPx(2).toFloat()
          tv.strokeColor = strokeOutlineColor(config.colorArgb)
        }
      }
      else -> {
        // none
      }
    }
  }

  /**
   * Weighted brightness of the text color: above 160 the outline is black, otherwise it is white.
   * Alpha is ignored.
   */
  private fun strokeOutlineColor(textColor: Int): Int {
    val r = Color.red(textColor)
    val g = Color.green(textColor)
    val b = Color.blue(textColor)
    val luma = 0.299 * r + 0.587 * g + 0.114 * b
    return if (luma > 160) Color.BLACK else Color.WHITE
  }

  /**
   * References are cleared in finally so the service counts as hidden even if removeView throws. A
   * running karaoke animator's frames then hit updateText's early return.
   */
  private fun hide() {
    if (!showing) return
    try {
      windowManager?.removeView(rootView)
    } catch (_: Exception) {
    } finally {
      showing = false
      rootView = null
      textView = null
      controlsView = null
      playPauseButton = null
      layoutParams = null
      dragging = false
    }
  }

  /**
   * Each key is sent as a down event followed by an up event to an explicit receiver component in
   * this package. AudioManager is used only if building or sending those broadcasts throws.
   */
  private fun sendMediaKey(keyCode: Int) {
    // Send down/up key events to the audio_service media button receiver; fall back to AudioManager.
    try {
      run {
        val intentDown = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
          setClassName(packageName, "com.ryanheise.audioservice.MediaButtonReceiver")
          putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        }
        val intentUp = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
          setClassName(packageName, "com.ryanheise.audioservice.MediaButtonReceiver")
          putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        sendBroadcast(intentDown)
        sendBroadcast(intentUp)
      }
    } catch (_: Exception) {
      try {
        val am = getSystemService(AUDIO_SERVICE) as? AudioManager
        if (am != null) {
          am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
          am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * With double-tap mode on, a second tap within the timeout toggles the controls. Resetting the
   * stored time to 0 makes the next tap start a new pair instead of pairing with the previous one.
   */
  private fun handleOverlayTap() {
    if (!config.clickable) return
    if (config.controlsDoubleTap) {
      val now = SystemClock.uptimeMillis()
      if (now - lastTapUptimeMs <= doubleTapTimeoutMs) {
        lastTapUptimeMs = 0L
        controlsExpanded = !controlsExpanded
        applyControlsExpandedState()
      } else {
        lastTapUptimeMs = now
      }
    } else {
      controlsExpanded = !controlsExpanded
      applyControlsExpandedState()
    }
  }

  /**
   * Collapsing sets height 0 and alpha 0 and disables every child button, so invisible buttons
   * cannot receive clicks.
   */
  private fun applyControlsExpandedState() {
    val c = controlsView ?: return
    val shouldExpand = config.clickable && controlsExpanded
    val lp = c.layoutParams
    if (lp != null) {
      lp.height = if (shouldExpand) LinearLayout.LayoutParams.WRAP_CONTENT else 0
      c.layoutParams = lp
    }
    c.alpha = if (shouldExpand) 1f else 0f
    if (c is ViewGroup) {
      for (i in 0 until c.childCount) {
        c.getChildAt(i).isEnabled = shouldExpand
      }
    } else {
      c.isEnabled = shouldExpand
    }
    c.requestLayout()
  }

  /**
   * Truncates toward zero. Example: 6 dp at density 2.75 gives 16 px, not 17.
   */
  private fun dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.density
    return (dp * density).toInt()
  }

  /**
   * Keeps the window's top-left inside the screen for its current measured size and reports
   * whether anything moved. Example: screen width 1080 and view width 600 give max x 480, so x 500
   * becomes 480 and the method returns true.
   */
  private fun clampOverlayPosition(lp: WindowManager.LayoutParams): Boolean {
    val view = rootView
    val viewW = (view?.width ?: 0).coerceAtLeast(0)
    val viewH = (view?.height ?: 0).coerceAtLeast(0)
    val screenW = resources.displayMetrics.widthPixels
    val screenH = resources.displayMetrics.heightPixels
    val maxX = (screenW - viewW).coerceAtLeast(0)
    val maxY = (screenH - viewH).coerceAtLeast(0)
    val oldX = lp.x
    val oldY = lp.y
    lp.x = lp.x.coerceIn(0, maxX)
    lp.y = lp.y.coerceIn(0, maxY)
    return oldX != lp.x || oldY != lp.y
  }

  /**
   * Recording a position always marks the overlay as user-moved, even when called at the start of
   * a long press before any movement.
   */
  private fun persistCurrentOverlayPosition(lp: WindowManager.LayoutParams) {
    savedAbsoluteX = lp.x.coerceAtLeast(0)
    savedAbsoluteY = lp.y.coerceAtLeast(0)
    userMoved = true
    persistConfigToPrefs()
  }

  /**
   * 歌词切换后视图尺寸会变化。
   * 若用户已手动定位，需要回到布局循环之后重新裁剪一次位置，
   * 否则变长的歌词可能在本次更新中跑出可显示区域。
   */
  private fun keepOverlayFullyVisibleAfterTextChanged() {
    if (!userMoved || layoutParams == null || rootView == null) return
    rootView?.post {
      val lp = layoutParams ?: return@post
      if (!clampOverlayPosition(lp)) return@post
      savedAbsoluteX = lp.x.coerceAtLeast(0)
      savedAbsoluteY = lp.y.coerceAtLeast(0)
      if (showing) {
        try {
          windowManager?.updateViewLayout(rootView, lp)
        } catch (_: Exception) {
        }
      }
      persistConfigToPrefs()
    }
  }

  /**
   * FLAG_NOT_TOUCHABLE passes touches through to whatever is below the overlay when it is not
   * clickable, and clearing the flag lets the text view receive them.
   */
  private fun applyTouchabilityFlag(lp: WindowManager.LayoutParams) {
    lp.flags = if (config.clickable) {
      lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
    } else {
      lp.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }
  }

  /**
   * The action and extra names form the intent contract that callers use to drive the service.
   */
  companion object {
    const val ACTION_SHOW = "com.syvovik.action.SHOW_LYRIC_OVERLAY"
    const val ACTION_HIDE = "com.syvovik.action.HIDE_LYRIC_OVERLAY"
    const val ACTION_UPDATE_TEXT = "com.syvovik.action.UPDATE_LYRIC_OVERLAY_TEXT"
    const val ACTION_UPDATE_CONFIG = "com.syvovik.action.UPDATE_LYRIC_OVERLAY_CONFIG"
    const val ACTION_UPDATE_PLAYBACK = "com.syvovik.action.UPDATE_LYRIC_OVERLAY_PLAYBACK"

    const val EXTRA_TEXT = "text"
    const val EXTRA_IS_PLAYING = "isPlaying"
    const val EXTRA_PADDING_DP = "paddingDp"
    const val EXTRA_Y_OFFSET_DP = "yOffsetDp"
    const val EXTRA_TEXT_SIZE_SP = "textSizeSp"
    const val EXTRA_LINES = "lines"
    const val EXTRA_COLOR_ARGB = "colorArgb"
    const val EXTRA_STYLE = "style"
    const val EXTRA_CLICKABLE = "clickable"
    const val EXTRA_CONTROLS_DOUBLE_TAP = "controlsDoubleTap"
    const val EXTRA_KARAOKE_ACTIVE_COLOR_ARGB = "karaokeActiveColorArgb"
    const val EXTRA_KARAOKE_INACTIVE_COLOR_ARGB = "karaokeInactiveColorArgb"
    const val EXTRA_KARAOKE_FULLY_HIGHLIGHTED_END = "karaokeFullyHighlightedEnd"
    const val EXTRA_KARAOKE_ACTIVE_START = "karaokeActiveStart"
    const val EXTRA_KARAOKE_ACTIVE_END = "karaokeActiveEnd"
    const val EXTRA_KARAOKE_ACTIVE_PROGRESS = "karaokeActiveProgress"
    const val EXTRA_KARAOKE_ACTIVE_START_POS_MS = "karaokeActiveStartPosMs"
    const val EXTRA_KARAOKE_ACTIVE_END_POS_MS = "karaokeActiveEndPosMs"
    const val EXTRA_KARAOKE_NOW_POS_MS = "karaokeNowPosMs"
    const val EXTRA_KARAOKE_PLAYBACK_SPEED = "karaokePlaybackSpeed"
  }

  /**
   * Replaces the active range's drawing: the whole segment is drawn in the inactive color, then
   * the same segment is redrawn in the active color clipped to the progress fraction of its width.
   */
  private class KaraokeFillSpan(
      private val inactiveColorArgb: Int,
      private val activeColorArgb: Int,
      private val progress: Float
  ) : ReplacementSpan() {
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
      // The width is measured with the passed paint, so the span takes the same horizontal space
      // as normal text.
      return paint.measureText(text, start, end).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
      val oldColor = paint.color
      val segment = text.subSequence(start, end).toString()
      val segmentWidth = paint.measureText(segment).coerceAtLeast(0f)
      val clampedProgress = progress.coerceIn(0f, 1f)

      // inactive base; the outline pass keeps its stroke color
      val outline = paint.style == Paint.Style.STROKE
      // In the StrokeTextView outline pass the paint style is STROKE, so the color is left alone
      // and both draws use the stroke color.
      if (!outline) paint.color = inactiveColorArgb
      canvas.drawText(segment, x, y.toFloat(), paint)

      if (clampedProgress > 0f && segmentWidth > 0f) {
        // Example: with x 40, segment width 100 and progress 0.4, the active color covers x 40 to
        // 80.
        val clipRight = x + segmentWidth * clampedProgress
        val saveCount = canvas.save()
        canvas.clipRect(x, top.toFloat(), clipRight, bottom.toFloat())
        if (!outline) paint.color = activeColorArgb
        canvas.drawText(segment, x, y.toFloat(), paint)
        canvas.restoreToCount(saveCount)
      }
      // Restoring the color matters because the paint is shared with the rest of the text layout.
      paint.color = oldColor
    }
  }

  /**
   * 绘制“描边 + 填充”的 TextView：
   * - 描边颜色自适应（白色优先，文字很亮时改黑色）
   * - 用于 Style=stroke
   */
  private class StrokeTextView(
      context: Context
  ) : TextView(context) {
    var strokeEnabled: Boolean = false
    var strokeWidthPx: Float = 0f
    var strokeColor: Int = Color.BLACK

    /**
     * Draws the layout once with a stroke paint, then lets TextView draw the normal fill on top,
     * so the outline appears only around the glyph edges.
     */
    override fun onDraw(canvas: Canvas) {
      if (strokeEnabled && strokeWidthPx > 0f && layout != null) {
        val saveCount = canvas.save()
        // Reproduces TextView's own layout origin, padding and scroll, so the outline lines up
        // with the fill drawn by super.onDraw.
        canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        canvas.translate(-scrollX.toFloat(), -scrollY.toFloat())

        val p = paint
        val oldColor = p.color
        val oldStyle = p.style
        val oldWidth = p.strokeWidth
        p.style = Paint.Style.STROKE
        p.strokeWidth = strokeWidthPx
        p.color = strokeColor
        layout.draw(canvas)
        // The shared paint's style, width and color are restored before super.onDraw, otherwise
        // the fill pass would also be drawn as an outline.
        p.color = oldColor
        p.style = oldStyle
        p.strokeWidth = oldWidth

        canvas.restoreToCount(saveCount)
      }

      super.onDraw(canvas)
    }
  }
}
