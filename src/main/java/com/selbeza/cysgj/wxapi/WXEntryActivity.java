/*
 * Receives WeChat's answer through the intent that starts this activity. It hands the answer to an
 * IWXAPI built with the app ID from the GameSDK config, then finishes without showing anything.
 * Only SendAuth answers become a wx-getcode response: a code in extra on success, or else
 * METACODE_WX_GETCODE_ERROR with the error code and text.
 */
package com.selbeza.cysgj.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.utils.CommandUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat starts this activity with its answer. A login answer goes to GameSDK.onRespMessage as a
 * "wx-getcode" response.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent dispatches the answer to onResp below. It runs before finish.
        WXAPIFactory.createWXAPI(this, GameSDK.getInstance().gameConfig().WeChatAppID, true)
                .handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            return;
        }
        Command cmd;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Map extra = new HashMap();
            extra.put("code", ((SendAuth.Resp) resp).code);
            cmd = CommandUtil.build(Consts.RESP_ACTION_WECHAT_GETCODE, extra);
        } else {
            // For example, a cancel with errCode -2 and no errStr gives the message "-2 null".
            cmd = CommandUtil.buildError(Consts.RESP_ACTION_WECHAT_GETCODE, Consts.METACODE_WX_GETCODE_ERROR,
                    resp.errCode + " " + resp.errStr);
        }
        GameSDK.getInstance().onRespMessage(cmd);
    }
}
