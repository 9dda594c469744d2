/*
 * Loads one rewarded video ad for a single slot and shows it as soon as it arrives, reporting the
 * result for the ad-rewardedvideo action through the command proxy. Construction immediately
 * covers the activity with a dimmed overlay and spinner, removed when the ad closes or the wait
 * times out. loadAd starts both the ad request and a 10-second watchdog; flags set from the ad
 * callbacks decide whether the watchdog reports a timeout and whether closing counts as success.
 * At most one result command is sent per instance, because sendCommand drops the proxy after first
 * use.
 */
package com.lanbero.gamesdk.wxad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.ICommandProxy;
import com.lanbero.gamesdk.utils.CommandUtil;
import com.lanbero.gamesdk.utils.SystemUtils;

public class RewardVideoManager {
    private final static String TAG = "RewardVideoManager";

    /**
     * Set when the video is cached or shown; the watchdog treats it staying false as a timeout.
     */
    private boolean mHasVideoCached;
    /**
     * Holds the last verification result from onRewardVerify; onAdClose reports success only when
     * it is true.
     */
    private boolean mRewardVerified;
    private String mSlotID;
    private TTAdNative mTTAdNative;
    private Activity mActivity;
    private View mShadeView;
    private ICommandProxy mProxy;

    public RewardVideoManager(Activity container, String slotID, TTAdManager manager, ICommandProxy proxy) {
        mActivity = container;
        mSlotID = slotID;
        // The ad client is built from the application context, while the overlay and ad display
        // use the activity itself.
        mTTAdNative = manager.createAdNative(mActivity.getApplicationContext());
        mProxy = proxy;
        this.createShadeView();
    }

    private void createShadeView() {
        FrameLayout layout = new FrameLayout(mActivity);

        ProgressBar progressBar = new ProgressBar(mActivity);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.addView(progressBar, layoutParams);

        // 设置背景蒙层
        ViewGroup.LayoutParams  lp = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Alpha 0xc8 is 200 of 255, so the overlay is about 78% opaque black over the game.
        layout.setBackgroundColor(Color.argb(0xc8, 0, 0, 0));
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(layout, lp);

        mShadeView = layout;
    }

    /**
     * Removes the overlay once; mShadeView is cleared so later calls from the close, timeout or
     * return paths do nothing.
     */
    private void onDestroy() {
        if (mShadeView != null) {
            ((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mShadeView);
            mShadeView = null;
        }
    }

    public void loadAd() {
        // 创建AdSlot对象
        DisplayMetrics dm = SystemUtils.getWindowMetrics(mActivity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mSlotID)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .setUserID("")
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        // A load error is only logged and no reply is sent from there, so the game learns of it
        // through the watchdog, as mHasVideoCached stays false.
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, message);
            }
            //视频广告加载后, 视频资源缓存成功的回调
            @Override
            public void onRewardVideoCached() {
                Log.d(TAG, "rewardVideoAd video cached");
                mHasVideoCached = true;
            }
            //视频广告素材加载到且有效回调
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "rewardVideoAd show");
                        mHasVideoCached = true;
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d(TAG, "rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "rewardVideoAd close");
                        onDestroy();
                        Command cmd;
                        // With no onRewardVerify call before close, or one passing false, the game
                        // gets an error reply instead of success.
                        if (mRewardVerified) {
                            cmd = CommandUtil.buildSuccess(Consts.REQ_ACTION_SHOW_REWARD_VIDEO);
                        } else {
                            cmd = CommandUtil.buildError(Consts.REQ_ACTION_SHOW_REWARD_VIDEO,
                                    Consts.META_CODE_ERROR,
                                    "reward not verified");
                        }
                        sendCommand(cmd);
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "rewardVideoAd complete");
                    }

                    @Override
                    public void onVideoError() {
                        Log.d(TAG, "rewardVideoAd error");
                        // Playback errors report immediately; since sendCommand then discards the
                        // proxy, the later onAdClose result is not delivered.
                        Command cmd = CommandUtil.buildError(Consts.REQ_ACTION_SHOW_REWARD_VIDEO,
                                Consts.META_CODE_ERROR,
                                "play error");
                        sendCommand(cmd);
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        Log.d(TAG, "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName);
                        mRewardVerified = rewardVerify;
                    }
                });
                ttRewardVideoAd.setDownloadListener(new TTAppDownloadListener(){

                    @Override
                    public void onIdle() {
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "下载暂停，点击下载区域继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d(TAG, "安装完成，点击下载区域打开");
                    }
                });
                //拿到广告后立即展示
                ttRewardVideoAd.showRewardVideoAd(mActivity);
            }
        });

        // The watchdog starts right after the request, not after the ad loads, so slow loading
        // counts against it too.
        monitorTimeout();
    }

    private void monitorTimeout() {
        // Handler() binds to the calling thread's Looper, so loadAd must run on a thread that has
        // one, normally the main thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, " cached=" + mHasVideoCached);
                if (!mHasVideoCached) {
                    Command cmd = CommandUtil.buildError(Consts.REQ_ACTION_SHOW_REWARD_VIDEO,
                            Consts.META_CODE_ERROR,
                            "timeout");
                    sendCommand(cmd);
                    backToActivity();
                }
            }
        };

        // 3000 * 3 + 1000 gives 10000 ms. If the video caches at 4 s, the check at 10 s finds the
        // flag true and does nothing; if nothing arrives, it sends a timeout error and relaunches
        // the activity.
        handler.postDelayed(runnable, 3000 * 3 + 1000);
    }

    private void backToActivity() {
        // Starts a new intent for the container activity's own class, then removes the overlay.
        Intent intent = new Intent(mActivity, mActivity.getClass());
        mActivity.startActivity(intent);
        onDestroy();
    }

    private void sendCommand(Command cmd) {
        // First caller wins: after one send the proxy is nulled, so a timeout error followed by a
        // late onAdClose yields only the timeout reply.
        if (mProxy != null) {
            mProxy.sendCommand(cmd);
            mProxy = null;
        }
    }
}
