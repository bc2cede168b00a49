// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): interstitial callbacks.
package com.belmevia.ads.listener;

import com.belmevia.ads.bean.SxwlError;

public interface SxwlSdkInterstitialListener {
  void onLoadSuccess(String sxwlSessionId);

  void onLoadError(SxwlError error, String sxwlSessionId);

  void onPlayStart();

  void onClicked();

  void onPlayEnd();

  void onClosed();

  void onPlayError(SxwlError error, String sxwlSessionId);
}
