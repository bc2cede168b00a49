package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;
import android.content.Context;

import com.belmevia.sxwl_ads_plugin.banner.BannerAdView;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Builds the platform view of a banner or native ad. The creation arguments name the ad by the
 * uniqId it was created with; both view types are built the same way.
 */
public class SxwlNativeAdViewFactory extends PlatformViewFactory {

  private final SxwlBaseAd adHelper;
  private final Activity activity;

  public SxwlNativeAdViewFactory(String viewType, SxwlBaseAd adHelper, Activity activity) {
    this.adHelper = adHelper;
    this.activity = activity;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // Arguments that aren't a map, or that lack uniqId, give a null uniqId.
    String uniqId = args instanceof Map ? (String) ((Map<?, ?>) args).get("uniqId") : null;
    return new BannerAdView(activity, adHelper.getAdInstance(uniqId));
  }
}
