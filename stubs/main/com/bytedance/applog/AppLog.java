// Stand-in for the tracking SDK (Toutiao's analytics, not rebuilt here), written from TrackerManager:
// it keeps and logs what it is given, in events, so that a run can see each one.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    public static final List<String> events = new ArrayList<>();

    public static void init(Context context, String appId, String appName) {
        record("init " + appId + " " + appName);
    }

    public static void onResume(Context context) {
        record("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("pause " + context.getClass().getSimpleName());
    }

    public static void onEventRegister(String method, boolean success) {
        record("register " + method + " " + success);
    }

    public static void onEventLogin(String method, boolean success) {
        record("login " + method + " " + success);
    }

    public static void onEventPurchase(String name, int amount, String currency, boolean success) {
        record("purchase " + name + " " + amount + " " + currency + " " + success);
    }

    private static void record(String event) {
        Log.d("AppLog", event);
        events.add(event);
    }
}
