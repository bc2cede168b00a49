package com.belmevia.sxwl_ads_plugin.feed;

import android.app.Activity;

import com.belmevia.sxwl_ads_plugin.SxwlCoreAd;
import com.belmevia.sxwl_ads_plugin.banner.BannerAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** 信息流广告: shown in its platform view the same way a banner is. */
public class NativeAd extends BannerAd {

  public NativeAd() {}

  public NativeAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // Uses the Native type, so Dart creates it on com.belmevia/native.
    super(activity, flutterPluginBinding, SxwlCoreAd.AdType.Native);
  }
}
