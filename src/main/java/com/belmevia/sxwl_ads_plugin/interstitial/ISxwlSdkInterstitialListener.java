/*
 * Relays interstitial ad events from the ad SDK to the Dart side by calling fixed method names on
 * a Flutter MethodChannel. Success, exposure, completion, click and close are sent with no
 * arguments, while load and play errors both become onAdFailed with a code/message map, so the
 * receiver cannot tell which phase failed.
 */
package com.belmevia.sxwl_ads_plugin.interstitial;

import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkInterstitialListener;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe：全屏视频广告回调监听
 */
class ISxwlSdkInterstitialListener implements SxwlSdkInterstitialListener {

    private MethodChannel channel;
    private InterstitialAd interstitialAd;

    public ISxwlSdkInterstitialListener(InterstitialAd interstitialAd, MethodChannel channel) {
        this.channel = channel;
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onLoadSuccess(String transId) {
        // The transaction id is dropped, so Dart only learns that loading succeeded.
        channel.invokeMethod("onAdSucceed", null);
    }

    @Override
    public void onPlayStart() {
        channel.invokeMethod("onAdExposure", null);
    }

    @Override
    public void onPlayEnd() {
        channel.invokeMethod("onVideoComplete", null);
    }

    @Override
    public void onClicked() {
        channel.invokeMethod("onAdClicked", null);
    }

    @Override
    public void onClosed() {
        channel.invokeMethod("onAdClose", null);
    }

    @Override
    public void onLoadError(SxwlError sxwlError, String transId) {
        // The error payload uses the keys code and message, the same map that onPlayError builds.
        Map<String, Object> argument = new HashMap<>();
        argument.put("code", sxwlError.code);
        argument.put("message", sxwlError.msg);
        channel.invokeMethod("onAdFailed", argument);
    }

    @Override
    public void onPlayError(SxwlError sxwlError, String transId) {
        // Reuses onAdFailed, so Dart handles a playback error exactly like a load error.
        Map<String, Object> argument = new HashMap<>();
        argument.put("code", sxwlError.code);
        argument.put("message", sxwlError.msg);
        channel.invokeMethod("onAdFailed", argument);
    }
}
