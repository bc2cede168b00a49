/*
 * A splash instance that loads an SxwlViewAd with the base event listener and, on show, adds a
 * FrameLayout over the activity's content and shows the ad in it. The container's size comes from
 * integer options in the request, and dispose removes the container before detaching the channel.
 */
package com.belmevia.sxwl_ads_plugin.splash;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belmevia.ads.SxwlViewAd;
import com.belmevia.sxwl_ads_plugin.SxwlBaseAd;
import com.belmevia.sxwl_ads_plugin.SxwlCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Map;

/** 开屏广告: shown over the activity, sized by the ad_key_width / ad_key_height options when given. */
public class SplashAd extends SxwlBaseAd {

  private SxwlViewAd splashAd;
  private FrameLayout container;

  public SplashAd() {}

  public SplashAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    super(activity, flutterPluginBinding, SxwlCoreAd.AdType.Splash);
  }

  @Override
  protected void load() {
    splashAd = new SxwlViewAd(activity, request, eventListener());
    splashAd.loadAd();
  }

  @Override
  protected void show() {
    // A missing or not-ready ad returns silently, while Dart has still received success from the
    // base class.
    if (splashAd == null || !splashAd.isReady()) {
      return;
    }
    Map<String, Object> options = request.getOptions();
    // Only Integer values count; a Double such as 320.0, or a missing key, falls back to
    // MATCH_PARENT.
    Object width = options.get("ad_key_width");
    Object height = options.get("ad_key_height");
    container = new FrameLayout(activity);
    activity.addContentView(container, new FrameLayout.LayoutParams(
        width instanceof Integer ? (Integer) width : ViewGroup.LayoutParams.MATCH_PARENT,
        height instanceof Integer ? (Integer) height : ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.TOP));
    splashAd.show(container);
  }

  @Override
  protected void dispose() {
    // The container is removed only while it is attached; super.dispose() then detaches the
    // channel handler.
    if (container != null && container.getParent() != null) {
      ((ViewGroup) container.getParent()).removeView(container);
    }
    super.dispose();
  }
}
