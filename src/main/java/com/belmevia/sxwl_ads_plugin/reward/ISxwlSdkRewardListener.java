/*
 * Relays rewarded video ad events from the ad SDK to Dart over a Flutter MethodChannel, using the
 * same method names and error payload as the interstitial listener. The extra reward callback is
 * the only one that forwards the transaction id, sent together with the SDK's reward verification
 * result, so Dart can decide whether to grant the reward.
 */
package com.belmevia.sxwl_ads_plugin.reward;

import com.belmevia.ads.SxwlAdRewardVerify;
import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkRewardListener;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe：激励视频广告回调监听
 */
class ISxwlSdkRewardListener implements SxwlSdkRewardListener {

    private MethodChannel channel;
    private RewardVideoAd rewardVideoAd;

    public ISxwlSdkRewardListener(RewardVideoAd rewardVideoAd, MethodChannel channel) {
        this.channel = channel;
        this.rewardVideoAd = rewardVideoAd;
    }

    @Override
    public void onLoadSuccess(String transId) {
        // transId is not forwarded here and reaches Dart only through onAdReward.
        channel.invokeMethod("onAdSucceed", null);
    }

    @Override
    public void onPlayEnd() {
        channel.invokeMethod("onVideoComplete", null);
    }

    @Override
    public void onPlayStart() {
        channel.invokeMethod("onAdExposure", null);
    }

    @Override
    public void onClicked() {
        channel.invokeMethod("onAdClicked", null);
    }

    @Override
    public void onGetRewarded(String transId, SxwlAdRewardVerify rewardVerify) {
        Log.d("SXWL-log", "onGetRewarded transId：" + transId);
        // The keys trans_id, isReward, errorCode and errorMsg form the reward payload.
        // rewardVerify must be non-null, or this throws before anything is sent.
        Map<String, Object> argument = new HashMap<>();
        argument.put("trans_id", transId);
        argument.put("isReward", rewardVerify.isReward());
        argument.put("errorCode", rewardVerify.getErrCode());
        argument.put("errorMsg", rewardVerify.getErrMsg());
        channel.invokeMethod("onAdReward", argument);
    }

    @Override
    public void onClosed() {
        channel.invokeMethod("onAdClose", null);
    }

    @Override
    public void onLoadError(SxwlError sxwlError, String transId) {
        // Load and play failures share onAdFailed with identical code/message maps.
        Map<String, Object> argument = new HashMap<>();
        argument.put("code", sxwlError.code);
        argument.put("message", sxwlError.msg);
        channel.invokeMethod("onAdFailed", argument);
    }

    @Override
    public void onPlayError(SxwlError sxwlError, String transId) {
        Map<String, Object> argument = new HashMap<>();
        argument.put("code", sxwlError.code);
        argument.put("message", sxwlError.msg);
        channel.invokeMethod("onAdFailed", argument);
    }
}
