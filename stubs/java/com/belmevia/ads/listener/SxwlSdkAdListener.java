// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): callbacks of the banner, splash and native ads.
package com.belmevia.ads.listener;

public interface SxwlSdkAdListener extends SxwlSdkLoadListener {
  void onExposure();

  void onClicked();
}
