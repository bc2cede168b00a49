/*
 * Connects the plugin to Flutter. Attaching to the engine opens the method channel and keeps the
 * engine binding. Attaching to an Activity builds a delegate, which becomes the channel's call
 * handler and sets up the ad components. Native code therefore answers calls only after an
 * Activity attaches, and leaving the engine clears the handler. A reattach after a configuration
 * change goes through the same attach path.
 */
package com.belmevia.sxwl_ads_plugin;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

/** SxwlAdsPlugin */
public class SxwlAdsPlugin implements FlutterPlugin, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native
  /// Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine
  /// and unregister it when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  /**
   * Kept from engine attach because the delegate, built later, needs its messenger and its
   * platform view registry.
   */
  private FlutterPluginBinding flutterPluginBinding;
  private SxwlAdsPluginDelegate delegate;


  /**
   * View type strings under which the delegate registers the banner and feed view factories. A
   * Flutter platform view that asks for one of them gets that ad view.
   */
  public static final String SxwlFeedAdViewId = "flutter_sxwl_ads_native";
  public static final String SxwlBannerAdViewId = "flutter_sxwl_ads_banner";

  public static final String SxwlEventAdClicked = "onAdClicked";
  public static final String SxwlEventAdFailed = "onAdFailed";
  public static final String SxwlEventAdSucceed = "onAdSucceed";
  public static final String SxwlEventAdExposure = "onAdExposure";
  public static final String SxwlEventAdWithdrawClicked = "onWithdrawClicked";
  public static final String SxwlEventAdCollectClicked = "onCollectClicked";
  public static final String SxwlEventAdAutoRefreshed = "onAdAutoRefreshed";
  public static final String SxwlEventAdAutoRefreshFail = "onAdAutoRefreshFail";
  public static final String SxwlEventAdClose = "onAdClose";
  public static final String SxwlEventAdReward = "onAdReward";
  public static final String SxwlEventAdVideoComplete = "onVideoComplete";
  public static final String SxwlEventAdIncreaseRewardClicked = "onIncreaseRewardClicked";
  public static final String SxwlEventAdIncreaseRewardClosed = "onIncreaseRewardClosed";
  public static final String SxwlEventAdIncSmallRewardClicked = "onIncSmallRewardClicked";
  public static final String SxwlEventAdRenderSuccess = "onAdRenderSuccess";
  public static final String SxwlEventAdRenderFail = "onAdRenderFail";
  public static final String SxwlEventAdDidDislike = "onAdDidDislike";


  public static final String SxwlGetRewardAmount = "getRewardAmount";
  public static final String SxwlGetTotalAmount = "getTotalAmount";

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding;
    // The channel name "com.belmevia.ad" must match the Dart MethodChannel name. No handler is set
    // until an Activity attaches, so calls made before that get no handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.belmevia.ad");

  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // channel is null only if engine attach never ran.
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }

  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // A new delegate, holding the current Activity, is built on each attach, and the next line
    // replaces the channel's previous handler with it.
    delegate = new SxwlAdsPluginDelegate(flutterPluginBinding, binding.getActivity());
    channel.setMethodCallHandler(delegate);
    delegate.onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Rebuilds the delegate and its ad objects for the new Activity instance.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    // delegate stays null if no Activity was ever attached.
    if (delegate != null) {
      delegate.onDetachedFromActivity();
    }
  }


}
