package com.selbeza.cysgj;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbero.gamesdk.GameSDK;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.VersionServer;

/**
 * The app's host: Robolectric stands in for Android. start() launches MainActivity against the
 * stand-ins, with the packages of stubs/packages served by stubs.VersionServer, and prints what the
 * screen shows and what the game receives. The tests launch the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** The last launch's activity controller. */
    public static ActivityController<MainActivity> controller;

    /** Launches MainActivity on a device with GL ES 2, with a GameSDK for this test's app. */
    public static MainActivity launch() throws Exception {
        Field instance = GameSDK.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        GameSDK.Prepare(app);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The user allows storage when the app asks for it. */
    public static void grant(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1001, STORAGE, new int[]{0, 0});
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.call();
    }

    public static EgretNativeAndroid runtime(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        return (EgretNativeAndroid) field.get(activity);
    }

    /** Launches the app against the packages in folder and waits until it has entered the game. */
    public static MainActivity enterGame(File folder) throws Exception {
        VersionServer.serve(folder);
        final MainActivity activity = launch();
        grant(activity);
        waitFor(() -> runtime(activity) != null);
        return activity;
    }

    /** The runtime of a game entered with no package to fetch. */
    public static EgretNativeAndroid enterGame() throws Exception {
        return runtime(enterGame(Files.createTempDirectory("packages").toFile()));
    }

    /** The game sends json (' for ") on "sdk"; returns the last reply that it received there. */
    public static JSONObject sdk(EgretNativeAndroid runtime, String json) throws Exception {
        runtime.received.clear();
        runtime.callFromGame("sdk", json.replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        return lastReply(runtime);
    }

    public static JSONObject lastReply(EgretNativeAndroid runtime) throws Exception {
        for (int i = runtime.received.size() - 1; i >= 0; i--) {
            if (runtime.received.get(i).startsWith("sdk:")) {
                return new JSONObject(runtime.received.get(i).substring(4));
            }
        }
        return null;
    }

    public static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("meta").getInt("code");
    }

    /** The texts that the screen shows. */
    public static String screen(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += screen(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        VersionServer.serve(new File("stubs/packages"));
        final MainActivity activity = launch();
        final View window = activity.getWindow().getDecorView();
        System.out.println("screen: " + screen(window));
        System.out.println("storage permission asked; the user allows it");
        grant(activity);
        final String[] shown = {""};
        waitFor(() -> {
            if (!screen(window).equals(shown[0])) {
                System.out.println("screen: " + (shown[0] = screen(window)));
            }
            return runtime(activity) != null;
        });
        EgretNativeAndroid runtime = runtime(activity);
        System.out.println("screen: " + screen(window) + "(runtime " + runtime.state + ")");
        System.out.println("unpacked: " + new File(activity.getFilesDir(), "http/team5-apk.lanbero.com").list().length + " files");
        runtime.callFromGame("reqAppVersion", "");
        runtime.callFromGame("reqChannel", "");
        runtime.callFromGame("sdk", "{\"action\":\"game-init\",\"extra\":{\"ttTrackID\":\"1\",\"ttAppName\":\"cysgj\"}}");
        runtime.callFromGame("sdk", "{\"action\":\"tt-track-login\",\"extra\":{\"method\":\"guest\",\"success\":true}}");
        for (String message : runtime.received) {
            System.out.println("game received " + message);
        }
        VersionServer.stop();
    }
}
