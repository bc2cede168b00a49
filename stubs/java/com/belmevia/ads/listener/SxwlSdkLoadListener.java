// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): the load callbacks every ad listener has.
package com.belmevia.ads.listener;

import com.belmevia.ads.bean.SxwlError;

public interface SxwlSdkLoadListener {
  void onLoadSuccess(String sxwlSessionId);

  void onLoadError(SxwlError error, String sxwlSessionId);
}
