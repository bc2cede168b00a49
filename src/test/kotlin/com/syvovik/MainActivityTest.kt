/*
 * Checks that a set-up MainActivity answers on both the ad plugin channel and the app channel, and
 * that destroying it leaves both unanswered.
 */
package com.syvovik

import com.syvovik.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithPluginAndAppChannelAndReleasesThemOnDestroy() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val dart = DartPlayer(controller.get())
    // A GDPR status of "0" must complete without an error code.
    val gdpr = dart.call("com.belmevia.ad", "setGDPRStatus", mapOf("status" to "0"))
    assertTrue(gdpr.done && gdpr.errorCode == null && !gdpr.notImplemented)
    // Logs start empty in a new activity.
    assertEquals(listOf<String>(), dart.app("lxGetLogs").value)
    // An unknown method is answered as not implemented rather than as an error.
    assertTrue(dart.app("noSuchMethod").notImplemented)

    controller.destroy()
    // Destroying the activity detaches the ad helpers and closes the app's channel.
    assertTrue(dart.call("com.belmevia/reward", "create", mapOf("uniqId" to "r")).notImplemented)
    assertTrue(dart.app("lxGetLogs").notImplemented)
  }
}
