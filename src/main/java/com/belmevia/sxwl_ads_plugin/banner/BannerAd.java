/*
 * A banner instance whose load builds an SxwlViewAd with the base event listener and starts
 * loading it. show() does nothing, because the loaded ad is placed into a container only when
 * showAd is called, which the banner platform view does. NativeAd reuses all of this under its own
 * ad type.
 */
package com.belmevia.sxwl_ads_plugin.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.belmevia.ads.SxwlViewAd;
import com.belmevia.sxwl_ads_plugin.SxwlBaseAd;
import com.belmevia.sxwl_ads_plugin.SxwlCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** Banner广告: shown inside the platform view that BannerAdView builds. */
public class BannerAd extends SxwlBaseAd {

  private SxwlViewAd viewAd;

  public BannerAd() {}

  public BannerAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    this(activity, flutterPluginBinding, SxwlCoreAd.AdType.Banner);
  }

  /**
   * Lets a subclass pass its own ad type while reusing banner loading.
   */
  protected BannerAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding, SxwlCoreAd.AdType type) {
    super(activity, flutterPluginBinding, type);
  }

  @Override
  protected void load() {
    viewAd = new SxwlViewAd(activity, request, eventListener());
    viewAd.loadAd();
  }

  /** The ad shows when its platform view is created, through showAd. */
  @Override
  protected void show() {}

  /**
   * Before load, viewAd is null and the call does nothing.
   */
  public void showAd(ViewGroup container) {
    if (viewAd != null) {
      viewAd.show(container);
    }
  }
}
