/*
 * Robolectric tests for the lyric overlay, driven through app-level calls such as showLyricOverlay
 * and updateLyricOverlayText on a DartPlayer. They inspect the single overlay window, whose first
 * child is the lyric TextView and whose second is a controls row revealed by a tap. They read
 * spans off the text to check karaoke highlighting and read lyric_overlay_prefs to see which
 * config values were saved. Highlighting has two parts: a color span over the fully sung
 * characters, and a replacement span over the active range whose progress advances during
 * playback.
 */
package com.syvovik

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ReplacementSpan
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.syvovik.example.DartPlayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class LyricOverlayServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dart = DartPlayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  private val prefs = app.getSharedPreferences("lyric_overlay_prefs", Context.MODE_PRIVATE)

  private fun window() = dart.overlayWindows().single() as ViewGroup
  private fun textView() = window().getChildAt(0) as TextView
  /**
   * Returns an empty list when the text is plain rather than Spanned.
   */
  private fun spans(type: Class<*>) = (textView().text as? Spanned)?.let { it.getSpans(0, it.length, type).toList() } ?: emptyList()

  @Test
  fun windowFollowsShowTextPlaybackConfigAndHide() {
    ShadowSettings.setCanDrawOverlays(true)
    dart.app("showLyricOverlay", mapOf("text" to "夜空中最亮的星", "textSizeSp" to 20.0, "lines" to 1))
    assertEquals("夜空中最亮的星", textView().text.toString())
    assertEquals(1, textView().maxLines)
    // textSize is in pixels, so dividing by scaledDensity turns it back into sp.
    assertEquals(20f, textView().textSize / app.resources.displayMetrics.scaledDensity, 0.01f)

    dart.app("updateLyricOverlayText", mapOf("text" to "能否听清", "karaokeActiveColorArgb" to 0xFFFF0000, "karaokeFullyHighlightedEnd" to 2,
      "karaokeActiveStart" to 2, "karaokeActiveEnd" to 4, "karaokeActiveProgress" to 0.5,
      "karaokeActiveStartPosMs" to 1000, "karaokeActiveEndPosMs" to 2000, "karaokeNowPosMs" to 1500))
    // With "能否听清", the first two characters get the active color, and characters 2 to 4 get a fill
    // whose timing is 1000 to 2000 ms with "now" at 1500 ms.
    val text = textView().text as Spanned
    val full = spans(ForegroundColorSpan::class.java).single() as ForegroundColorSpan
    assertEquals(listOf(0, 2, 0xFFFF0000.toInt()), listOf(text.getSpanStart(full), text.getSpanEnd(full), full.foregroundColor))
    val fill = spans(ReplacementSpan::class.java).single()
    assertEquals(listOf(2, 4), listOf(text.getSpanStart(fill), text.getSpanEnd(fill)))

    dart.app("updateLyricOverlayPlayback", mapOf("isPlaying" to true))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // While playing, frames replace the fill span with a new object instead of changing the old
    // one.
    assertNotSame(fill, spans(ReplacementSpan::class.java).single())

    dart.app("updateLyricOverlayConfig", mapOf("lines" to 2, "colorArgb" to 0xFF00FF00, "style" to "shadow", "clickable" to true))
    assertEquals(2, textView().maxLines)
    // The "shadow" style sets a shadow radius of 3.
    assertEquals(3f, textView().shadowRadius)
    // Making the overlay clickable clears FLAG_NOT_TOUCHABLE so the window receives taps.
    assertEquals(0, (window().layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    assertEquals(listOf(2, 0xFF00FF00.toInt(), "shadow", true),
      listOf(prefs.getInt("lines", 0), prefs.getInt("colorArgb", 0), prefs.getString("style", null), prefs.getBoolean("clickable", false)))

    dart.app("hideLyricOverlay")
    assertEquals(listOf<String>(), dart.overlayTexts())
  }

  @Test
  fun aResumeWithNoNewTextContinuesTheFillFromWhereItPaused() {
    ShadowSettings.setCanDrawOverlays(true)
    // Frames then come only as the test moves the clock, so the fill can be stopped mid-line.
    ShadowChoreographer.setPaused(true)
    // Reads the fill span's private "progress" float by reflection.
    fun progress() = spans(ReplacementSpan::class.java).single().let { s -> s.javaClass.getDeclaredField("progress").apply { isAccessible = true }.getFloat(s) }
    dart.app("showLyricOverlay", mapOf("text" to "能否听清"))
    dart.app("updateLyricOverlayText", mapOf("text" to "能否听清", "karaokeActiveStart" to 0, "karaokeActiveEnd" to 4,
      "karaokeActiveStartPosMs" to 1000, "karaokeActiveEndPosMs" to 2000))
    dart.app("updateLyricOverlayPlayback", mapOf("isPlaying" to true))
    // About 30 frames of 16 ms, roughly 480 ms of a 1000 ms span, should bring progress to about
    // 0.48, well over 0.3.
    repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    dart.app("updateLyricOverlayPlayback", mapOf("isPlaying" to false))
    val paused = progress()
    dart.app("updateLyricOverlayPlayback", mapOf("isPlaying" to true))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    // After resuming, progress may sit at most 0.01 below the paused value, so it has not started
    // again from zero.
    assertTrue(paused > 0.3f && progress() >= paused - 0.01f)
  }

  @Test
  fun nothingShowsWithoutOverlayPermission() {
    ShadowSettings.setCanDrawOverlays(false)
    dart.app("showLyricOverlay", mapOf("text" to "歌词"))
    assertEquals(listOf<String>(), dart.overlayTexts())
  }

  @Test
  fun tapTogglesControlsWhoseButtonsSendMediaKeys() {
    ShadowSettings.setCanDrawOverlays(true)
    dart.app("showLyricOverlay", mapOf("text" to "歌词", "clickable" to true))
    val controls = window().getChildAt(1) as ViewGroup
    // Hidden controls have height 0, and a tap on the text expands them to WRAP_CONTENT.
    assertEquals(0, controls.layoutParams.height)
    textView().performClick()
    assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, controls.layoutParams.height)

    // The third control must broadcast a down and an up next-track key event to the media button
    // receiver class.
    controls.getChildAt(2).performClick()
    val sent = shadowOf(app).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_BUTTON }
    assertEquals(listOf("com.ryanheise.audioservice.MediaButtonReceiver"), sent.map { it.component!!.className }.distinct())
    assertEquals(listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_MEDIA_NEXT),
      sent.map { it.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)!!.let { e -> e.action to e.keyCode } })
  }

  @Test
  fun configAndKaraokeRules() {
    ShadowSettings.setCanDrawOverlays(true)
    prefs.edit().putBoolean("userMoved", true).putInt("absoluteX", 40).commit()
    dart.app("showLyricOverlay", mapOf("text" to "歌词", "lines" to 5, "style" to "shadow"))
    // A request for 5 lines is capped at 2.
    assertEquals(2, textView().maxLines)
    // The unknown style "neon" is not saved, so "shadow" stays, and paddingDp alone leaves the
    // saved drag position flagged.
    dart.app("updateLyricOverlayConfig", mapOf("style" to "neon", "paddingDp" to 16))
    assertEquals("shadow", prefs.getString("style", null))
    assertTrue(prefs.getBoolean("userMoved", false))
    // Changing yOffsetDp clears userMoved, so the saved drag position no longer applies.
    dart.app("updateLyricOverlayConfig", mapOf("yOffsetDp" to 30))
    assertFalse(prefs.getBoolean("userMoved", true))

    // An active start without an active end produces no spans.
    dart.app("updateLyricOverlayText", mapOf("text" to "能否听清", "karaokeActiveStart" to 1))
    assertEquals(listOf<Any>(), spans(Any::class.java))
    dart.app("updateLyricOverlayConfig", mapOf("lines" to 1))
    // A 600-character line on one line is shortened, and the shortened text carries no karaoke
    // spans.
    dart.app("updateLyricOverlayText", mapOf("text" to "长".repeat(600), "karaokeActiveStart" to 0, "karaokeActiveEnd" to 2))
    assertTrue(textView().text.length < 600)
    assertEquals(listOf<Any>(), spans(Any::class.java))
  }
}
