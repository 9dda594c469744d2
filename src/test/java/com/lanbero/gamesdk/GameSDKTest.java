/*
 * Drives GameSDK through the game's "sdk" channel in a launched app. It covers game-init's reply
 * and module setup, how the device ID is kept in preferences and the external file, and the
 * replies to unknown actions and malformed messages.
 */
package com.lanbero.gamesdk;

import static com.selbeza.cysgj.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.bytedance.applog.AppLog;
import com.selbeza.cysgj.MainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameSDKTest {
    /**
     * The same path that DeviceUtils writes, so the tests can read or delete that file.
     */
    private final File sdcardID = new File(Environment.getExternalStorageDirectory(), ".lanbero/deviceid");

    @Test
    public void gameInitRegistersModulesAndRepliesDeviceID() throws Exception {
        AppLog.events.clear();
        EgretNativeAndroid runtime = enterGame();
        JSONObject reply = sdk(runtime, "{'action':'game-init','extra':{'wxAdAppID':'5001','ttTrackID':'77','ttAppName':'cysgj'}}");
        assertEquals(0, code(reply));
        String deviceID = reply.getJSONObject("extra").getString("deviceID");
        // getDeviceID wrote the ID to the external file, so the file's bytes equal the reply.
        assertEquals(deviceID, new String(Files.readAllBytes(sdcardID.toPath()), "UTF-8"));
        // So far, only the tracker init with ID 77 and app name cysgj has reached AppLog.
        assertEquals("[init 77 cysgj]", AppLog.events.toString());
        // The banner can show because game-init registered the ad module with wxAdAppID.
        assertEquals(0, code(sdk(runtime, "{'action':'ad-showbanner','extra':{'slotID':'9'}}")));

        // The ID outlives the app's own data.
        sdk(runtime, "{'action':'game-init','extra':{}}");
        // With no config, game-init replies the same ID, because the stores already hold it.
        assertEquals(deviceID, lastReply(runtime).getJSONObject("extra").getString("deviceID"));
        // A game-init with no extra at all fails with META_CODE_ERROR.
        assertEquals(Consts.META_CODE_ERROR, code(sdk(runtime, "{'action':'game-init'}")));
    }

    @Test
    public void setDeviceIDIsKeptAndWrittenBackOncePermitted() throws Exception {
        EgretNativeAndroid runtime = enterGame();
        // set_deviceid stores abc, and game-init then returns abc instead of a new UUID.
        assertEquals(0, code(sdk(runtime, "{'action':'set_deviceid','extra':{'deviceID':'abc'}}")));
        JSONObject reply = sdk(runtime, "{'action':'game-init','extra':{}}");
        assertEquals("abc", reply.getJSONObject("extra").getString("deviceID"));

        // A later start of the activity, asking again for storage, which the user now allows.
        sdcardID.delete();
        // The file is gone and storage is denied, so only the preferences hold abc until the grant
        // on the new activity writes the file again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        grant(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("abc", new String(Files.readAllBytes(sdcardID.toPath()), "UTF-8"));
    }

    @Test
    public void undefinedActionAndMalformedMessage() throws Exception {
        EgretNativeAndroid runtime = enterGame();
        JSONObject reply = sdk(runtime, "{'action':'pay','extra':{}}");
        // An action that no processor claims gets META_CODE_ACTION_UNDEFINED, and the reply echoes
        // the action.
        assertEquals(Consts.META_CODE_ACTION_UNDEFINED, code(reply));
        assertEquals("pay", reply.getString("action"));
        // Unparsable JSON and a message without an action get no reply at all.
        assertNull(sdk(runtime, "{'action':"));
        assertNull(sdk(runtime, "{'extra':{}}"));
    }
}
