// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): interstitial callbacks.
package com.belmevia.ads.listener;

import com.belmevia.ads.bean.SxwlError;

public interface SxwlSdkInterstitialListener extends SxwlSdkLoadListener {
  void onPlayStart();

  void onClicked();

  void onPlayEnd();

  void onClosed();

  void onPlayError(SxwlError error, String sxwlSessionId);
}
