// Stand-in for the ad SDK (an ad service, not rebuilt here), written from its callers in this project.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 2;
}
