/*
 * Keeps one cached reward, interstitial and full-screen ad loaded in the background for the whole
 * process. startAdPrevLoad stores the ad ids, the user id and a weakly held Activity. It then
 * schedules a timer task that fires almost at once and every hour after that. The task only posts
 * message 1000 to a Handler on the main looper, so all ad objects are built on the main thread. On
 * each tick the handler rebuilds every kind whose id is set and whose cached ad is missing or not
 * ready, and the getters hand the cached ads and ids to other code.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belmevia.ads.SxwlAdRewardVerify;
import com.belmevia.ads.SxwlInterstitial;
import com.belmevia.ads.SxwlReward;
import com.belmevia.ads.bean.SxwlError;
import com.belmevia.ads.listener.SxwlSdkInterstitialListener;
import com.belmevia.ads.listener.SxwlSdkRewardListener;
import com.belmevia.ads.req.SxwlInterstitialRequest;
import com.belmevia.ads.req.SxwlRewardRequest;
import com.belmevia.ads.utils.SxwlLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SxwlAdPrevLoad {
    /**
     * Created lazily in instance(). All callers share its ids, cached ads and timer.
     */
    private static SxwlAdPrevLoad mInstance;



    /**
     * One timer for the instance; each startAdPrevLoad call schedules its task onto it.
     */
    private final Timer timer = new Timer();
    private TimerTask task;
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even though the timer posts
     * from its own background thread. The what value 1000 must match the one set in
     * startAdPrevLoad.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:

                    // A destroyed Activity builds no more ads; the next init hands over a live one.
                    if (activity.get() == null || activity.get().isDestroyed()) break;

                    // Each kind is handled on its own: a null or empty id skips it, and a ready
                    // cached ad is kept rather than replaced. For example, with only rewardId set
                    // and prevRewardAd ready, this tick builds nothing.
                    if (!TextUtils.isEmpty(rewardId) &&
                            (prevRewardAd == null || !prevRewardAd.isReady())) {
                        // A count of 2 means one load plus at most one retry.
                        rewardAdPrevHandler(2);
                    }

                    if (!TextUtils.isEmpty(interstitialId) &&
                            (prevInterstitialAd == null || !prevInterstitialAd.isReady())) {
                        interstitialAdPrevHandler(2);
                    }

                    if (!TextUtils.isEmpty(fullScreenId) &&
                            (prevFullScreenAd == null || !prevFullScreenAd.isReady())) {
                        fullScreenAdPrevHandler(2);
                    }

                    break;
            }
        }

    };
    /**
     * Set on every startAdPrevLoad call and read again on each tick and by each load attempt.
     */
    private WeakReference<Activity> activity;


    private String rewardId;

    /**
     * Returns the last ad built, which may still be loading or may have failed, so callers need
     * isReady before showing it.
     */
    public SxwlReward getPrevRewardAd() {
        return prevRewardAd;
    }

    /**
     * Replaced on every load attempt, retries included, so it points at the newest attempt.
     */
    private SxwlReward prevRewardAd;

    public String getInterstitialId() {
        return interstitialId;
    }

    private String interstitialId;



    private String fullScreenId;
    public String getRewardId() {
        return rewardId;
    }

    public String getFullScreenId() {
        return fullScreenId;
    }

    public String getUserId() {
        return userId;
    }

    private String userId;

    private SxwlAdPrevLoad() {
    }

    public SxwlInterstitial getPrevInterstitialAd() {
        return prevInterstitialAd;
    }

    private SxwlInterstitial prevInterstitialAd;

    public SxwlInterstitial getPrevFullScreenAd() {
        return prevFullScreenAd;
    }

    /**
     * Full-screen ads use the interstitial type, loaded with fullScreenId.
     */
    private SxwlInterstitial prevFullScreenAd;

    /**
     * times counts the attempts left, including this one. Trace for times 2: finalTimes is 1, so a
     * load error waits 500 ms and calls again with 1. That call has finalTimes 0, so a second
     * error ends the chain until the next hourly tick.
     */
    private void rewardAdPrevHandler(final int times) {
        // Computed before the listener exists, so the anonymous listener captures a fixed
        // remaining count.
        int finalTimes = times - 1;

        Activity activity = this.activity.get();
        // Only the reward request carries the user id; its last argument is null.
        SxwlRewardRequest request = new SxwlRewardRequest(rewardId, userId, null);
        SxwlSdkRewardListener listener = new SxwlSdkRewardListener() {
            @Override
            public void onLoadSuccess(String sxwlSessionId) {
                SxwlLog.d("预加载 onLoadSuccess");
            }

            @Override
            public void onLoadError(SxwlError error, String sxwlSessionId) {
                SxwlLog.d("预加载 onLoadError sxwlError： " + error.msg);


                if (finalTimes > 0) {
                    SxwlLog.d("失败重试：" + finalTimes);
                    try {
                        // The pause blocks whichever thread delivers this callback for 500 ms
                        // before the retry starts.
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        SxwlLog.e("预加载等待异常");
                    }

                    rewardAdPrevHandler(finalTimes);
                }


            }

            @Override
            public void onPlayStart() {

            }

            @Override
            public void onGetRewarded(String sxwlSessionId, SxwlAdRewardVerify rewardVerify) {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onPlayEnd() {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onPlayError(SxwlError error, String sxwlSessionId) {

            }
        };
        SxwlReward reward = new SxwlReward(activity, request, listener);
        reward.loadRewardAd();

        // Assigned right after loadRewardAd starts and before any result arrives, so the handler's
        // isReady check on a later tick is what tells a loaded ad from a failed one.
        prevRewardAd = reward;
    }

    /**
     * Same retry scheme as rewardAdPrevHandler, for interstitialId and prevInterstitialAd.
     */
    private void interstitialAdPrevHandler(final int times) {
        int finalTimes = times - 1;

        Activity activity = this.activity.get();
        // Interstitial and full-screen requests pass only the ad id; no user id is sent.
        SxwlInterstitialRequest request = new SxwlInterstitialRequest(interstitialId, null, null);
        SxwlSdkInterstitialListener listener = new SxwlSdkInterstitialListener() {
            @Override
            public void onLoadSuccess(String sxwlSessionId) {
                SxwlLog.d("预加载 onInterstitialAdLoadSuccess");
            }

            @Override
            public void onLoadError(SxwlError error, String sxwlSessionId) {
                SxwlLog.d("预加载 onLoadError error： " + error.msg);


                if (finalTimes > 0) {
                    SxwlLog.d("失败重试：" + finalTimes);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        SxwlLog.e("预加载等待异常");
                    }

                    interstitialAdPrevHandler(finalTimes);
                }


            }

            @Override
            public void onPlayStart() {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onPlayEnd() {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onPlayError(SxwlError error, String sxwlSessionId) {

            }
        };
        SxwlInterstitial interstitialAd = new SxwlInterstitial(activity, request, listener);
        interstitialAd.loadInterstitialAd();

        prevInterstitialAd = interstitialAd;
    }
    /**
     * Same retry scheme again, for fullScreenId; the result goes to prevFullScreenAd, not to
     * prevInterstitialAd.
     */
    private void fullScreenAdPrevHandler(final int times) {
        int finalTimes = times - 1;

        Activity activity = this.activity.get();
        SxwlInterstitialRequest request = new SxwlInterstitialRequest(fullScreenId, null, null);
        SxwlSdkInterstitialListener listener = new SxwlSdkInterstitialListener() {
            @Override
            public void onLoadSuccess(String sxwlSessionId) {
                SxwlLog.d("预加载 fullScreen onLoadSuccess");
            }

            @Override
            public void onLoadError(SxwlError error, String sxwlSessionId) {
                SxwlLog.d("预加载 fullScreen onLoadError error： " + error.msg);


                if (finalTimes > 0) {
                    SxwlLog.d("失败重试：" + finalTimes);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        SxwlLog.e("预加载等待异常");
                    }

                    fullScreenAdPrevHandler(finalTimes);
                }


            }

            @Override
            public void onPlayStart() {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onPlayEnd() {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onPlayError(SxwlError error, String sxwlSessionId) {

            }
        };
        SxwlInterstitial interstitialAd = new SxwlInterstitial(activity, request, listener);
        interstitialAd.loadInterstitialAd();

        prevFullScreenAd = interstitialAd;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static SxwlAdPrevLoad instance() {
        if (mInstance == null) {
            synchronized (SxwlAdPrevLoad.class) {
                if (mInstance == null) {
                    mInstance = new SxwlAdPrevLoad();
                }
            }
        }
        return mInstance;
    }

    public void startAdPrevLoad(String rewardId,String interstitialId,String fullScreenId,String userId,Activity activity) {

        // The activity is stored even when the method returns early, so a later hourly run uses
        // the newest Activity. It is held weakly, so the singleton does not keep it alive.
        this.activity = new WeakReference<>(activity);
        // TextUtils.isEmpty treats null and "" alike, so the timer starts only if at least one of
        // the three ids is set. Otherwise the earlier ids and user id stay as they were.
        if(TextUtils.isEmpty(interstitialId) && TextUtils.isEmpty(rewardId)&& TextUtils.isEmpty(fullScreenId)) {
            return;
        }
        this.rewardId = rewardId;
        this.interstitialId = interstitialId;
        this.fullScreenId = fullScreenId;
        this.userId = userId;
        // The task runs on the timer's thread and only posts a message, leaving the ad work to the
        // main-thread handler.
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1000;
                handler.sendMessage(message);
            }
        };

        // First run comes after 1 ms, then every 3,600,000 ms (60 * 60 * 1000), which is one hour.
        timer.schedule(task, 1, 60 * 60 * 1000);

    }

}
