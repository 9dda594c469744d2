/*
 * Singleton entry point that parses JSON messages from the game into Command objects, routes them
 * to processors keyed by module, and sends replies back as JSON through the registered handler.
 * Prepare must run before getInstance returns anything but null, and registerHandler must run
 * before any reply is sent, since the inner proxy calls the handler directly. The SDK is itself a
 * processor: game-init configures the WeChat, ad and tracking processors from the payload, and
 * set_deviceid persists a device ID. Activity lifecycle calls are forwarded to the ad and tracking
 * processors.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.tttrack.TrackerManager;
import com.lanbero.gamesdk.utils.CommandUtil;
import com.lanbero.gamesdk.utils.DeviceUtils;
import com.lanbero.gamesdk.utils.SafeMap;
import com.lanbero.gamesdk.wechat.WeChatProcessor;
import com.lanbero.gamesdk.wxad.WxAdProcessor;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class GameSDK implements ICommandProcessor {
    public static String VERSION = "0.1.0";

    private static GameSDK sInstance;
    private static Object sLocker = new Object();
    /**
     * Double-checked creation: only the first call builds the instance, and later calls ignore
     * their context.
     */
    public static void Prepare(Context context) {
        if (sInstance == null) {
            synchronized (sLocker) {
                if (sInstance == null) {
                    sInstance = new GameSDK(context);
                }
            }
        }
    }
    public static GameSDK getInstance() {
        return sInstance;
    }

    private CommandProxy proxy;
    private Context context;
    private Activity containerAct;
    private GameSDKConfig config;
    private GameSDKHandler handler;
    /**
     * Module processors keyed by prefix; the casts in bindActivity and handleInit rely on the ad,
     * tt and wx entries holding the classes put here in the constructor.
     */
    private Map<String, ICommandProcessor> procs = new HashMap<>();
    /**
     * Device ID read during game-init; it stays null until then, so tryWriteSdcard writes nothing
     * before init.
     */
    private String curDeviceID;

    private GameSDK(Context context) {
        this.proxy = new CommandProxy();
        this.context = context;
        this.config = new GameSDKConfig();

        // The SDK registers itself so game-init and set_deviceid go through the same dispatch as
        // module actions.
        procs.put("game", this);
        procs.put("wx", new WeChatProcessor(context));
        procs.put("ad", new WxAdProcessor(context));
        procs.put("tt", new TrackerManager(context));
    }

    public GameSDKConfig gameConfig() {
        return config;
    }

    public void registerHandler(GameSDKHandler handler) {
        this.handler = handler;
    }

    public void bindActivity(Activity act) {
        this.containerAct = act;
        ((WxAdProcessor)procs.get("ad")).bindActivity(act);
        ((TrackerManager)procs.get("tt")).bindActivity(act);
    }

    public void unbindActivity() {
        this.containerAct = null;
        ((WxAdProcessor)procs.get("ad")).unbindActivity();
        ((TrackerManager)procs.get("tt")).unbindActivity();
    }

    public void onResumeActivity(Activity activity) {
        this.containerAct = activity;
        ((TrackerManager)procs.get("tt")).onResume(activity);
    }

    public void onPauseActivity(Activity activity) {
        ((TrackerManager)procs.get("tt")).onPause(activity);
    }

    public void tryWriteSdcard() {
        if (!TextUtils.isEmpty(curDeviceID)) {
            DeviceUtils.setDeviceID(this.context, curDeviceID);
        }
    }

    /**
     * Parse failures and processor exceptions are printed and dropped, so a malformed message
     * produces no reply at all.
     */
    public void onMessage(String message) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Command cmd = mapper.readValue(message, Command.class);
            dispatchCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRespMessage(Command cmd) {
        dispatchRespCommand(cmd);
    }

    // -------------------------- ICommandProcessor impl
    private void dispatchCommand(Command command) {
        boolean processed = false;
        // Processors are tried in HashMap iteration order, which is unspecified, and the first
        // whose digest returns true ends the loop; an action claimed by two processors could
        // therefore go to either.
        for (ICommandProcessor processor : procs.values()) {
            if (processor.digest(command, proxy)) {
                processed = true;
                break;
            }
        }
        if (!processed) {
            // Unknown actions get an error reply with META_CODE_ACTION_UNDEFINED and the original
            // action, so the caller still receives an answer.
            proxy.sendCommand(CommandUtil.buildError(command.action, Consts.META_CODE_ACTION_UNDEFINED, "方法未定义"));
        }
    }

    private void dispatchRespCommand(Command command) {
        boolean processed = false;
        for (ICommandProcessor processor : procs.values()) {
            if (processor.digestRespCmd(command, proxy)) {
                processed = true;
                break;
            }
        }
        if (!processed) {
            proxy.sendCommand(CommandUtil.buildError(command.action, Consts.META_CODE_ACTION_UNDEFINED, "方法未定义"));
        }
    }

    @Override
    public boolean digest(Command command, ICommandProxy proxy) {
        boolean processed = false;
        // Returning false for any other action lets dispatchCommand keep searching; a null action
        // would throw here, because switching on a null String raises NullPointerException.
        switch (command.action) {
            case Consts.REQ_ACTION_GAME_INIT:
                processed = handleInit(command.extra, proxy);
                break;
            case Consts.REQ_ACTION_SET_DEVICEID:
                processed = handleSetDevice(command.extra, proxy);
                break;
        }

        return processed;
    }

    @Override
    public boolean digestRespCmd(Command command, ICommandProxy proxy) {
        return false;
    }

    /**
     * Returns true even on failure so the action counts as handled; failures, including a missing
     * extra map, become an error reply instead. Each module registers only if its ID is non-empty,
     * so a payload with just wechatAppID sets up WeChat and leaves ads and tracking untouched.
     */
    private boolean handleInit(Map extra, ICommandProxy proxy) {
        try {
            this.config.WeChatAppID = (String) extra.get("wechatAppID");
            this.config.WxAdAppID = (String) extra.get("wxAdAppID");
            this.config.TTTrackID = (String) extra.get("ttTrackID");
            this.config.TTAppName = (String) extra.get("ttAppName");
            this.config.PreloadRVSlotIDs = SafeMap.transformTo(extra, "rewardVideosSlotIDs", null);

            Log.d("GameSDK", String.format("%s, %s", this.config.WeChatAppID, this.config.WxAdAppID));

            if (!TextUtils.isEmpty(this.config.WeChatAppID)) {
                WeChatProcessor weChatProcessor = (WeChatProcessor)(procs.get("wx"));
                weChatProcessor.register(this.config.WeChatAppID);
            }

            if (!TextUtils.isEmpty(this.config.WxAdAppID)) {
                WxAdProcessor wxAdProcessor = (WxAdProcessor)(procs.get("ad"));
                wxAdProcessor.registerApp(this.config.WxAdAppID, "App");
            }

            if (!TextUtils.isEmpty(this.config.TTTrackID)) {
                TrackerManager trackManager = (TrackerManager)(procs.get("tt"));
                trackManager.registerApp(this.config.TTTrackID, this.config.TTAppName);
            }

            // The device ID is read only after module registration and returned to the game as
            // deviceID in the success reply.
            this.curDeviceID = DeviceUtils.getDeviceID(this.context);

            Map cmdExtra = new HashMap();
            cmdExtra.put("deviceID", this.curDeviceID);

            Log.d("GameSDK", "deviceID=" + curDeviceID);

            proxy.sendCommand(CommandUtil.build(Consts.REQ_ACTION_GAME_INIT, cmdExtra));
        }catch (Exception e) {
            e.printStackTrace();

            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_GAME_INIT, Consts.META_CODE_ERROR, e.toString()));
        }

        return true;
    }

    /**
     * An empty or absent deviceID is skipped yet still answered with success.
     */
    private boolean handleSetDevice(Map extra, ICommandProxy proxy) {
        try {
            String deviceID = (String) extra.get("deviceID");
            if (!TextUtils.isEmpty(deviceID)) {
                DeviceUtils.setDeviceID(this.context, deviceID);
            }

            proxy.sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_SET_DEVICEID));
        } catch (Exception e) {
            e.printStackTrace();

            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SET_DEVICEID, Consts.META_CODE_ERROR, e.toString()));
        }

        return true;
    }

    /**
     * Outgoing side of the protocol: serializes a Command to JSON with Jackson and hands the
     * string to the registered handler; serialization errors are printed and the reply is dropped.
     */
    private class CommandProxy implements ICommandProxy {

        @Override
        public void sendCommand(Command cmd) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                String message = mapper.writeValueAsString(cmd);
                sendMsg(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void sendMsg(String message) {
            Log.d("GameSDK", "send message=" + message);
            handler.sendMsg(message);
        }
    }
}
