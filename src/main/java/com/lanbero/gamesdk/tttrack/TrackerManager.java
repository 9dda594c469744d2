/*
 * Forwards the game's register, login and purchase commands to AppLog, and passes activity resume
 * and pause on to it. registerApp must run first: it starts AppLog and sets the registered flag
 * that every later call checks. Before that, lifecycle calls do nothing and tracking commands
 * reply META_CODE_ERROR. Each tracking command gets its reply, success or error, through the proxy
 * it came with.
 */
package com.lanbero.gamesdk.tttrack;

import android.app.Activity;
import android.content.Context;

import com.bytedance.applog.AppLog;
import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.ICommandProcessor;
import com.lanbero.gamesdk.ICommandProxy;
import com.lanbero.gamesdk.utils.CommandUtil;

import java.util.Map;

/**
 * Reports the game's register, login and purchase events to Toutiao's tracking SDK once registerApp
 * has started it.
 */
public class TrackerManager implements ICommandProcessor {
    private Context context;
    private Activity containerAct;
    /**
     * Set only by registerApp and never cleared. It gates both the lifecycle forwarding and
     * handleTrack.
     */
    private boolean registered;

    public TrackerManager(Context context) {
        this.context = context;
    }

    public void registerApp(String trackID, String appName) {
        AppLog.init(context, trackID, appName);
        // Set only after AppLog.init returns, so an init that throws leaves tracking off.
        registered = true;
    }

    public void bindActivity(Activity act) {
        this.containerAct = act;
    }

    public void unbindActivity() {
        this.containerAct = null;
    }

    /**
     * Skipped until registerApp, so AppLog sees no lifecycle call before its init. onPause is
     * guarded the same way.
     */
    public void onResume(Activity activity) {
        if (registered) {
            AppLog.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (registered) {
            AppLog.onPause(activity);
        }
    }

    @Override
    public boolean digest(Command command, ICommandProxy proxy) {
        // Claims only the three tracking actions. Any other action returns false so another
        // processor can take it.
        switch (command.action) {
            case Consts.REQ_ACTION_TT_TRACK_REGISTER_EVENT:
            case Consts.REQ_ACTION_TT_TRACK_LOGIN_EVENT:
            case Consts.REQ_ACTION_TT_TRACK_PURCHASE_EVENT:
                handleTrack(command.action, command.extra, proxy);
                return true;
        }
        return false;
    }

    @Override
    public boolean digestRespCmd(Command command, ICommandProxy proxy) {
        // Tracking has no later answers, so no response command is ever claimed.
        return false;
    }

    /**
     * A missing or mistyped value in extra, or a command before registerApp, replies
     * META_CODE_ERROR.
     */
    private void handleTrack(String action, Map extra, ICommandProxy proxy) {
        // A missing extra or a missing amount throws a NullPointerException, and a mistyped value
        // throws a ClassCastException. Either one lands in the catch below and becomes an error
        // reply.
        try {
            if (!registered) {
                throw new IllegalStateException("tracker not registered");
            }
            if (Consts.REQ_ACTION_TT_TRACK_REGISTER_EVENT.equals(action)) {
                AppLog.onEventRegister((String) extra.get("method"), (Boolean) extra.get("success"));
            } else if (Consts.REQ_ACTION_TT_TRACK_LOGIN_EVENT.equals(action)) {
                AppLog.onEventLogin((String) extra.get("method"), (Boolean) extra.get("success"));
            } else {
                // The amount can be any Number and is truncated by intValue, so 6.9 is reported as
                // 6. All four arguments are read before AppLog is called, so a missing amount
                // fails without reporting anything.
                AppLog.onEventPurchase((String) extra.get("name"), ((Number) extra.get("amount")).intValue(),
                        (String) extra.get("currency"), (Boolean) extra.get("success"));
            }
            // Success means only that the event reached AppLog. The event's own success flag is
            // passed through to AppLog and does not change this reply.
            proxy.sendCommand(CommandUtil.buildSuccess(action));
        } catch (Exception e) {
            e.printStackTrace();
            // The message is the exception's toString, so the game sees the exception class and
            // its text.
            proxy.sendCommand(CommandUtil.buildError(action, Consts.META_CODE_ERROR, e.toString()));
        }
    }
}
