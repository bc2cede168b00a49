// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): a interstitial ad request.
package com.belmevia.ads.req;

import java.util.Map;

public class SxwlInterstitialRequest extends SxwlRequest {
  public SxwlInterstitialRequest(String pid, String userId, Map<String, Object> options) {
    super(pid, userId, options);
  }
}
