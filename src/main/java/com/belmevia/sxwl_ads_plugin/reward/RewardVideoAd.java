/*
 * A rewarded-video instance: load creates and loads an SxwlReward with a listener bound to this ad
 * and its channel, and show plays it once it exists.
 */
package com.belmevia.sxwl_ads_plugin.reward;

import android.app.Activity;

import com.belmevia.ads.SxwlReward;
import com.belmevia.ads.req.SxwlRewardRequest;
import com.belmevia.sxwl_ads_plugin.SxwlBaseAd;
import com.belmevia.sxwl_ads_plugin.SxwlCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** 激励视频广告 */
public class RewardVideoAd extends SxwlBaseAd {

  private SxwlReward rewardAd;

  public RewardVideoAd() {}

  public RewardVideoAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    super(activity, flutterPluginBinding, SxwlCoreAd.AdType.Reward);
  }

  @Override
  protected void load() {
    // The request must be an SxwlRewardRequest; any other request type throws ClassCastException
    // here.
    rewardAd = new SxwlReward(activity, (SxwlRewardRequest) request, new ISxwlSdkRewardListener(this, channel));
    rewardAd.loadRewardAd();
  }

  @Override
  protected void show() {
    if (rewardAd != null) {
      rewardAd.showRewardAd();
    }
  }
}
