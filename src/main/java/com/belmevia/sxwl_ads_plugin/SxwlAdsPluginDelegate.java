/*
 * Serves the plugin's channel calls and owns the ad components for one Activity. An "init" call
 * configures the ad SDK, starts it with the app id, then starts hourly preloading. "setGDPRStatus"
 * passes the consent value to the SDK, and any other method is answered as not implemented.
 * onAttachedToActivity builds the reward, interstitial, splash, banner and feed components,
 * attaches each one, and registers platform view factories for banner and feed;
 * onDetachedFromActivity detaches all five.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.belmevia.ads.SxwlAdSdk;
import com.belmevia.ads.enums.SxwlAcceptStatus;
import com.belmevia.ads.utils.SxwlLog;
import com.belmevia.sxwl_ads_plugin.banner.BannerAd;
import com.belmevia.sxwl_ads_plugin.feed.NativeAd;
import com.belmevia.sxwl_ads_plugin.interstitial.InterstitialAd;
import com.belmevia.sxwl_ads_plugin.reward.RewardVideoAd;
import com.belmevia.sxwl_ads_plugin.splash.SplashAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * Handles method channel methods and activity related things for the plugin.
 */
public class SxwlAdsPluginDelegate implements MethodChannel.MethodCallHandler {

    private final String TAG = "SxwlAdsPluginDelegate";

    private Activity activity;
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;


    /**
     * Created in onAttachedToActivity and null until then, so onDetachedFromActivity must come
     * after it.
     */
    private RewardVideoAd rewardVideoAd;
    private InterstitialAd interstitialAd;
    private SplashAd splashAd;
    private BannerAd bannerAd;
    private NativeAd nativeAd;


    public SxwlAdsPluginDelegate(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Activity activity) {
        this.activity = activity;
        this.flutterPluginBinding = flutterPluginBinding;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("init")) {

            // call.argument gives null for a missing key; a missing appId is passed on to the SDK
            // as null.
            String appID = call.argument("appId");

            String rewardId = call.argument("rewardId");
            String interstitialId = call.argument("interstitialId");
            String fullScreenId = call.argument("fullScreenId");
            String userId = call.argument("userId");

            // Stored before the SDK starts, so code reading SxwlApp gets the application context
            // from the first init on.
            SxwlApp.getInstance().setsContext(activity.getApplicationContext());


            SxwlAdSdk sdk = SxwlAdSdk.getInstance();
            sdk.setAdultContentEnabled(true);
            sdk.setPersonalizedAdvertisingEnabled(true);
            sdk.setDebugMode(true);

            // The cast holds because an Activity's application context is its Application object.
            sdk.initial((Application) activity.getApplicationContext(), appID);

            SxwlLog.d("rewardId: " + rewardId);
            SxwlLog.d("interstitialId: " + interstitialId);
            SxwlLog.d("fullScreenId: " + fullScreenId);
            SxwlLog.d("userId: " + userId);

             // Runs after initial has been called, so the preloader's first tick, posted about 1
             // ms later through the main looper, builds ads after the SDK was started.
             SxwlAdPrevLoad.instance().startAdPrevLoad(rewardId,interstitialId,fullScreenId,userId,activity);


            // Answers at once; it does not wait for any ad to load.
            result.success(null);

        }else if(call.method.equals("setGDPRStatus")){
           String status = call.argument("status");
           Log.d("SXWL-Log","GDPR status: " + status);
           // Only the string "1" sets Accepted. Any other value, including null, sets Rejected, so a
           // consent taken back stops personalised ads.
           if("1".equals(status)){
               SxwlAdSdk.getInstance().setGDPRStatus(SxwlAcceptStatus.SxwlAccepted);

           } else {
               SxwlAdSdk.getInstance().setGDPRStatus(SxwlAcceptStatus.SxwlRejected);
           }
            result.success(null);

        } else {
            // Flutter reports this to the Dart caller as a MissingPluginException.
            result.notImplemented();
        }
    }

    private static TTAdConfig buildConfig(@NonNull String appID) {
        return new TTAdConfig.Builder()
                .appId(appID)
                .useMediation(true)
                .supportMultiProcess(true)
                .build();
    }

    //绑定Activity
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // 视频激励广告
        rewardVideoAd = new RewardVideoAd(activity, flutterPluginBinding);
        rewardVideoAd.onAttachedToEngine();


        //插屏广告
        interstitialAd = new InterstitialAd(activity, flutterPluginBinding);
        interstitialAd.onAttachedToEngine();

        //开屏
        splashAd = new SplashAd(activity, flutterPluginBinding);
        splashAd.onAttachedToEngine();

        //banner
        bannerAd = new BannerAd(activity, flutterPluginBinding);
        bannerAd.onAttachedToEngine();

        //信息流
        nativeAd = new NativeAd(activity, flutterPluginBinding);
        nativeAd.onAttachedToEngine();
        // Factories are registered after the components exist, because each factory holds the
        // banner or feed component it renders through. Both use the same factory class.
        PlatformViewRegistry platformViewRegistry = flutterPluginBinding.getPlatformViewRegistry();
        platformViewRegistry.registerViewFactory(
                SxwlAdsPlugin.SxwlBannerAdViewId,
                new SxwlNativeAdViewFactory(
                        SxwlAdsPlugin.SxwlBannerAdViewId, bannerAd, activity));
        platformViewRegistry.registerViewFactory(
                SxwlAdsPlugin.SxwlFeedAdViewId,
                new SxwlNativeAdViewFactory(
                        SxwlAdsPlugin.SxwlFeedAdViewId, nativeAd,  activity));

    }

    /**
     * 解绑Activity
     */
    public void onDetachedFromActivity() {
        // Relies on onAttachedToActivity having set all five fields.
        rewardVideoAd.onDetachedFromEngine();
        interstitialAd.onDetachedFromEngine();
        splashAd.onDetachedFromEngine();
        bannerAd.onDetachedFromEngine();
        nativeAd.onDetachedFromEngine();
    }

}
