/*
 * Plays an audio uri that arrives in a START intent and shows a small overlay window with the
 * title, a play/pause button and a close button. onStartCommand passes the uri and display name to
 * play, which releases any earlier player, prepares and starts synchronously, and then fills the
 * window, building it on the first track and retitling it on later ones. The window's views are
 * held only while the window is up; removeWindow clears them, so the next showWindow builds it
 * again. close and onDestroy both release the player and remove the window, and close also stops
 * the service.
 */
package com.syvovik

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 外部音频悬浮播放器：播放其他应用打开或分享的音频，并显示带播放/暂停与关闭按钮的悬浮窗。
 */
class ExternalAudioFloatingPlayerService : Service() {
  private var windowManager: WindowManager? = null
  private var player: MediaPlayer? = null
  private var rootView: View? = null
  private var titleView: TextView? = null
  private var playPauseButton: ImageButton? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The window manager is fetched once here; showWindow adds no window without it.
    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Other actions, or a null intent, are ignored. START_NOT_STICKY means the service is not
    // recreated with a null intent after being killed.
    if (intent?.action == ACTION_START) {
      play(intent.getStringExtra(EXTRA_URI), intent.getStringExtra(EXTRA_DISPLAY_NAME))
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    releasePlayer()
    removeWindow()
    super.onDestroy()
  }

  private fun play(uriText: String?, displayName: String?) {
    // A new track replaces the one that is playing.
    releasePlayer()
    val uri = uriText?.let { Uri.parse(it) }
    val mp = try {
      MediaPlayer().apply {
        // A missing uri extra makes uri!! throw here, and the catch turns that into null, like any
        // failure in setDataSource, prepare or start.
        setDataSource(this@ExternalAudioFloatingPlayerService, uri!!)
        prepare()
        start()
      }
    } catch (_: Exception) {
      null
    }
    // A uri that can't be played ends the service without a window.
    if (mp == null) {
      close()
      return
    }
    // Completion only refreshes the icon; the player is kept, so pressing play starts the track
    // again.
    mp.setOnCompletionListener { updatePlayPauseIcon() }
    player = mp
    showWindow(displayName ?: uri?.lastPathSegment ?: uriText.orEmpty())
    updatePlayPauseIcon()
  }

  private fun showWindow(title: String) {
    // An existing window only gets the new title; its buttons already act on the player field,
    // which play has just replaced.
    titleView?.let {
      it.text = title
      return
    }
    val wm = windowManager ?: return
    val density = resources.displayMetrics.density
    // Truncates, e.g. 80 dp at density 2.0 gives 160 px.
    fun dp(v: Int) = (v * density).toInt()

    val tv = TextView(this).apply {
      text = title
      setTextColor(Color.WHITE)
      setSingleLine(true)
      maxWidth = dp(200)
      setPadding(dp(12), 0, dp(4), 0)
    }
    val playPause = ImageButton(this).apply {
      contentDescription = "播放/暂停"
      setBackgroundColor(Color.TRANSPARENT)
      setOnClickListener { togglePlayback() }
    }
    val closeButton = ImageButton(this).apply {
      setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
      contentDescription = "关闭"
      setBackgroundColor(Color.TRANSPARENT)
      setOnClickListener { close() }
    }
    val container = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setBackgroundColor(Color.argb(200, 0, 0, 0))
      addView(tv)
      addView(playPause)
      addView(closeButton)
    }
    // Not focusable, so key input keeps going to whatever is behind the window.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      y = dp(80)
    }
    // A failed addView, e.g. without overlay permission, is swallowed: the audio plays with no
    // window, the fields stay null, and the next track tries again.
    try {
      wm.addView(container, params)
      rootView = container
      titleView = tv
      playPauseButton = playPause
    } catch (_: Exception) {
    }
  }

  private fun togglePlayback() {
    val mp = player ?: return
    try {
      if (mp.isPlaying) mp.pause() else mp.start()
    } catch (_: Exception) {
    }
    updatePlayPauseIcon()
  }

  private fun updatePlayPauseIcon() {
    // isPlaying can throw IllegalStateException on a player in an error state, which is shown here
    // as not playing.
    val playing = runCatching { player?.isPlaying == true }.getOrDefault(false)
    playPauseButton?.setImageResource(
      if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
    )
  }

  private fun close() {
    releasePlayer()
    removeWindow()
    stopSelf()
  }

  private fun releasePlayer() {
    player?.let { runCatching { it.release() } }
    player = null
  }

  private fun removeWindow() {
    // removeView can throw for a view that is no longer attached; the fields are cleared either
    // way.
    rootView?.let { v -> runCatching { windowManager?.removeView(v) } }
    rootView = null
    titleView = null
    playPauseButton = null
  }

  companion object {
    const val ACTION_START = "com.syvovik.external_audio_floating_player.START"
    const val EXTRA_URI = "uri"
    const val EXTRA_DISPLAY_NAME = "display_name"
  }
}
