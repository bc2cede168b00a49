/*
 * Builds ad objects from Flutter call arguments and keeps them by their uniqId. It reads pid,
 * userId and extra options from the "request" map, then uses the AdType to pick a request class,
 * size options and a per-ad channel name. It creates an instance of the given class, calls setup
 * with a new MethodChannel, the request and the activity, and stores it for later lookup by
 * getAdInstance.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.belmevia.ads.req.SxAdReq;
import com.belmevia.ads.req.SxwlBannerRequest;
import com.belmevia.ads.req.SxwlInterstitialRequest;
import com.belmevia.ads.req.SxwlNativeRequest;
import com.belmevia.ads.req.SxwlRequest;
import com.belmevia.ads.req.SxwlRewardRequest;
import com.belmevia.ads.req.SxwlSplashRequest;
import com.belmevia.sxwl_ads_plugin.utils.ResourceUtil;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/// 管理指定类型的广告
///
/// Reward:         激励视频
/// Splash:         开屏广告
/// Interstitial:   插屏广告
/// Banner:         Banner广告
/// Native:         原生广告
/// Content:        信息流广告
/// Tube:           视频类广告
public class SxwlCoreAd<T> {

  // 保存当前的所有广告对象
  private Map<String, SxwlBaseAd> map = new HashMap<>();

  // 根据广告标识取对应的广告对象
  public SxwlBaseAd getAdInstance(String uniqId) {
    return map.containsKey(uniqId) ? map.get(uniqId) : null;
  }

  // 创建广告对象实例
  public T createAdInstance(
          Class<? extends T> cls,
          Map<String, Object> args,
          FlutterPlugin.FlutterPluginBinding instance,
          AdType type,
          Activity activity) {
    try {
      Map<String, Object> options = new HashMap<>();
      // 设置唯一标识
      String uniqId = (String)args.get("uniqId");
      // 申请广告的请求参数
      Map reqMap = (Map)args.get("request");
      String pid = null;
      String userId = null;
      if (reqMap != null) {
        pid = (String)reqMap.get("pid");
        userId = (String)reqMap.get("userId");
        // A missing or empty userId falls back to the SDK-wide user id from SxAdReq.
        if (TextUtils.isEmpty(userId)) {
          userId = SxAdReq.getUserId();
        }
        // 取附加参数
        if (reqMap.get("options") != null) {
          Map<String, Object> opt = (Map<String, Object>) reqMap.get("options");
          if (opt != null) options.putAll(opt);
        }
      }

      SxwlRequest req = null;
      String channelName = null;

      switch (type) {
        case Banner:
          channelName = "com.belmevia/banner." + uniqId;
          if (args.containsKey("width")) {
            // The width must arrive as a Double. Any other type throws, which is caught below, and
            // the method returns null.
            double width = (double)args.get("width");
            // Size options are set only for a positive truncated width, for example 320.7 becomes
            // 320. The height defaults to 0 when it is absent.
            if ((int)width > 0) {
              options.put("ad_key_width", (int)width);
              if (args.containsKey("height")) {
                options.put("ad_key_height", (int)(double)args.get("height"));
              } else {
                options.put("ad_key_height", 0);
              }
            }
          }
          req = new SxwlBannerRequest(pid, userId, options);
          break;
        case Reward:
          req = new SxwlRewardRequest(pid, userId, options);
          channelName = "com.belmevia/reward." + uniqId;
          break;
        case Interstitial:
          req = new SxwlInterstitialRequest(pid, userId, options);
          channelName = "com.belmevia/interstitial." + uniqId;
          break;
        case Splash:
          SxwlSplashRequest splashReq = null;
          String appTitle = (String)args.get("title");
          String appDesc = (String)args.get("desc");

          if (!TextUtils.isEmpty(appTitle)) {
            int sWidth = ResourceUtil.Instance().getWidth();
            // The splash area is the screen height plus the status bar, minus 100dp for the name
            // area at the bottom. For example, 2000 + 80 - 300 = 1780 if dip2Px(100) returns 300.
            // Sizes are set only when a title is given.
            int sHeight = ResourceUtil.Instance().getHeight() + ResourceUtil.Instance().getStatusBarHeight();
            // 底部名称区域留出 100dp 高度
            sHeight -= ResourceUtil.Instance().dip2Px(100);
            options.put("ad_key_width", sWidth);
            options.put("ad_key_height", sHeight);
          }
          // 创建开屏广告
          splashReq = new SxwlSplashRequest(pid, userId, options);
          req = splashReq;
          splashReq.setAppTitle(appTitle);
          splashReq.setAppDesc(appDesc);
          channelName = "com.belmevia/splash." + uniqId;
          break;
        case Native:
          // Native ads require a width. A missing value fails on unboxing, and the method then
          // returns null.
          options.put("ad_key_width", (int)(double)args.get("width"));

          if (args.containsKey("height")) {
            options.put("ad_key_height", (int)(double)args.get("height"));
          } else {
            options.put("ad_key_height", 0);
          }

          req = new SxwlNativeRequest(pid, userId, 1, options);
          channelName = "com.belmevia/native." + uniqId;
          break;
        default:
          break;
      }

      // Content and Tube leave channelName null, so no ad is created or stored and null is
      // returned.
      if (!TextUtils.isEmpty(channelName)) {
        MethodChannel channel = new MethodChannel(instance.getBinaryMessenger(), channelName);
        // Needs an accessible no-argument constructor, and cls must extend SxwlBaseAd for the cast
        // in the next line.
        T ad = cls.newInstance();
        ((SxwlBaseAd)ad).setup(channel, req, activity);
        // A repeated uniqId replaces the earlier entry in the map.
        map.put(uniqId, (SxwlBaseAd) ad);
        return ad;
      }
    } catch (Exception e) {
      // Any failure while parsing or creating the ad is only logged, and the caller receives null.
      Log.e("SXWL-log", "-- createAdInstance error: " + e.getMessage());
    }

    return null;
  }

  // 广告类型
  public enum AdType {
    Reward,
    Splash,
    Interstitial,
    Banner,
    Native,
    Content,
    Tube
  }
}
