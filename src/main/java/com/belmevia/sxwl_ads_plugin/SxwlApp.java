/*
 * Process-wide singleton holding the application context that init stores, a weakly held current
 * Activity, and a content app id. The id falls back to DEFAULT_CONTENT_APP_ID when it is null or
 * empty.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public class SxwlApp {

  static final String DEFAULT_CONTENT_APP_ID = "";
  static final Long DEFAULT_CONTENT_PLACEMENT_ID = 0L;

  /**
   * volatile lets the double-checked locking in getInstance publish a fully built instance to
   * other threads.
   */
  private static volatile SxwlApp mInstance;
  /**
   * Callers pass in the WeakReference themselves, so the Activity can still be garbage-collected.
   */
  private WeakReference<Activity> curActivity;

  private String contentAppId;
  private Context sContext;

  public WeakReference<Activity> getCurActivity() {
    return curActivity;
  }

  public void setCurActivity(WeakReference<Activity> curActivity) {
    this.curActivity = curActivity;
  }

  private SxwlApp() {
  }

  public static SxwlApp getInstance() {
    if (mInstance == null) {
      synchronized (SxwlApp.class) {
        if (mInstance == null) {
          mInstance = new SxwlApp();
        }
      }
    }
    return mInstance;
  }

  public Context getsContext() {
    return sContext;
  }

  public void setsContext(Context sContext) {
    this.sContext = sContext;
  }

  public String getContentAppId() {
    if (contentAppId == null || "".equals(contentAppId)) {
      return DEFAULT_CONTENT_APP_ID;
    }
    return contentAppId;
  }

  public void setContentAppId(String contentAppId) {
    this.contentAppId = contentAppId;
  }

}
