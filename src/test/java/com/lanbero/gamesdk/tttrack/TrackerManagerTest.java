/*
 * Checks that tracking commands fail before game-init registers the tracker, and that afterwards
 * they reach AppLog with their fields. It also checks that pause and resume are forwarded once the
 * tracker is registered.
 */
package com.lanbero.gamesdk.tttrack;

import static com.selbeza.cysgj.AppHost.*;
import static org.junit.Assert.*;

import com.bytedance.applog.AppLog;
import com.lanbero.gamesdk.Consts;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {
    @Test
    public void eventsReachTheTrackerOnceRegistered() throws Exception {
        AppLog.events.clear();
        EgretNativeAndroid runtime = enterGame();
        String login = "{'action':'tt-track-login','extra':{'method':'wechat','success':true}}";
        // Before game-init the tracker is not registered, so this login replies META_CODE_ERROR
        // and logs nothing.
        assertEquals(Consts.META_CODE_ERROR, code(sdk(runtime, login)));

        sdk(runtime, "{'action':'game-init','extra':{'ttTrackID':'77','ttAppName':'cysgj'}}");
        // A false success field is still reported successfully, so the reply code is 0.
        assertEquals(0, code(sdk(runtime, "{'action':'tt-track-register','extra':{'method':'phone','success':false}}")));
        assertEquals(0, code(sdk(runtime, login)));
        assertEquals(0, code(sdk(runtime, "{'action':'tt-track-purchase','extra':{'name':'gems','amount':6,'currency':'CNY','success':true}}")));
        // With no amount, intValue on null throws before AppLog is called, so nothing is logged.
        assertEquals(Consts.META_CODE_ERROR, code(sdk(runtime, "{'action':'tt-track-purchase','extra':{'name':'gems'}}")));
        controller.pause().resume();
        // The recorded order shows that neither failed command reached AppLog.
        assertEquals("[init 77 cysgj, register phone false, login wechat true, purchase gems 6 CNY true, "
                + "pause MainActivity, resume MainActivity]", AppLog.events.toString());
    }
}
