// Stand-in for the SXWL ad SDK (an ad service is not rebuilt): a banner, splash or native ad. Showing
// puts a plain placeholder view into the container given; a tap on it is a click.
package com.belmevia.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkAdListener;
import com.belmevia.ads.req.SxwlRequest;

public class SxwlViewAd extends SxwlAd {
  private final SxwlSdkAdListener listener;

  public SxwlViewAd(Activity activity, SxwlRequest request, SxwlSdkAdListener listener) {
    super(activity, request, listener);
    this.listener = listener;
  }

  public void loadAd() {
    load();
  }

  public void show(ViewGroup container) {
    if (!takeReady()) return;
    TextView placeholder = new TextView(activity);
    placeholder.setText("AD " + request.getPid());
    placeholder.setTextColor(Color.WHITE);
    placeholder.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setOnClickListener(v -> listener.onClicked());
    container.addView(placeholder, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    listener.onExposure();
  }

  @Override
  protected void onShowError(SxwlError error) {
    listener.onLoadError(error, sessionId);
  }
}
