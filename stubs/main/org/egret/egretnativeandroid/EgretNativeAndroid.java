// Stand-in for the Egret runtime (an engine, not rebuilt here): it renders nothing. It keeps its
// config and the external interfaces it is given, lets the game's part be played through
// callFromGame, keeps in received what callExternalInterface sends to the game, and shows a
// plain root layout naming the game's URL.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    /** "name:value" for each call to the game, oldest first. */
    public final List<String> received = new ArrayList<>();
    /** created, running, paused or exited. */
    public String state = "created";
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final Context context;
    private FrameLayout root;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String value) {
        Log.d("EgretNativeAndroid", "to game " + name + ": " + value);
        received.add(name + ":" + value);
    }

    /** The game's side: JavaScript calling a native interface by name. */
    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public boolean initialize(String gameUrl) {
        try {
            new URL(gameUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        TextView text = new TextView(context);
        text.setText("game " + gameUrl);
        root = new FrameLayout(context);
        root.addView(text);
        state = "running";
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "running";
    }

    public void exitGame() {
        state = "exited";
    }
}
