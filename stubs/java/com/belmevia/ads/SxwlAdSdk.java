// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): keeps what the app sets so a run can read it.
package com.belmevia.ads;

import android.app.Application;
import com.belmevia.ads.enums.SxwlAcceptStatus;

public class SxwlAdSdk {
  private static final SxwlAdSdk INSTANCE = new SxwlAdSdk();
  private String appId;
  private boolean adultContentEnabled;
  private boolean personalizedAdvertisingEnabled;
  private boolean debugMode;
  private SxwlAcceptStatus gdprStatus = SxwlAcceptStatus.SxwlUnknown;

  public static SxwlAdSdk getInstance() {
    return INSTANCE;
  }

  public void initial(Application application, String appId) {
    this.appId = appId;
  }

  public void setAdultContentEnabled(boolean enabled) {
    adultContentEnabled = enabled;
  }

  public void setPersonalizedAdvertisingEnabled(boolean enabled) {
    personalizedAdvertisingEnabled = enabled;
  }

  public void setDebugMode(boolean debug) {
    debugMode = debug;
  }

  public void setGDPRStatus(SxwlAcceptStatus status) {
    gdprStatus = status;
  }

  public String getAppId() {
    return appId;
  }

  public boolean isAdultContentEnabled() {
    return adultContentEnabled;
  }

  public boolean isPersonalizedAdvertisingEnabled() {
    return personalizedAdvertisingEnabled;
  }

  public boolean isDebugMode() {
    return debugMode;
  }

  public SxwlAcceptStatus getGDPRStatus() {
    return gdprStatus;
  }
}
