// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): reward video callbacks.
package com.belmevia.ads.listener;

import com.belmevia.ads.SxwlAdRewardVerify;

public interface SxwlSdkRewardListener extends SxwlSdkInterstitialListener {
  void onGetRewarded(String sxwlSessionId, SxwlAdRewardVerify rewardVerify);
}
