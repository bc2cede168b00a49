// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): a splash ad request with the app's title and description.
package com.belmevia.ads.req;

import java.util.Map;

public class SxwlSplashRequest extends SxwlRequest {
  private String appTitle;
  private String appDesc;

  public SxwlSplashRequest(String pid, String userId, Map<String, Object> options) {
    super(pid, userId, options);
  }

  public void setAppTitle(String appTitle) {
    this.appTitle = appTitle;
  }

  public void setAppDesc(String appDesc) {
    this.appDesc = appDesc;
  }
}
