// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): showing plays start, end and close.
package com.belmevia.ads;

import android.app.Activity;
import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkInterstitialListener;
import com.belmevia.ads.req.SxwlRequest;

public class SxwlInterstitial extends SxwlAd {
  private final SxwlSdkInterstitialListener listener;

  public SxwlInterstitial(Activity activity, SxwlRequest request, SxwlSdkInterstitialListener listener) {
    super(activity, request, listener);
    this.listener = listener;
  }

  public void loadInterstitialAd() {
    load();
  }

  public void showInterstitialAd() {
    if (!takeReady()) return;
    listener.onPlayStart();
    listener.onPlayEnd();
    onPlayed();
    listener.onClosed();
  }

  protected void onPlayed() {}

  @Override
  protected void onShowError(SxwlError error) {
    listener.onPlayError(error, sessionId);
  }
}
