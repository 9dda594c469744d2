/*
 * Handles the game's WeChat commands through one IWXAPI that wx-init creates. Until then, every
 * command except wx-init replies METACODE_WX_ERROR. wx-isinstalled and wx-jump-miniprogram reply
 * at once. wx-getcode replies at once only on failure; its result returns later through
 * digestRespCmd, which passes the callback activity's response on to the game.
 */
package com.lanbero.gamesdk.wechat;

import android.content.Context;

import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.ICommandProcessor;
import com.lanbero.gamesdk.ICommandProxy;
import com.lanbero.gamesdk.utils.CommandUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat login and mini programs. The wx-getcode answer comes back later through the app's
 * wxapi.WXEntryActivity and GameSDK.onRespMessage.
 */
public class WeChatProcessor implements ICommandProcessor {
    private Context context;
    /**
     * Null until register runs. register assigns it before calling registerApp, so it stays set
     * even when registration fails, and wx-isinstalled can then answer false.
     */
    private IWXAPI api;

    public WeChatProcessor(Context context) {
        this.context = context;
    }

    /**
     * Returns false when WeChat is not installed.
     */
    public boolean register(String appID) {
        api = WXAPIFactory.createWXAPI(context, appID, true);
        return api.registerApp(appID);
    }

    @Override
    public boolean digest(Command command, ICommandProxy proxy) {
        // Claims four actions and leaves every other action for other processors.
        switch (command.action) {
            case Consts.REQ_ACTION_WX_INIT:
                handleInit(command.extra, proxy);
                return true;
            case Consts.REQ_ACTION_WX_ISINSTALLED:
                handleIsInstalled(proxy);
                return true;
            case Consts.REQ_ACTION_WX_GETCODE:
                handleGetCode(proxy);
                return true;
            case Consts.REQ_ACTION_WX_JUMP_MINIPROGRAM:
                handleJumpMiniProgram(command.extra, proxy);
                return true;
        }
        return false;
    }

    /**
     * The getcode response from WXEntryActivity already holds the code or the error: it goes on to
     * the game.
     */
    @Override
    public boolean digestRespCmd(Command command, ICommandProxy proxy) {
        if (!Consts.RESP_ACTION_WECHAT_GETCODE.equals(command.action)) {
            return false;
        }
        // Forwarded unchanged, so the game's reply keeps the same wx-getcode action that its
        // request used.
        proxy.sendCommand(command);
        return true;
    }

    private void handleInit(Map extra, ICommandProxy proxy) {
        try {
            // A missing extra throws into the catch below, which also replies METACODE_WX_ERROR.
            if (register((String) extra.get("appID"))) {
                proxy.sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_WX_INIT));
            } else {
                proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_WX_INIT, Consts.METACODE_WX_ERROR, "WeChat not installed"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_WX_INIT, Consts.METACODE_WX_ERROR, e.toString()));
        }
    }

    private void handleIsInstalled(ICommandProxy proxy) {
        if (api == null) {
            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_WX_ISINSTALLED, Consts.METACODE_WX_ERROR, "WeChat not registered"));
            return;
        }
        Map cmdExtra = new HashMap();
        // The installed check is asked anew on each call rather than cached.
        cmdExtra.put("installed", api.isWXAppInstalled());
        proxy.sendCommand(CommandUtil.build(Consts.REQ_ACTION_WX_ISINSTALLED, cmdExtra));
    }

    /**
     * True when WeChat can take a request; else replies METACODE_WX_ERROR.
     */
    private boolean checkReady(String action, ICommandProxy proxy) {
        // Both tests are needed, because api is non-null even after a failed register.
        if (api != null && api.isWXAppInstalled()) {
            return true;
        }
        proxy.sendCommand(CommandUtil.buildError(action, Consts.METACODE_WX_ERROR, "WeChat not registered or not installed"));
        return false;
    }

    private void handleGetCode(ICommandProxy proxy) {
        if (!checkReady(Consts.REQ_ACTION_WX_GETCODE, proxy)) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A fresh state value for each request, taken from the clock in milliseconds.
        req.state = String.valueOf(System.currentTimeMillis());
        // When sendReq accepts the request, nothing is sent now. The game hears back only through
        // digestRespCmd once the callback activity has the answer.
        if (!api.sendReq(req)) {
            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_WX_GETCODE, Consts.METACODE_WX_GETCODE_ERROR, "request refused"));
        }
    }

    private void handleJumpMiniProgram(Map extra, ICommandProxy proxy) {
        if (!checkReady(Consts.REQ_ACTION_WX_JUMP_MINIPROGRAM, proxy)) {
            return;
        }
        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = (String) extra.get("userName");
            req.path = (String) extra.get("path");
            // A missing type defaults to 0. A type that is present but is not a Number throws
            // ClassCastException into the catch.
            req.miniprogramType = extra.get("type") == null ? 0 : ((Number) extra.get("type")).intValue();
            // Only an accepted request replies success and returns. A refusal or any exception
            // falls through to the error reply below.
            if (api.sendReq(req)) {
                proxy.sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_WX_JUMP_MINIPROGRAM));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_WX_JUMP_MINIPROGRAM, Consts.METACODE_WX_JUMP_ERROR, "WeChat refused the mini program"));
    }
}
