// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): a banner ad request.
package com.belmevia.ads.req;

import java.util.Map;

public class SxwlBannerRequest extends SxwlRequest {
  public SxwlBannerRequest(String pid, String userId, Map<String, Object> options) {
    super(pid, userId, options);
  }
}
