/*
 * Supplies a Flutter platform view for a banner ad. The constructor creates a container that fills
 * its parent and has the BannerAd draw into it. getView hands that container to Flutter, and
 * dispose empties it.
 */
package com.belmevia.sxwl_ads_plugin.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belmevia.sxwl_ads_plugin.SxwlBaseAd;

import io.flutter.plugin.platform.PlatformView;

public class BannerAdView implements PlatformView {

  private FrameLayout contentView;

  /**
   * Leaves contentView null, so getView returns null.
   */
  public BannerAdView() {}

  public BannerAdView(Activity activity, SxwlBaseAd ad) {
    contentView = new FrameLayout(activity);
    contentView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    if (ad != null) {
      ((BannerAd) ad).showAd(contentView);
    }
  }

  @Override
  public View getView() {
    return contentView;
  }

  @Override
  public void dispose() {
    contentView.removeAllViews();
  }
}
