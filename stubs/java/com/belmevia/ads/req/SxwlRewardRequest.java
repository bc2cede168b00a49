// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): a reward ad request.
package com.belmevia.ads.req;

import java.util.Map;

public class SxwlRewardRequest extends SxwlRequest {
  public SxwlRewardRequest(String pid, String userId, Map<String, Object> options) {
    super(pid, userId, options);
  }
}
