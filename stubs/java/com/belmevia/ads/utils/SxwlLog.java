// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): its logger.
package com.belmevia.ads.utils;

import android.util.Log;

public final class SxwlLog {
  private static final String TAG = "SXWL-SDK";

  private SxwlLog() {}

  public static void d(String message) {
    Log.d(TAG, message);
  }

  public static void e(String message) {
    Log.e(TAG, message);
  }
}
