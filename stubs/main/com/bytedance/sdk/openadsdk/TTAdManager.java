// Stand-in for the ad SDK (an ad service, not rebuilt here), written from its callers in this project.
// init starts the SDK for an app; it serves ads to any app id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public static TTAdManager init(Context context, String appId, String appName) {
        return new TTAdManager();
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
