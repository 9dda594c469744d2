// Stand-in for the ad SDK (an ad service, not rebuilt here), written from its callers in this project.
// It keeps the listeners it is handed; the viewer's part (show, reward, error, close) is played by
// calling the interaction listener of the ad that is showing.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd {
    /** The ad on screen, last shown first. */
    public static TTRewardVideoAd showing;
    public RewardAdInteractionListener interactionListener;
    public TTAppDownloadListener downloadListener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        showing = this;
    }
}
