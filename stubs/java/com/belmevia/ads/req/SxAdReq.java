// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): the user id the SDK holds.
package com.belmevia.ads.req;

public final class SxAdReq {
  private static String userId;

  private SxAdReq() {}

  public static String getUserId() {
    return userId;
  }

  public static void setUserId(String id) {
    userId = id;
  }
}
