/*
 * Robolectric tests for playing audio that other apps hand over. Each test launches
 * ExternalAudioFloatingEntryActivity with an intent, then checks the floating player service, its
 * MediaPlayer and the overlay window texts. open registers the media URI with ShadowMediaPlayer as
 * a 1000 ms clip so the player can prepare it, then lets queued work run for 100 ms. The player's
 * private field is read by reflection, and button icons are compared by the drawable resource they
 * were created from.
 */
package com.syvovik

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ImageButton
import com.syvovik.example.DartPlayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ExternalAudioTest {
  /**
   * Answers any query with one display name, which the player should show as the title of a
   * content URI; the first test registers it under the "songs" authority.
   */
  class SongProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Song A.mp3")) }
    override fun getType(uri: Uri) = "audio/mpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  private val app = RuntimeEnvironment.getApplication()
  private val dart = DartPlayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  /**
   * For a file URI the overlay should show the last path segment, here "track.m4a".
   */
  private val track = Uri.parse("file:///storage/x/track.m4a")

  private fun open(intent: Intent, media: Uri? = null) {
    // MediaInfo(1000, 0) means a 1000 ms clip with no preparation delay; a URI registered without
    // this info cannot be played.
    media?.let { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
    Robolectric.buildActivity(ExternalAudioFloatingEntryActivity::class.java, intent).setup()
    // A condition that is never true turns this into a plain 100 ms wait.
    dart.waitFor(100) { false }
  }

  /**
   * Returns null when the service is not running, which the negative tests assert.
   */
  private fun service() = dart.service(ExternalAudioFloatingPlayerService::class.java)
  private fun player() = ReflectionHelpers.getField<MediaPlayer>(service(), "player")
  private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId

  @Test
  fun sharedContentAndOpenedFilesPlayUnderTheirNames() {
    ShadowSettings.setCanDrawOverlays(true)
    Robolectric.setupContentProvider(SongProvider::class.java, "songs")
    val song = Uri.parse("content://songs/1")
    open(Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, song), song)
    assertEquals(listOf("Song A.mp3"), dart.overlayTexts())
    assertTrue(player().isPlaying)

    open(Intent(Intent.ACTION_VIEW, track), track)
    assertEquals(listOf("track.m4a"), dart.overlayTexts())
    assertTrue(player().isPlaying)
  }

  @Test
  fun otherTypesActionsAndUnplayableUrisStartNothing() {
    ShadowSettings.setCanDrawOverlays(true)
    // A text share and an ACTION_EDIT intent are both ignored, even though the track's media is
    // registered.
    open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///notes.txt")))
    open(Intent(Intent.ACTION_EDIT, track), track)
    assertNull(service())
    // No media info is registered for this URI, so it cannot play and no service should start.
    open(Intent(Intent.ACTION_VIEW, Uri.parse("file:///storage/x/broken.mp3")))
    assertNull(service())
    assertEquals(listOf<String>(), dart.overlayTexts())
  }

  @Test
  fun withoutOverlayPermissionThePermissionScreenOpens() {
    ShadowSettings.setCanDrawOverlays(false)
    open(Intent(Intent.ACTION_VIEW, track), track)
    val request = shadowOf(app).nextStartedActivity
    // The permission screen must open for this package's own URI.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:com.syvovik", request.action to request.dataString)
    assertNull(service())
  }

  @Test
  fun playPauseCompletionAndClose() {
    ShadowSettings.setCanDrawOverlays(true)
    open(Intent(Intent.ACTION_VIEW, track), track)
    val window = dart.overlayWindows().single() as ViewGroup
    // Child 1 of the overlay is the play/pause button and child 2 is the close button.
    val playPause = window.getChildAt(1) as ImageButton
    val player = player()
    assertEquals(android.R.drawable.ic_media_pause, icon(playPause))
    playPause.performClick()
    assertFalse(player.isPlaying)
    assertEquals(android.R.drawable.ic_media_play, icon(playPause))
    playPause.performClick()
    assertTrue(player.isPlaying)

    // Moving the clock 1500 ms passes the end of the 1000 ms clip, so completion stops playback
    // and resets the icon to play.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    assertFalse(player.isPlaying)
    assertEquals(android.R.drawable.ic_media_play, icon(playPause))

    window.getChildAt(2).performClick()
    dart.waitFor(100) { false }
    // Close must release the player, leaving it in the END state, stop the service and remove the
    // window.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertEquals(listOf<String>(), dart.overlayTexts())
    assertNull(service())
  }
}
