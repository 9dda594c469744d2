// Stand-in for the ad SDK (an ad service, not rebuilt here), written from its callers in this project.
// Ads load at once from the slot they are asked for; an empty code id gives onError.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTAdNative {
    public static final int ERROR_CODE_NO_SLOT = 40004;
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached();

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(View bannerView);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (TextUtils.isEmpty(slot.getCodeId())) {
            listener.onError(ERROR_CODE_NO_SLOT, "empty code id");
            return;
        }
        listener.onRewardVideoAdLoad(new TTRewardVideoAd());
        listener.onRewardVideoCached();
    }

    public void loadBannerAd(AdSlot slot, BannerAdListener listener) {
        if (TextUtils.isEmpty(slot.getCodeId())) {
            listener.onError(ERROR_CODE_NO_SLOT, "empty code id");
            return;
        }
        // A placeholder banner: white text on blue.
        TextView banner = new TextView(context);
        banner.setText("AD " + slot.getCodeId());
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0x21, 0x6e, 0xd6));
        banner.setMinHeight(150);
        listener.onBannerAdLoad(banner);
    }
}
