/*
 * Drives updateStatusBarLyric and stopStatusBarLyric over the app channel and checks their two
 * outputs. When overlay drawing is permitted, the lyric appears in an overlay TextView, placed and
 * styled from the payload. On a build whose manufacturer field is changed by reflection, a ticker
 * notification is posted instead, and stop cancels it. Posted notifications are read back through
 * the shadow NotificationManager.
 */
package com.syvovik

import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.syvovik.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StatusBarLyricTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

  /**
   * Builds a new activity on each call, so the overlay permission or Build field set beforehand is
   * already in effect when it starts.
   */
  private fun start() = DartPlayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())

  @Test
  fun overlayShowsTheLyricAsPlacedScaledCutAndColoured() {
    // Grants overlay permission, so the overlay path is taken.
    ShadowSettings.setCanDrawOverlays(true)
    val dart = start()
    dart.app("updateStatusBarLyric", mapOf("lyric" to " 一行状态栏歌词 ", "isPlaying" to true, "overlayPosition" to "right",
      "overlayHorizontalOffsetDp" to 10, "overlayTopOffsetDp" to 4, "overlayTextScalePercent" to 150,
      "overlayMaxChars" to 4, "overlayTextColorArgb" to 0xFFFFCC00))
    val window = dart.overlayWindows().single() as TextView
    val params = window.layoutParams as WindowManager.LayoutParams
    val metrics = app.resources.displayMetrics
    // The lyric is trimmed, then cut to overlayMaxChars (4) with an ellipsis appended.
    assertEquals("一行状态…", window.text.toString())
    // "right" maps to TOP|END, and the dp offsets are multiplied by density and truncated to ints.
    assertEquals(listOf(Gravity.TOP or Gravity.END, (10 * metrics.density).toInt(), (4 * metrics.density).toInt()),
      listOf(params.gravity, params.x, params.y))
    // The overlay must not take touches, so taps pass through to the apps beneath.
    assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
    // A 150% scale is expected to give 18sp, which implies a 12sp base size.
    assertEquals(18f, window.textSize / metrics.scaledDensity, 0.01f)
    // The colour arrives as a Long ARGB value and is compared as the same bits in an int.
    assertEquals(0xFFFFCC00.toInt(), window.currentTextColor)

    // This update has no position, so gravity falls back to centred; the same view gets the new
    // layout params.
    dart.app("updateStatusBarLyric", mapOf("lyric" to "第二行", "isPlaying" to true))
    assertEquals(listOf("第二行"), dart.overlayTexts())
    assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (window.layoutParams as WindowManager.LayoutParams).gravity)
    // The overlay path posts no notification.
    assertEquals(listOf<Notification>(), notifications.allNotifications)

    // A blank lyric removes the overlay.
    dart.app("updateStatusBarLyric", mapOf("lyric" to "  ", "isPlaying" to true))
    assertEquals(listOf<String>(), dart.overlayTexts())
  }

  @Test
  fun meizuBuildPostsATickerNotificationThatStopCancels() {
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Meizu")
    val dart = start()
    // The lyric has two lines, and its newline is expected to be replaced by a space in the ticker
    // and the text.
    dart.app("updateStatusBarLyric", mapOf("lyric" to "第一行\n第二行", "isPlaying" to true, "title" to "晴天", "artist" to "周杰伦"))
    // The notification is looked up under id 10001.
    val playing = notifications.getNotification(10001)
    assertEquals("syvovik_status_bar_lyric", playing.channelId)
    assertEquals(listOf("第一行 第二行", "第一行 第二行", "晴天", "周杰伦"), listOf(playing.tickerText.toString(),
      playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
      playing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString()))
    assertEquals(R.drawable.ic_status_lyric_play, playing.smallIcon.resId)
    // FLAG_NO_CLEAR keeps the user from swiping the lyric notification away.
    assertTrue(playing.flags and Notification.FLAG_NO_CLEAR != 0)

    // A blank title falls back to "SyvoVik", and a paused state switches to the pause icon.
    dart.app("updateStatusBarLyric", mapOf("lyric" to "下一句", "isPlaying" to false, "title" to " "))
    val paused = notifications.getNotification(10001)
    assertEquals("SyvoVik", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals(R.drawable.ic_status_lyric_pause, paused.smallIcon.resId)
    assertEquals(listOf<String>(), dart.overlayTexts())

    dart.app("stopStatusBarLyric")
    assertNull(notifications.getNotification(10001))
  }
}
