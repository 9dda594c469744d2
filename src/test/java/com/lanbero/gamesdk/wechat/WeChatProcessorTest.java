/*
 * Exercises the WeChat commands with WeChat installed and without it. This includes a login round
 * trip: the test answers the last request and starts the callback activity, and the game then
 * receives that activity's reply.
 */
package com.lanbero.gamesdk.wechat;

import static com.selbeza.cysgj.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.lanbero.gamesdk.Consts;
import com.selbeza.cysgj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatProcessorTest {
    private static final String INIT = "{'action':'wx-init','extra':{'appID':'wx01'}}";
    private static final String GETCODE = "{'action':'wx-getcode'}";
    private final Application app = RuntimeEnvironment.getApplication();

    /** WeChat answers the last login request; the game receives what its callback activity hands on. */
    private JSONObject answerLogin(EgretNativeAndroid runtime, String code, int errCode) throws Exception {
        // Takes the last request sent to WeChat, so the answer can echo its state.
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        resp.state = req.state;
        WXAPIFactory.answer(app, resp);
        // The answer starts an activity. Creating WXEntryActivity from that intent makes it handle
        // the answer and send the reply.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).create();
        return lastReply(runtime);
    }

    @Test
    public void withWeChatInstalled() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(wechat);
        EgretNativeAndroid runtime = enterGame();
        // Before wx-init there is no IWXAPI, so both commands reply METACODE_WX_ERROR even though
        // WeChat is installed.
        assertEquals(Consts.METACODE_WX_ERROR, code(sdk(runtime, GETCODE)));
        assertEquals(Consts.METACODE_WX_ERROR, code(sdk(runtime, "{'action':'wx-isinstalled'}")));

        assertEquals(0, code(sdk(runtime, INIT)));
        assertTrue(sdk(runtime, "{'action':'wx-isinstalled'}").getJSONObject("extra").getBoolean("installed"));
        // A login request that was sent gets no reply yet. The code arrives only with the answer.
        assertNull(sdk(runtime, GETCODE));
        JSONObject reply = answerLogin(runtime, "c0de", 0);
        assertEquals("wx-getcode", reply.getString("action"));
        assertEquals("c0de", reply.getJSONObject("extra").getString("code"));
        sdk(runtime, GETCODE);
        // errCode -2 becomes METACODE_WX_GETCODE_ERROR instead of a code.
        assertEquals(Consts.METACODE_WX_GETCODE_ERROR, code(answerLogin(runtime, null, -2)));

        assertEquals(0, code(sdk(runtime, "{'action':'wx-jump-miniprogram','extra':{'userName':'gh_1','path':'p','type':0}}")));
        // Without userName, the jump replies METACODE_WX_JUMP_ERROR.
        assertEquals(Consts.METACODE_WX_JUMP_ERROR, code(sdk(runtime, "{'action':'wx-jump-miniprogram','extra':{'path':'p'}}")));
    }

    @Test
    public void withoutWeChat() throws Exception {
        EgretNativeAndroid runtime = enterGame();
        // Registration fails without WeChat, but the IWXAPI is kept. So wx-isinstalled answers
        // false instead of an error, while checkReady stops wx-getcode.
        assertEquals(Consts.METACODE_WX_ERROR, code(sdk(runtime, INIT)));
        assertFalse(sdk(runtime, "{'action':'wx-isinstalled'}").getJSONObject("extra").getBoolean("installed"));
        assertEquals(Consts.METACODE_WX_ERROR, code(sdk(runtime, GETCODE)));
    }
}
