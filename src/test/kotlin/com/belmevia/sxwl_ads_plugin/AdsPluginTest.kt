/*
 * Robolectric tests that drive the ad plugin through its Flutter method channels the way Dart code
 * would, using a DartPlayer bound to a real MainActivity. Each test calls methods on the shared
 * channel or on a per-ad channel named after the ad type and uniqId. It then checks the callback
 * names the plugin sent back, the state of the SDK and preload singletons, or the views placed on
 * screen. createAndLoad is the common setup: it creates the ad, loads it and waits until something
 * has been sent on that ad's channel. Asynchronous results are polled with dart.waitFor.
 */
package com.belmevia.sxwl_ads_plugin

import android.view.ViewGroup
import com.belmevia.ads.SxwlAd
import com.belmevia.ads.SxwlAdSdk
import com.belmevia.ads.enums.SxwlAcceptStatus
import com.belmevia.ads.req.SxAdReq
import com.belmevia.sxwl_ads_plugin.banner.BannerAd
import com.syvovik.MainActivity
import com.syvovik.example.DartPlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsPluginTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val dart = DartPlayer(activity)
  /**
   * A singleton, so preload state from an earlier init in the same process can still be present
   * when a test starts.
   */
  private val preload = SxwlAdPrevLoad.instance()

  private fun init(rewardId: String, interstitialId: String, fullScreenId: String) =
    dart.call("com.belmevia.ad", "init", mapOf("appId" to "app-1", "rewardId" to rewardId,
      "interstitialId" to interstitialId, "fullScreenId" to fullScreenId, "userId" to "user-1"))

  /**
   * With the default args the pid is the type plus "-spot", for example "reward-spot"; uniqId is
   * added last, so it overrides any uniqId in args.
   */
  private fun createAndLoad(type: String, uniqId: String, args: Map<String, Any?> = mapOf("request" to mapOf("pid" to "$type-spot"))): String {
    assertEquals(true, dart.call("com.belmevia/$type", "create", args + ("uniqId" to uniqId)).value)
    val channel = "com.belmevia/$type.$uniqId"
    dart.call(channel, "load")
    // The first callback on the channel means the load has finished, whether it succeeded or
    // failed.
    dart.waitFor { dart.sent(channel).isNotEmpty() }
    return channel
  }

  @Test
  fun attachAnswersAndRegistersBothViewFactories() {
    // An unknown method answers not-implemented instead of raising an error.
    assertTrue(dart.call("com.belmevia.ad", "noSuchMethod").notImplemented)
    for (viewType in listOf(SxwlAdsPlugin.SxwlBannerAdViewId, SxwlAdsPlugin.SxwlFeedAdViewId)) {
      // A view requested for a uniqId with no ad behind it is an empty container rather than a
      // failure.
      assertEquals(0, (dart.engine.platformViewRegistry.createView(activity, viewType, mapOf("uniqId" to "none")).view as ViewGroup).childCount)
    }
  }

  @Test
  fun initSetsUpTheSdkAndPreloadsEachSlot() {
    init("reward-spot", "interstitial-spot", "fullscreen-spot")
    val sdk = SxwlAdSdk.getInstance()
    assertEquals("app-1", sdk.appId)
    assertTrue(sdk.isAdultContentEnabled && sdk.isPersonalizedAdvertisingEnabled && sdk.isDebugMode)
    assertSame(activity.application, SxwlApp.getInstance().getsContext())
    assertTrue(dart.waitFor { listOf(preload.prevRewardAd, preload.prevInterstitialAd, preload.prevFullScreenAd).all { it?.isReady == true } })
    assertEquals(listOf("reward-spot", "interstitial-spot", "fullscreen-spot", "user-1"),
      listOf(preload.rewardId, preload.interstitialId, preload.fullScreenId, preload.userId))
  }

  @Test
  fun preloadRetriesAFailedSlotOnceAndKeepsAReadyAd() {
    // Counts the preload load-error lines logged under the SDK tag; the log accumulates across
    // calls, so the test compares against a starting count.
    fun failures() = ShadowLog.getLogsForTag("SXWL-SDK").count { it.msg.startsWith("预加载 onLoadError") }
    // An earlier preload's interstitial is shown, so the slot has no ready ad to keep.
    preload.prevInterstitialAd?.takeIf { it.isReady }?.showInterstitialAd()
    val before = failures()
    // The blank and empty interstitial and full-screen ids fail, adding two errors in total, while
    // the reward slot becomes ready.
    init("reward-spot", " ", "")
    assertTrue(dart.waitFor { preload.prevRewardAd?.isReady == true && failures() == before + 2 })
    val ready = preload.prevRewardAd
    // A second init with the same ids adds exactly two more errors, and the ready reward ad object
    // must survive it unchanged.
    init("reward-spot", " ", "")
    assertTrue(dart.waitFor { failures() == before + 4 })
    // A condition that is never true makes this a plain 600 ms wait, which gives any late extra
    // retry time to show up in the count.
    dart.waitFor(600) { false }
    assertEquals(before + 4, failures())
    assertSame(ready, preload.prevRewardAd)
  }

  @Test
  fun gdprStatusAcceptsOnlyOneAndADeclineLaterRejects() {
    val sdk = SxwlAdSdk.getInstance()
    // "1" maps to accepted and "0" to rejected, and a later call replaces the earlier status.
    dart.call("com.belmevia.ad", "setGDPRStatus", mapOf("status" to "1"))
    assertEquals(SxwlAcceptStatus.SxwlAccepted, sdk.getGDPRStatus())
    dart.call("com.belmevia.ad", "setGDPRStatus", mapOf("status" to "0"))
    assertEquals(SxwlAcceptStatus.SxwlRejected, sdk.getGDPRStatus())
  }

  @Test
  fun rewardAdLoadsAndShowsWithItsEventsAndFailsForABlankPid() {
    val channel = createAndLoad("reward", "r1")
    dart.call(channel, "show")
    // A completed reward show sends these events in this order, and only the reward ad sends
    // onAdReward.
    assertEquals(listOf("onAdSucceed", "onAdExposure", "onVideoComplete", "onAdReward", "onAdClose"), dart.sent(channel))
    val reward = dart.received.single { it.second.method == "onAdReward" }.second
    assertEquals(true, reward.argument<Boolean>("isReward"))
    assertTrue(reward.argument<String>("trans_id")!!.isNotEmpty())

    // An empty pid fails at load time: only onAdFailed is sent, with the blank-id error code and a
    // non-empty message.
    val failed = createAndLoad("reward", "r2", mapOf("request" to mapOf("pid" to "")))
    assertEquals(listOf("onAdFailed"), dart.sent(failed))
    assertEquals(SxwlAd.ERROR_BLANK_ID, dart.received.last().second.argument<Int>("code"))
    assertTrue(dart.received.last().second.argument<String>("message")!!.isNotEmpty())
  }

  @Test
  fun interstitialAdShowsWithoutReward() {
    val channel = createAndLoad("interstitial", "i1")
    dart.call(channel, "show")
    assertEquals(listOf("onAdSucceed", "onAdExposure", "onVideoComplete", "onAdClose"), dart.sent(channel))
  }

  @Test
  fun splashAdShowsOverTheActivityLeavingRoomForTheName() {
    init("", "", "")
    val channel = createAndLoad("splash", "s1", mapOf("title" to "SyvoVik", "desc" to "音乐", "request" to mapOf("pid" to "splash-spot")))
    dart.call(channel, "show")
    assertEquals(listOf("onAdSucceed", "onAdExposure"), dart.sent(channel))
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // The splash container is the most recently added child of the activity's content view.
    val splash = content.getChildAt(content.childCount - 1) as ViewGroup
    val res = activity.resources
    val statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
    assertEquals(res.displayMetrics.widthPixels, splash.layoutParams.width)
    // Expected height is screen height plus status bar minus 100 dp, rounded: 1920 + 63 - (262.5 +
    // 0.5 = 263) = 1720 px.
    assertEquals(res.displayMetrics.heightPixels + statusBar - (100 * res.displayMetrics.density + 0.5f).toInt(), splash.layoutParams.height)
    assertEquals(1, splash.childCount)
    dart.call(channel, "dispose")
    // dispose detaches the splash container from the activity.
    assertEquals(null, splash.parent)
  }

  @Test
  fun bannerAndNativeAdsShowInTheirPlatformViews() {
    for ((type, viewType) in listOf("banner" to SxwlAdsPlugin.SxwlBannerAdViewId, "native" to SxwlAdsPlugin.SxwlFeedAdViewId)) {
      val channel = createAndLoad(type, "${type}1", mapOf("width" to 320.0, "height" to 50.0, "request" to mapOf("pid" to "$type-spot")))
      // A platform view created with the loaded ad's uniqId holds exactly one child, the ad view.
      val view = dart.engine.platformViewRegistry.createView(activity, viewType, mapOf("uniqId" to "${type}1")).view as ViewGroup
      assertEquals(1, view.childCount)
      assertEquals(listOf("onAdSucceed", "onAdExposure"), dart.sent(channel))
    }
  }

  @Test
  fun coreAdSizeKeysUserIdFallbackAndReplacement() {
    val core = SxwlCoreAd<SxwlBaseAd>()
    val binding = FlutterPlugin.FlutterPluginBinding(dart.engine.dartExecutor, dart.engine.platformViewRegistry)
    fun create(uniqId: String, extra: Map<String, Any?>) = core.createAdInstance(BannerAd::class.java,
      mapOf("uniqId" to uniqId, "request" to mapOf("pid" to "p", "userId" to "")) + extra, binding, SxwlCoreAd.AdType.Banner, activity)
    SxAdReq.setUserId("sdk-user")
    val sized = create("a", mapOf("width" to 300.0))!!
    // A Double width of 300.0 becomes Int 300, and a missing height becomes 0.
    assertEquals(mapOf("ad_key_width" to 300, "ad_key_height" to 0), sized.request.options)
    // A blank userId in the request falls back to the id set on SxAdReq.
    assertEquals("sdk-user", sized.request.userId)
    // A width of 0 adds no size options at all.
    assertEquals(emptyMap<String, Any>(), create("b", mapOf("width" to 0.0))!!.request.options)
    // A width passed as Int instead of Double makes createAdInstance return null.
    assertNull(create("c", mapOf("width" to 300)))
    val replacement = create("a", emptyMap())
    // Creating again with an existing uniqId replaces the registered instance.
    assertSame(replacement, core.getAdInstance("a"))
  }
}
