/*
 * Drives the app's Lyricon bridge through its channel methods via DartPlayer and checks what
 * reaches the player of the last registered Lyricon provider. The first test runs song update,
 * state sync, text fallback and stop in that order, because while a song is set the fallback text
 * stays null. The second test checks how a sparse lyric payload is filled in: word spans that lack
 * times or run backwards, whitespace words, line and song ends, and the duplicate key used when no
 * signature is sent.
 */
package com.syvovik

import com.syvovik.example.DartPlayer
import io.github.proify.lyricon.lyric.model.LyricWord
import io.github.proify.lyricon.provider.LyriconFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyriconBridgeTest {
  /**
   * Each test method gets a new test object, so each gets a freshly set-up activity and bridge.
   */
  private val dart = DartPlayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  /**
   * This is read afresh on every access, so it always follows the last provider in the list.
   */
  private val player get() = LyriconFactory.providers.last().player

  /**
   * Pairs a flat list into [begin, end] pairs: words(1000, 2000, 2000, 2001) gives [[1000, 2000],
   * [2000, 2001]].
   */
  private fun words(vararg spans: Long) = spans.toList().chunked(2)

  @Test
  fun songStateTextAndStopReachLyricon() {
    // The name is padded with spaces, and the second line has blank text with only a roma.
    val payload = mapOf("signature" to "s1", "id" to "42", "name" to " 晴天 ", "artist" to "周杰伦", "durationMs" to 269000,
      "lyrics" to listOf(
        mapOf("beginMs" to 1000, "endMs" to 2000, "text" to "故事的小黄花", "translation" to "The flowers",
          "words" to listOf(mapOf("text" to "故事"), mapOf("text" to "的小黄花"))),
        mapOf("beginMs" to 2000, "endMs" to 3000, "text" to " ", "roma" to "x")))
    dart.app("lyriconUpdateSong", payload)
    val song = player.song!!
    assertEquals(listOf("42", "晴天", "周杰伦", 269000L), listOf(song.id, song.name, song.artist, song.duration))
    // single(): the blank second line is expected to be dropped.
    val line = song.lyrics!!.single()
    // Words without times: the first takes the line's 1000..2000, and the next starts at the
    // previous end and lasts 1 ms.
    assertEquals(words(1000, 2000, 2000, 2001), line.words!!.map { listOf(it.begin, it.end) })
    // The line end stretches to the last word's end, 2001, past its own endMs of 2000.
    assertEquals(listOf(1000L, 2001L), listOf(line.begin, line.end))
    // Only the kept line counts, so its translation turns translation on, while the dropped line's
    // roma leaves roma off.
    assertTrue(player.displayTranslation)
    assertFalse(player.displayRoma)
    val sends = player.sends
    // The same signature again must send nothing new.
    dart.app("lyriconUpdateSong", payload)
    assertEquals(sends, player.sends)

    dart.app("lyriconSyncState", mapOf("isPlaying" to true, "positionMs" to 1005))
    assertEquals(true to 1005L, player.playing to player.position)
    val synced = player.sends
    // Same play state and only 14 ms later, so no send is expected.
    dart.app("lyriconSyncState", mapOf("isPlaying" to true, "positionMs" to 1019))
    assertEquals(synced, player.sends)
    dart.app("lyriconSyncState", mapOf("isPlaying" to true, "positionMs" to 1020, "displayRoma" to true))
    assertEquals(1020L to true, player.position to player.displayRoma)

    dart.app("lyriconUpdateTextFallback", mapOf("text" to "纯文本", "isPlaying" to true, "positionMs" to 1100))
    assertNull(player.text)

    // Stop resets the song, the text, the play state and the position.
    dart.app("lyriconStop")
    assertEquals(listOf(null, null, false, 0L), listOf(player.song, player.text, player.playing, player.position))
    // The fallback text is trimmed, and a blank one clears it.
    dart.app("lyriconUpdateTextFallback", mapOf("text" to "  纯文本 ", "isPlaying" to false))
    assertEquals("纯文本", player.text)
    dart.app("lyriconUpdateTextFallback", mapOf("text" to "  ", "isPlaying" to false))
    assertNull(player.text)
  }

  @Test
  fun payloadRulesSignatureMinimumDurationsAndWhitespaceWords() {
    // The line has only beginMs 500, and the first word ends at 550, before its begin of 600.
    fun payload(text: String, name: String = "晴天") = mapOf("name" to name, "lyrics" to listOf(
      mapOf("beginMs" to 500, "text" to text, "words" to listOf(mapOf("text" to "a", "beginMs" to 600, "endMs" to 550),
        mapOf("text" to "   "), mapOf("text" to "")))))
    dart.app("lyriconUpdateSong", payload("一"))
    val song = player.song!!
    val line = song.lyrics!!.single()
    // A word that ends before it begins is given 1 ms (600..601), the space-only word becomes one
    // space at 601..602, and the empty word is dropped.
    assertEquals(listOf(LyricWord(600, 601, 1, "a"), LyricWord(601, 602, 1, " ")), line.words)
    // With no endMs or durationMs, both the line end and the song duration take the last word end,
    // 602.
    assertEquals(listOf(500L, 602L, 602L), listOf(line.begin, line.end, song.duration))

    // Without a signature one is built from the song fields and the lyric span, not the text.
    dart.app("lyriconUpdateSong", payload("二"))
    assertEquals("一", player.song!!.lyrics!!.single().text)
    dart.app("lyriconUpdateSong", payload("二", name = "七里香"))
    assertEquals("二", player.song!!.lyrics!!.single().text)
  }
}
