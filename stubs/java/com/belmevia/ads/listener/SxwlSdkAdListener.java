// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): callbacks of the banner, splash and native ads.
package com.belmevia.ads.listener;

import com.belmevia.ads.bean.SxwlError;

public interface SxwlSdkAdListener {
  void onLoadSuccess(String sxwlSessionId);

  void onLoadError(SxwlError error, String sxwlSessionId);

  void onExposure();

  void onClicked();
}
