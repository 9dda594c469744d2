// Stand-in for the WeChat SDK (a sign-in service, not rebuilt here), written from its callers in this project.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** WeChat refuses a request whose arguments fail this. */
    public abstract boolean checkArgs();
}
