/*
 * getDeviceID looks first in the external file, then in SharedPreferences, and makes a random UUID
 * only when both are empty. It writes the result back to both stores on every call, so an ID found
 * in one place spreads to the other.
 */
package com.lanbero.gamesdk.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The device ID is kept in SharedPreferences and in a file on external storage, where it outlives a
 * reinstall. Writing that file needs the storage permission.
 */
public class DeviceUtils {
    private static final String PREFS = "gamesdk";
    private static final String KEY = "deviceID";

    public static String getDeviceID(Context context) {
        String id = readSdcard();
        if (TextUtils.isEmpty(id)) {
            id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        }
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        // Written back even when the ID was just read. This way preferences cleared by a reinstall
        // are refilled from the file, and a lost file is rewritten from the preferences.
        setDeviceID(context, id);
        return id;
    }

    public static void setDeviceID(Context context, String deviceID) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, deviceID).apply();
        File file = sdcardFile();
        // The result of mkdirs is ignored. If the folder can't be made, the write below fails into
        // the catch, and the preferences still hold the ID.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(deviceID.getBytes("UTF-8"));
        } catch (IOException e) {
            // No permission yet: tryWriteSdcard writes it once permission comes.
            e.printStackTrace();
        }
    }

    private static String readSdcard() {
        File file = sdcardFile();
        // A missing file makes the open throw, which gives null. An empty file reads as "", which
        // getDeviceID treats like null through isEmpty.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            return new String(bytes, 0, in.read(bytes), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static File sdcardFile() {
        return new File(Environment.getExternalStorageDirectory(), ".lanbero/deviceid");
    }
}
