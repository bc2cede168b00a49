/*
 * A singleton that reads screen width, height, status bar height and dp-to-pixel conversions from
 * the resources of the context held by SxwlApp. Every value is read at the time of the call.
 */
package com.belmevia.sxwl_ads_plugin.utils;

import android.content.res.Resources;

import com.belmevia.sxwl_ads_plugin.SxwlApp;

/** Screen sizes in pixels, read from the application context that SxwlApp holds. */
public class ResourceUtil {

  private static final ResourceUtil INSTANCE = new ResourceUtil();

  public static ResourceUtil Instance() {
    return INSTANCE;
  }

  private Resources resources() {
    return SxwlApp.getInstance().getsContext().getResources();
  }

  public int getWidth() {
    return resources().getDisplayMetrics().widthPixels;
  }

  public int getHeight() {
    return resources().getDisplayMetrics().heightPixels;
  }

  public int getStatusBarHeight() {
    int resId = resources().getIdentifier("status_bar_height", "dimen", "android");
    // Gives 0 when the platform has no status_bar_height dimension.
    return resId > 0 ? resources().getDimensionPixelSize(resId) : 0;
  }

  public int dip2Px(float dp) {
    // Adding 0.5 rounds to the nearest pixel: 50 dp at density 2.75 is 137.5, and 137.5 + 0.5
    // truncates to 138.
    return (int) (dp * resources().getDisplayMetrics().density + 0.5f);
  }
}
