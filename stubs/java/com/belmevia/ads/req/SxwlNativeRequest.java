// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): a native ad request.
package com.belmevia.ads.req;

import java.util.Map;

public class SxwlNativeRequest extends SxwlRequest {
  public SxwlNativeRequest(String pid, String userId, int adCount, Map<String, Object> options) {
    super(pid, userId, options);
  }
}
