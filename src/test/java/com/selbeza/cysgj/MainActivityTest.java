/*
 * Robolectric tests that drive MainActivity end to end against the local version server, which is
 * run over a per-test temporary folder or the stubs/packages folder. Each test launches the
 * activity, grants storage permission to start the version check, and then inspects the loading
 * text, the unpacked files, the saved "version" preference, dialogs, toasts and the runtime's
 * state. The serve, grant and launch order matters: the check runs as soon as permission is
 * granted, so the server has to be serving (or stopped) before that. Launch, grant, enterGame and
 * the other helpers come from the static AppHost import.
 */
package com.selbeza.cysgj;

import static com.selbeza.cysgj.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanbero.gamesdk.Consts;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh empty folder for each test, so serving it makes verCheck answer version "" until a
     * test writes a zip into it.
     */
    @Rule
    public TemporaryFolder packages = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Folder under the app's files dir where a downloaded package ends up unzipped.
     */
    private File unpacked(MainActivity activity) {
        return new File(activity.getFilesDir(), "http/team5-apk.lanbero.com");
    }

    /**
     * Null when no version has been saved yet in the "ver" preferences.
     */
    private String savedVersion() {
        return app.getSharedPreferences("ver", 0).getString("version", null);
    }

    @Test
    public void launchAsksForStorageThenChecksVersion() throws Exception {
        // The first launch asks for STORAGE and leaves the loading text empty until permission is
        // granted.
        MainActivity activity = launch();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        TextView loading = activity.findViewById(R.id.loadingText);
        assertEquals("", loading.getText().toString());
        // The server has to be up before grant, because granting starts the check.
        VersionServer.serve(packages.getRoot());
        grant(activity);
        assertEquals(app.getString(R.string.checkUpdate), loading.getText().toString());
        // Back before the game is entered.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // Allowed before: the check starts at once.
        MainActivity again = launch();
        // Permission was granted to the app above, so this launch makes no request and starts the
        // check at once.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(app.getString(R.string.checkUpdate), ((TextView) again.findViewById(R.id.loadingText)).getText().toString());
    }

    @Test
    public void newerVersionIsDownloadedUnzippedAndSaved() throws Exception {
        // A relative path, resolved against the test run's working directory.
        MainActivity activity = enterGame(new File("stubs/packages"));
        assertEquals("running", runtime(activity).state);
        assertTrue(new File(unpacked(activity), "index.html").isFile());
        // The downloaded archive is deleted once it has been unpacked.
        assertFalse(new File(unpacked(activity), "game.zip").exists());
        // The saved version is the one verCheck reported.
        assertEquals("1.4.0", savedVersion());
    }

    @Test
    public void savedVersionEntersWithoutDownload() throws Exception {
        // commit writes synchronously, so the version is in place before the activity reads it.
        app.getSharedPreferences("ver", 0).edit().putString("version", "1.4.0").commit();
        MainActivity activity = enterGame(new File("stubs/packages"));
        assertEquals("running", runtime(activity).state);
        // Nothing was unpacked, so the game was entered without a download.
        assertFalse(new File(unpacked(activity), "index.html").exists());
    }

    @Test
    public void emptyVersionIgnoresVersionConfig() throws Exception {
        // The empty folder makes verCheck answer version "", which leads to the
        // ignoreVersionConfig URL and no saved version.
        MainActivity activity = enterGame(packages.getRoot());
        assertEquals("game http://team5-apk.lanbero.com/index.html?ignoreVersionConfig=true ",
                screen(runtime(activity).getRootFrameLayout()));
        assertNull(savedVersion());
    }

    @Test
    public void networkErrorRetriesOnceThenAsksAndChecksAgain() throws Exception {
        // With no server listening, every check fails, so the retry fails too and the dialog
        // appears.
        VersionServer.stop();
        final MainActivity activity = launch();
        grant(activity);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertNull(runtime(activity));
        // Serving again before the positive click lets the repeated check succeed and create the
        // runtime.
        VersionServer.serve(packages.getRoot());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> runtime(activity) != null));

        // An error answer from the server takes the same path.
        ShadowAlertDialog.reset();
        // Revoking permission makes the next launch ask again, so the grant below starts a new
        // check.
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity answered = launch();
        // Rewriting the private URL to an unknown path makes VersionServer answer 404.
        Field versionUrl = MainActivity.class.getDeclaredField("versionUrl");
        versionUrl.setAccessible(true);
        versionUrl.set(answered, versionUrl.get(answered).toString().replace("verCheck", "missing"));
        grant(answered);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    @Test
    public void zipEntryOutsideTargetIsRefused() throws Exception {
        // "2.0.0.zip" is the only package, so verCheck offers it; its single one-byte entry climbs
        // out of the target folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packages.newFile("2.0.0.zip")))) {
            zip.putNextEntry(new ZipEntry("../../evil.txt"));
            zip.write(1);
        }
        MainActivity activity = enterGame(packages.getRoot());
        assertEquals("running", runtime(activity).state);
        // The escaping entry is not written, the version stays unsaved, and the game still runs.
        assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
        assertNull(savedVersion());
    }

    @Test
    public void enterGameFailuresToast() throws Exception {
        MainActivity activity = launch();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A default ConfigurationInfo has reqGlEsVersion 0, which is below 0x20000, so
        // checkGlEsVersion fails.
        shadowOf(am).setDeviceConfigurationInfo(new ConfigurationInfo());
        VersionServer.serve(packages.getRoot());
        grant(activity);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(STORAGE);
        activity = launch();
        Field gameUrl = MainActivity.class.getDeclaredField("gameUrl");
        gameUrl.setAccessible(true);
        // A URL with no scheme makes new URL throw, so initialize returns false.
        gameUrl.set(activity, "team5-apk/index.html");
        grant(activity);
        assertTrue(waitFor(() -> "Initialize native failed.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void externalInterfacesAnswerTheGame() throws Exception {
        EgretNativeAndroid runtime = enterGame();
        runtime.callFromGame("reqAppVersion", "");
        runtime.callFromGame("reqPackageName", "");
        runtime.callFromGame("reqChannel", "");
        runtime.callFromGame("reqNoNetwork", "");
        // reqNoNetwork opens a dialog; its answer reaches the game only after the click and a
        // main-looper idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // received keeps the calls in the order the game made them.
        assertEquals("[appVersionResp:1.3.5, packageNameResp:com.tencent.tmgp.cysgj, channelResp:yyb2, noNetworkResp:]",
                runtime.received.toString());

        // With no store app installed, jumpToStore only shows a toast.
        runtime.callFromGame("jumpToStore", "");
        assertEquals("请到应用市场下载该应用", ShadowToast.getTextOfLatestToast());
        ComponentName store = new ComponentName("com.taptap", "com.taptap.Main");
        PackageManager pm = app.getPackageManager();
        // Registering a MAIN/LAUNCHER activity for the store lets the second call start it.
        shadowOf(pm).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(store, filter);
        runtime.callFromGame("jumpToStore", "");
        assertEquals(store, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void lifecycleReachesRuntimeAndGameSDK() throws Exception {
        MainActivity activity = enterGame(packages.getRoot());
        EgretNativeAndroid runtime = runtime(activity);
        // Activity pause and resume set the runtime to paused and running.
        controller.pause();
        assertEquals("paused", runtime.state);
        controller.resume();
        assertEquals("running", runtime.state);
        // Back after the game has been entered exits the runtime.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exited", runtime.state);

        // Initialising the SDK with an ad app id before destroy, so that the reward-video request
        // made afterwards returns a show-failed code.
        sdk(runtime, "{'action':'game-init','extra':{'wxAdAppID':'5001'}}");
        controller.pause().stop().destroy();
        assertEquals(Consts.META_CODE_WXAD_REWARDED_VIDEO_SHOW_FAILED,
                code(sdk(runtime, "{'action':'ad-rewardedvideo','extra':{'slotID':'9'}}")));
    }
}
