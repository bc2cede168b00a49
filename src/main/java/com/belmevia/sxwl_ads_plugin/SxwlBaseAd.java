/*
 * Connects Dart's ad calls to SDK ad objects through two kinds of object of the same class. A
 * helper, built with the type constructor, opens "com.belmevia/<type>" in onAttachedToEngine; on
 * "create" it has its own SxwlCoreAd build an instance of its concrete class. That instance
 * receives its channel, request and activity through setup and then answers load, show and
 * dispose. Subclasses supply load and show, and eventListener forwards the SDK's load, exposure
 * and click callbacks to Dart on the instance's channel.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkAdListener;
import com.belmevia.ads.req.SxwlRequest;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad type is both the helper that listens on "com.belmevia/<type>" for Dart's "create" call, and
 * the ad instance that SxwlCoreAd builds, listening on its own channel for "load", "show" and
 * "dispose".
 */
public abstract class SxwlBaseAd implements MethodChannel.MethodCallHandler {

  protected MethodChannel channel;
  protected SxwlRequest request;
  protected Activity activity;

  private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
  private SxwlCoreAd.AdType type;
  private MethodChannel createChannel;
  /**
   * Each helper owns its own SxwlCoreAd, so getAdInstance finds only instances created through
   * this helper's channel.
   */
  private final SxwlCoreAd<SxwlBaseAd> coreAd = new SxwlCoreAd<>();

  /** An ad instance, set up by SxwlCoreAd.createAdInstance. */
  protected SxwlBaseAd() {}

  /** The helper of an ad type. */
  protected SxwlBaseAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding, SxwlCoreAd.AdType type) {
    this.activity = activity;
    this.flutterPluginBinding = flutterPluginBinding;
    this.type = type;
  }

  public void onAttachedToEngine() {
    // The channel name comes from the lowercased enum name, e.g. Reward gives
    // "com.belmevia/reward".
    createChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
        "com.belmevia/" + type.name().toLowerCase());
    createChannel.setMethodCallHandler((call, result) -> {
      if ("create".equals(call.method)) {
        // getClass() makes the instance the same subclass as the helper. Dart gets true when an
        // instance was built and false when createAdInstance returned null.
        SxwlBaseAd ad = coreAd.createAdInstance(getClass(), (Map<String, Object>) call.arguments, flutterPluginBinding, type, activity);
        result.success(ad != null);
      } else {
        result.notImplemented();
      }
    });
  }

  public void onDetachedFromEngine() {
    if (createChannel != null) {
      createChannel.setMethodCallHandler(null);
    }
  }

  public SxwlBaseAd getAdInstance(String uniqId) {
    return coreAd.getAdInstance(uniqId);
  }

  /**
   * Must run before load or show, since both read channel and request; it also makes this object
   * the handler of its channel.
   */
  public void setup(MethodChannel channel, SxwlRequest request, Activity activity) {
    this.channel = channel;
    this.request = request;
    this.activity = activity;
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Handled methods reply success(null) as soon as the call returns, before the SDK finishes;
    // the load outcome reaches Dart later as a call on the same channel.
    switch (call.method) {
      case "load":
        load();
        break;
      case "show":
        show();
        break;
      case "dispose":
        dispose();
        break;
      default:
        result.notImplemented();
        return;
    }
    result.success(null);
  }

  protected abstract void load();

  protected abstract void show();

  /**
   * Only detaches the handler; subclasses that add views remove them first.
   */
  protected void dispose() {
    channel.setMethodCallHandler(null);
  }

  /** Sends the SDK's events of a banner, splash or native ad to Dart by the plugin's event names. */
  protected SxwlSdkAdListener eventListener() {
    return new SxwlSdkAdListener() {
      @Override
      public void onLoadSuccess(String sxwlSessionId) {
        channel.invokeMethod(SxwlAdsPlugin.SxwlEventAdSucceed, null);
      }

      @Override
      public void onLoadError(SxwlError error, String sxwlSessionId) {
        // A failed load reaches Dart with the arguments {code, message} taken from the SDK error.
        Map<String, Object> argument = new HashMap<>();
        argument.put("code", error.code);
        argument.put("message", error.msg);
        channel.invokeMethod(SxwlAdsPlugin.SxwlEventAdFailed, argument);
      }

      @Override
      public void onExposure() {
        channel.invokeMethod(SxwlAdsPlugin.SxwlEventAdExposure, null);
      }

      @Override
      public void onClicked() {
        channel.invokeMethod(SxwlAdsPlugin.SxwlEventAdClicked, null);
      }
    };
  }
}
