// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): showing plays start, end, the reward and close.
package com.belmevia.ads;

import android.app.Activity;
import com.belmevia.ads.listener.SxwlSdkRewardListener;
import com.belmevia.ads.req.SxwlRewardRequest;

public class SxwlReward extends SxwlInterstitial {
  private final SxwlSdkRewardListener listener;

  public SxwlReward(Activity activity, SxwlRewardRequest request, SxwlSdkRewardListener listener) {
    super(activity, request, listener);
    this.listener = listener;
  }

  public void loadRewardAd() {
    load();
  }

  public void showRewardAd() {
    showInterstitialAd();
  }

  @Override
  protected void onPlayed() {
    listener.onGetRewarded(sessionId, new SxwlAdRewardVerify(true, 0, ""));
  }
}
