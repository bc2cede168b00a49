// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): an ad request.
package com.belmevia.ads.req;

import java.util.Map;

public class SxwlRequest {
  private final String pid;
  private final String userId;
  private final Map<String, Object> options;

  public SxwlRequest(String pid, String userId, Map<String, Object> options) {
    this.pid = pid;
    this.userId = userId;
    this.options = options;
  }

  public String getPid() {
    return pid;
  }

  public String getUserId() {
    return userId;
  }

  public Map<String, Object> getOptions() {
    return options;
  }
}
