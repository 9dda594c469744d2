/*
 * Turns the game's ad commands into TTAdManager calls in the bound activity: reward videos, and
 * one banner along the bottom of the content. A show command fails at once, on the caller's
 * thread, if registerApp has not run, no activity is bound or slotID is missing. Otherwise the
 * work is posted to the activity's UI thread, and the reply comes from the ad callbacks there.
 * bannerView holds the banner on screen, so a new banner or ad-hidebanner removes it.
 */
package com.lanbero.gamesdk.wxad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.ICommandProcessor;
import com.lanbero.gamesdk.ICommandProxy;
import com.lanbero.gamesdk.utils.CommandUtil;

import java.util.Map;

/**
 * Shows reward videos and a banner in the bound activity. Commands arrive on the runtime's thread,
 * so the ad work runs on the activity's UI thread.
 */
public class WxAdProcessor implements ICommandProcessor {
    private Context context;
    private Activity containerAct;
    private TTAdManager adManager;
    /**
     * The banner currently added to the activity, or null. It is read and written from the
     * UI-thread runnables.
     */
    private View bannerView;

    public WxAdProcessor(Context context) {
        this.context = context;
    }

    public void registerApp(String appID, String appName) {
        // Replaces any earlier manager, so later ads use the newest registration.
        adManager = TTAdManager.init(context, appID, appName);
    }

    public void bindActivity(Activity act) {
        this.containerAct = act;
    }

    public void unbindActivity() {
        this.containerAct = null;
        // Forgets the banner together with the activity, so a later hide or show won't try to
        // detach it.
        this.bannerView = null;
    }

    @Override
    public boolean digest(Command command, ICommandProxy proxy) {
        switch (command.action) {
            case Consts.REQ_ACTION_SHOW_REWARD_VIDEO:
                handleShowRewardVideo(command.extra, proxy);
                return true;
            case Consts.REQ_ACTION_SHOW_BANNER:
                handleShowBanner(command.extra, proxy);
                return true;
            case Consts.REQ_ACTION_HIDE_BANNER:
                handleHideBanner(proxy);
                return true;
        }
        return false;
    }

    @Override
    public boolean digestRespCmd(Command command, ICommandProxy proxy) {
        return false;
    }

    /**
     * The slot ID in extra, or null when it is missing or nothing is registered or bound.
     */
    private String readySlotID(Map extra) {
        String slotID = extra == null ? null : (String) extra.get("slotID");
        // For example, extra {"slotID":"946"} gives "946" once the module is registered and bound.
        // An empty slotID, no manager or no activity each give null, which callers turn into their
        // show-failed code.
        return adManager == null || containerAct == null || TextUtils.isEmpty(slotID) ? null : slotID;
    }

    private void handleShowRewardVideo(Map extra, final ICommandProxy proxy) {
        final String slotID = readySlotID(extra);
        if (slotID == null) {
            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_REWARD_VIDEO,
                    Consts.META_CODE_WXAD_REWARDED_VIDEO_SHOW_FAILED, "ad not ready"));
            return;
        }
        // Captured now, so the posted runnable uses the activity bound when the command arrived,
        // even if unbindActivity runs first.
        final Activity act = containerAct;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new RewardVideoManager is made per request and receives the proxy. Replies for
                // a started video come from it, not from here.
                new RewardVideoManager(act, slotID, adManager, proxy).loadAd();
            }
        });
    }

    private void handleShowBanner(Map extra, final ICommandProxy proxy) {
        final String slotID = readySlotID(extra);
        if (slotID == null) {
            proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_BANNER,
                    Consts.META_CODE_WXAD_BANNER_SHOW_FAILED, "ad not ready"));
            return;
        }
        final Activity act = containerAct;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdSlot slot = new AdSlot.Builder().setCodeId(slotID).build();
                // The success reply is sent only from onBannerAdLoad, and failures are sent from
                // onError with the SDK's message.
                adManager.createAdNative(act).loadBannerAd(slot, new TTAdNative.BannerAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        proxy.sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_BANNER,
                                Consts.META_CODE_WXAD_BANNER_SHOW_FAILED, message));
                    }

                    @Override
                    public void onBannerAdLoad(View view) {
                        // The previous banner is removed first, so at most one banner is on
                        // screen.
                        removeBanner();
                        // Added over the content at full width with bottom gravity.
                        act.addContentView(view, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM));
                        bannerView = view;
                        proxy.sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_SHOW_BANNER));
                    }
                });
            }
        });
    }

    private void handleHideBanner(final ICommandProxy proxy) {
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                removeBanner();
                proxy.sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_HIDE_BANNER));
            }
        };
        // Without a bound activity there is no UI thread to post to, so the hide runs on the
        // caller's thread. bannerView is then null, so it simply replies success.
        if (containerAct == null) {
            hide.run();
        } else {
            containerAct.runOnUiThread(hide);
        }
    }

    private void removeBanner() {
        // Does nothing when no banner is shown, so hiding twice still succeeds.
        if (bannerView != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerView = null;
        }
    }
}
