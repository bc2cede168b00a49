// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): what every ad shares. A load is answered on
// the main thread: success for a non-blank ad spot id, an error for a blank one.
package com.belmevia.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkLoadListener;
import com.belmevia.ads.req.SxwlRequest;
import java.util.UUID;

public abstract class SxwlAd {
  public static final int ERROR_BLANK_ID = 40001;
  public static final int ERROR_NOT_READY = 40002;

  protected final Activity activity;
  protected final SxwlRequest request;
  protected final String sessionId = UUID.randomUUID().toString();
  private final SxwlSdkLoadListener loadListener;
  private boolean ready;

  protected SxwlAd(Activity activity, SxwlRequest request, SxwlSdkLoadListener loadListener) {
    this.activity = activity;
    this.request = request;
    this.loadListener = loadListener;
  }

  protected void load() {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (request.getPid() == null || TextUtils.isEmpty(request.getPid().trim())) {
        loadListener.onLoadError(new SxwlError(ERROR_BLANK_ID, "ad spot id is blank"), sessionId);
      } else {
        ready = true;
        loadListener.onLoadSuccess(sessionId);
      }
    });
  }

  public boolean isReady() {
    return ready;
  }

  /** Uses up a ready ad; false, after reporting the error, when none is ready. */
  protected boolean takeReady() {
    if (!ready) {
      onShowError(new SxwlError(ERROR_NOT_READY, "ad is not ready"));
      return false;
    }
    ready = false;
    return true;
  }

  protected abstract void onShowError(SxwlError error);
}
