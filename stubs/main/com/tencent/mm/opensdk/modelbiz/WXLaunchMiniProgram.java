// Stand-in for the WeChat SDK (a sign-in service, not rebuilt here), written from its callers in this project.
package com.tencent.mm.opensdk.modelbiz;

import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static class Req extends BaseReq {
        public String userName;
        public String path;
        public int miniprogramType;

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(userName);
        }
    }
}
