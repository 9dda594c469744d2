/*
 * Tests the ad module both through the game channel and by calling RewardVideoManager directly.
 * Show commands fail until game-init registers the ad SDK, and a reward video replies after the
 * viewer acts. A banner appears at the end of the content and hide removes it, and each manager
 * sends one reply.
 */
package com.lanbero.gamesdk.wxad;

import static com.selbeza.cysgj.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.ICommandProxy;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WxAdProcessorTest {
    private static final String INIT = "{'action':'game-init','extra':{'wxAdAppID':'5001'}}";

    @Test
    public void rewardedVideoRepliesWhatTheViewerDid() throws Exception {
        EgretNativeAndroid runtime = enterGame();
        String show = "{'action':'ad-rewardedvideo','extra':{'slotID':'945'}}";
        // Before game-init no TTAdManager exists, so the show fails at once.
        assertEquals(Consts.META_CODE_WXAD_REWARDED_VIDEO_SHOW_FAILED, code(sdk(runtime, show)));
        sdk(runtime, INIT);
        // Once the module is registered, the show replies nothing yet; the reply waits for the
        // viewer.
        assertNull(sdk(runtime, show));
        TTRewardVideoAd.RewardAdInteractionListener viewer = TTRewardVideoAd.showing.interactionListener;
        viewer.onAdShow();
        viewer.onRewardVerify(true, 10, "coin");
        viewer.onAdClose();
        assertEquals(0, code(lastReply(runtime)));
    }

    @Test
    public void bannerShowsAndHides() throws Exception {
        EgretNativeAndroid runtime = enterGame();
        String show = "{'action':'ad-showbanner','extra':{'slotID':'946'}}";
        assertEquals(Consts.META_CODE_WXAD_BANNER_SHOW_FAILED, code(sdk(runtime, show)));
        sdk(runtime, INIT);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(0, code(sdk(runtime, show)));
        // The banner's text comes last on screen, because addContentView appends the banner to the
        // content.
        assertTrue(screen(content).endsWith(" AD 946 "));
        JSONObject reply = sdk(runtime, "{'action':'ad-hidebanner'}");
        assertEquals("ad-hidebanner", reply.getString("action"));
        assertEquals(0, code(reply));
        // After hiding, the content is left with one child.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void rewardVideoManagerSendsOnlyItsFirstEnding() throws Exception {
        final List<String> replies = new ArrayList<>();
        // Records each reply as "code message", so the test can check the order and count of
        // endings.
        ICommandProxy proxy = new ICommandProxy() {
            @Override
            public void sendCommand(Command cmd) {
                replies.add(cmd.meta.code + " " + cmd.meta.msg);
            }

            @Override
            public void sendMsg(String message) {
            }
        };
        Activity activity = launch();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int views = decor.getChildCount();
        TTAdManager manager = TTAdManager.init(activity, "5001", "App");

        new RewardVideoManager(activity, "945", manager, proxy).loadAd();
        // The ad adds one view to the decor, and closing the ad removes that view again.
        assertEquals(views + 1, decor.getChildCount());
        TTRewardVideoAd.showing.interactionListener.onAdClose();
        assertEquals(views, decor.getChildCount());

        new RewardVideoManager(activity, "945", manager, proxy).loadAd();
        // An error followed by a close sends only the play error; the later close adds nothing.
        TTRewardVideoAd.showing.interactionListener.onVideoError();
        TTRewardVideoAd.showing.interactionListener.onAdClose();

        new RewardVideoManager(activity, "", manager, proxy).loadAd();
        // The empty slot never loads. After nine seconds no timeout has fired yet; by ten seconds
        // it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(2, replies.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[20001 reward not verified, 20001 play error, 20001 timeout]", replies.toString());
        // After the timeout, an intent for the activity's own class was started, and the decor is
        // back to its first child count.
        assertEquals(activity.getClass(), Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()));
        assertEquals(views, decor.getChildCount());
    }
}
