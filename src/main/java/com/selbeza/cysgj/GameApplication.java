package com.selbeza.cysgj;

import android.app.Application;

import com.lanbero.gamesdk.GameSDK;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // GameSDK.getInstance() is null until this runs.
        GameSDK.Prepare(this);
    }
}
