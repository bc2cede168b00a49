/*
 * An interstitial instance: load creates and loads an SxwlInterstitial with a listener bound to
 * this ad and its channel, and show displays it once it exists.
 */
package com.belmevia.sxwl_ads_plugin.interstitial;

import android.app.Activity;

import com.belmevia.ads.SxwlInterstitial;
import com.belmevia.sxwl_ads_plugin.SxwlBaseAd;
import com.belmevia.sxwl_ads_plugin.SxwlCoreAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** 插屏广告 */
public class InterstitialAd extends SxwlBaseAd {

  private SxwlInterstitial interstitialAd;

  public InterstitialAd() {}

  public InterstitialAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    super(activity, flutterPluginBinding, SxwlCoreAd.AdType.Interstitial);
  }

  @Override
  protected void load() {
    // channel is set by setup, so the listener reports on this instance's channel.
    interstitialAd = new SxwlInterstitial(activity, request, new ISxwlSdkInterstitialListener(this, channel));
    interstitialAd.loadInterstitialAd();
  }

  @Override
  protected void show() {
    // A show before load does nothing, and Dart still receives success.
    if (interstitialAd != null) {
      interstitialAd.showInterstitialAd();
    }
  }
}
