/*
 * Boots an HTML5 game inside an Egret native player after a storage permission step. It fetches a
 * version record from a server on a background thread. When the server version differs from the
 * one saved in SharedPreferences, it downloads a zip of game files, shows progress in a TextView
 * and extracts the zip under the app files directory. Each path ends in a message to a main-thread
 * Handler that builds the player, registers the JS-to-native interfaces and the game SDK bridge,
 * and loads the game page. Fields such as version, size, gameUrl and sp are written during the
 * check and read later by the download, extraction and JS callbacks.
 */
package com.selbeza.cysgj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.GameSDKHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    private SharedPreferences sp;

    private static final int REQUEST_EXTERNAL_STORAGE = 1001;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    private EgretNativeAndroid nativeAndroid;
    private TextView loadingText;
    /**
     * Files directory with a trailing slash; it is the engine's cache root and also the base of
     * the extraction folder.
     */
    private String preloadPath;
    /**
     * Starts as the built-in version sent in the check query, then is replaced by the server's
     * version string, which names the zip, is saved after extraction and is reported to JS.
     */
    private String version = "1.3.5";
    private String gameUrl = "http://team5-apk.lanbero.com/index.html";
    private String versionUrl = "https://hchain-app.lanbero.com/game/entry/verCheck";
    /**
     * Expected zip length in bytes from the server record, used as the divisor for the download
     * percentage.
     */
    private int size;
    private final String zipRoot = "https://team5-apk.lanbero.com/packages/";
    // 渠道字段，会传给H5
    private final String channel = "yyb2";
    private Handler handler;
    /**
     * Counts network failures for the activity's whole life and is never reset, so only the very
     * first failure retries without asking the user.
     */
    private int retryTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preloadPath = getApplicationContext().getFilesDir()+"/";
        // Appended once here, before version can change, so the query always carries the built-in
        // version, and every repeated check reuses this URL.
        versionUrl += "?channel="+channel+"&ver="+version;
        // All later steps start from here; below Android 6.0, or once permission is settled,
        // control continues straight to startCheckVersion.
        verifyStoragePermissions();
    }

    // 开始检查版本号
    private void startCheckVersion() {
        loadingText = findViewById(R.id.loadingText);
        loadingText.setText(R.string.checkUpdate);

        // 设置handler
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                enterGame();
            }
        };
        getVersionConfig();
    }

    // 开始游戏
    private void enterGame() {
        nativeAndroid = new EgretNativeAndroid(this);

        // Returns before initialization when OpenGL ES 2.0 is missing, leaving the loading layout
        // on screen.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 调试相关设置
         * Debug settings
         */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        //此选项可以在启动游戏之前清除游戏缓存
        //This option can clear all game cache before loading game.
        nativeAndroid.config.clearCache = false;
        //此选项可以指定超时时间
        //This option sets the loading timeout.
        nativeAndroid.config.loadingTimeout = 0;

        /**
         * 将native接口暴露给前端使用. 确保在调用nativeAndroid.initialize()之前添加好了需要的external interface
         * Provide native interface for egret. External interface must be added before calling nativeAndroid.initialize();
         */
        setExternalInterfaces();
        setGameSDKExtInterfaces();

        GameSDK.getInstance().bindActivity(this);
        //临时代码文件夹（Js代码）路径
        //Js file cache.
        nativeAndroid.config.preloadPath = preloadPath;
        Log.d(TAG, "preloadPath  "+preloadPath);
        Log.d(TAG, "gameUrl  "+gameUrl);

        boolean initResult = nativeAndroid.initialize(gameUrl);

        if (!initResult) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The loading layout is replaced by the player's view only after initialize succeeds.
        setContentView(nativeAndroid.getRootFrameLayout());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // nativeAndroid stays null until enterGame runs, so lifecycle calls during the permission
        // prompt or the update check skip it.
        if (nativeAndroid != null) {
            nativeAndroid.pause();
        }
        GameSDK.getInstance().onPauseActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
        GameSDK.getInstance().onResumeActivity(this);
    }

    /**
     * 重写此方法，处理手机返回按键事件
     * Override this to get some calls while phone 'back' button pressed, and then you can kill the app.
     * @param keyCode
     * @param keyEvent
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            //call this method to kill the app, and do exiting stuff, such as send statistic info.
            if (nativeAndroid != null) {
                // After exitGame the key event still goes on to the default handling below.
                nativeAndroid.exitGame();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Continues to the version check whatever grantResults holds, so a denial does not block
        // start-up.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            GameSDK.getInstance().tryWriteSdcard();
            startCheckVersion();
        }
    }

    /**
     * 将需要暴露给前端使用的接口添加到这里
     * Add Exteral Interfaces here.
     */
    private void setExternalInterfaces() {
        /**
         * JS要求Native主动发送当前版本号
         * JS require the version of APK, for timely update.
         */
        nativeAndroid.setExternalInterface("reqAppVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // version holds the server's value after the check; if the server sent an empty
                // string, the built-in default is reported instead.
                nativeAndroid.callExternalInterface("appVersionResp", version.length()==0?"1.3.5":version);
            }
        });

        nativeAndroid.setExternalInterface("reqPackageName", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                nativeAndroid.callExternalInterface("packageNameResp", "com.tencent.tmgp.cysgj");
            }
        });

        nativeAndroid.setExternalInterface("reqChannel", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                nativeAndroid.callExternalInterface("channelResp", channel);
            }
        });

        // 响应JS要求弹出无网络提示
        nativeAndroid.setExternalInterface("reqNoNetwork", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("网络异常")
                        .setMessage("请确认连接网络后重试")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // JS is answered only when the button is tapped, and touches
                                // outside the dialog do not dismiss it.
                                nativeAndroid.callExternalInterface("noNetworkResp", "");
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false) ;
            }
        });
        // 响应JS打开渠道市场的要求
        nativeAndroid.setExternalInterface("jumpToStore", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String packageName;
                switch (channel){
                    case "taptap":
                        packageName = "com.taptap";
                        break;
                    default:
                        packageName = "com.taptap";
                        break;
                }
                try{
                    PackageManager packageManager = getPackageManager();
                    // If the store app is missing or cannot be launched, the exception is caught
                    // and the user is told to use an app market.
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(MainActivity.this, "请到应用市场下载该应用", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 注册GameSDK回调，实现和H5的消息交互
     * Register GameSDK callbacks.
     */
    private void setGameSDKExtInterfaces() {
        // 注册(关注)H5发过来的sdk事件，实现和H5的交互，例如登录，支付
        // Handle the event from h5
        nativeAndroid.setExternalInterface("sdk", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Every "sdk" message from JS goes to the SDK unchanged, and replies come back
                // through the handler registered below.
                GameSDK.getInstance().onMessage(message);
            }
        });

        // 注册GameSDK的Handler，GameSDK通过这个Handler向h5发送消息
        // Register a handler, GameSDK will send msg to H5 by this handler.
        GameSDK.getInstance().registerHandler(new GameSDKHandler() {
            @Override
            public void sendMsg(String param) {
                // Outgoing SDK messages reach JS under the same "sdk" interface name that incoming
                // ones use.
                nativeAndroid.callExternalInterface("sdk", param);
            }
        });
    }

    public void verifyStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startCheckVersion();
            return;
        }

        try {
            // Only the write permission is checked; when it is missing, both read and write are
            // requested, and the answer arrives in onRequestPermissionsResult.
            int permission = ActivityCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                startCheckVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in the check itself is logged, and start-up proceeds as if permission were
            // settled.
            startCheckVersion();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameSDK.getInstance().unbindActivity();
    }


    // 从服务器获取版本信息
    // Get version data from our server.
    private void getVersionConfig() {
        // Runs on a new thread because Android forbids network access on the main thread, so the
        // result and any error are passed on from this thread.
        Runnable getVersionConfigRun = new Runnable(){
            @Override
            public void run() {
                try{
                    URL url = new URL(versionUrl);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setConnectTimeout(5000);
                    urlConn.setReadTimeout(5000);
                    urlConn.setUseCaches(true);
                    urlConn.setRequestMethod("GET");
                    urlConn.setRequestProperty("Content-Type","application/json");
                    urlConn.connect();
                    // Only HTTP 200 is parsed; any other status counts as a network error and goes
                    // down the retry path.
                    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        String result = streamToString(urlConn.getInputStream());
                        Log.e(TAG, "Get方式请求成功，result--->" + result);
                        onGetVersionConfig(result);

                    }else{
                        Log.e(TAG, "Get方式请求失败 "+versionUrl);
                        alertNetworkError();
                    }
                    urlConn.disconnect();
                }catch(Exception e){
                    Log.e(TAG, e.toString());
                    //网络错误
                    alertNetworkError();
                }

            }
        };
        new Thread(getVersionConfigRun).start();
    }

    /**
     * 获取到服务器的版本信息，并执行操作
     * @param message json格式的config数据
     */
    private void onGetVersionConfig(String message){
        try{
            // Expects a body such as {"data":{"version":"1.4.0","size":2048000}}; a missing key or
            // bad JSON throws and is handled as a network error, which re-runs the whole check.
            JSONObject json = new JSONObject(message);
            version = json.getJSONObject("data").getString("version");
            size = json.getJSONObject("data").getInt("size");
            Log.e(TAG, "version"+version);
            // An empty server version skips caching: the page loads with ignoreVersionConfig=true,
            // and nothing is downloaded or saved.
            if (version.equals("")){
                gameUrl += "?ignoreVersionConfig=true";
                handler.sendEmptyMessage(1);
                return;
            }
            // sp is assigned here and later used by unzip to save the version, so unzip must not
            // run before this line.
            sp = getSharedPreferences("ver", MODE_PRIVATE);
            String localVersion = sp.getString("version", "");
            Log.e(TAG, "localVersion"+localVersion);
            // A matching saved version reuses the files from an earlier extraction; otherwise the
            // zip for the new version is fetched.
            if (localVersion.equals(version)){
                handler.sendEmptyMessage(1);
            }else {
                preloadGame();
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
            //网络错误
            alertNetworkError();
        }
    }

    /**
     * Reads the whole stream into memory and decodes it with the platform default charset; on any
     * read error it logs and returns null to the caller.
     */
    private String streamToString(InputStream is) {
        String s = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            /* 生成一个缓存区 */
            byte[] buffer = new byte[1024];
            int len = -1;
            /* 循环取出流中的数据 */
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            is.close();
            /* 把得到的二进制流转换为 字符串 */
            byte[] byteArray = baos.toByteArray();
            s = new String(byteArray);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return s;
    }

    private void preloadGame(){
        // The extraction folder is derived from gameUrl, so the local layout mirrors the page's
        // scheme, host and path under the files directory.
        String unzipPath = preloadPath + getFileDirByUrl(gameUrl);
        File preFile = new File(unzipPath);
        if (!preFile.exists()) {
            preFile.mkdirs();
        }
        // The zip is named after the server version; for example, version 1.4.0 fetches 1.4.0.zip
        // under zipRoot.
        downloadGameRes(zipRoot+version+".zip", unzipPath);
    }

    /**
     * 下载资源并解压
     */
    private void downloadGameRes(final String url, final String target){
        final String loading = getString(R.string.loading);
        setLoadingText(loading+"0%");
        // The archive is saved inside the extraction folder itself, and unzip deletes it
        // afterwards.
        final File download = new File(target+"game.zip");
        // A one-element array lets the anonymous Runnable set the flag; it stays false only when
        // an exception occurs before the download ends.
        final boolean[] finish = {false};

        Runnable downloadRun = new Runnable(){
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    // A non-200 status is not retried here: finish is set and unzip is attempted,
                    // and if the archive cannot be opened, unzip skips saving the version and
                    // still starts the game.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                        finish[0] = true;
                    }else {
                        is = conn.getInputStream();
                        fos = new FileOutputStream(download);
                        byte[] bytes = new byte[4096];
                        int len;
                        int total = 0;
                        double progress;
                        while (((len = is.read(bytes)) != -1)) {
                            total += len;
                            // The percentage is computed in long arithmetic before flooring: size
                            // 2000 and total 500 give 25, shown as "25.0%". A size of 0 throws
                            // ArithmeticException, which lands in the catch below.
                            progress = Math.floor(total*100L/size);
                            setLoadingText(loading+progress+"%");
                            fos.write(bytes, 0, len);
                        }
                        finish[0] = true;
                    }
                } catch (Exception e) {
                    // On an exception the partial file is left in place, unzip is skipped, and
                    // alertNetworkError restarts from the version check.
                    Log.e(TAG, "error : " + e.getMessage());
                    e.printStackTrace();
                    //网络错误
                    alertNetworkError();
                }  finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A close failure returns before the flag check, so unzip is not run.
                        return;
                    }
                }
                Log.e(TAG, "finish : " + finish[0]);
                if (finish[0]){
                    // unzip runs on this download thread, and its text update goes through
                    // setLoadingText.
                    unzip(download);
                }
            }
        };
        new Thread(downloadRun).start();
    }

    // 下载线程不能直接改界面，切回UI线程设置文字
    private void setLoadingText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingText.setText(text);
            }
        });
    }

    private void unzip(final File f){
        setLoadingText(getString(R.string.unzip));
        // Extracts next to the archive, into the folder that preloadGame created.
        String targetDir = f.getParent()+"/";
        try {
            // Any exception, including a ZipException for an entry outside the folder, skips
            // saving the version, so the next launch downloads again.
            unZipFile(f.getPath(), targetDir);
            //解压成功
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("version", version);
            ed.commit();
        } catch (Exception e) {
            //解压失败，不保存版本号，下次重试
        }
        // The archive is removed and the game is entered whether or not extraction succeeded.
        f.delete();
        handler.sendEmptyMessage(1);
    }

    /**
     * 解压函数
     *
     * @throws IOException
     * @throws java.io.FileNotFoundException
     * @throws ZipException
     */
    public void unZipFile(String zipfilePath, String decompressDir)
            throws IOException, FileNotFoundException, ZipException {
        ZipFile zf = new ZipFile(zipfilePath);
        try {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // 设置解压后的文件的存放地址
                String decompressFilePath = decompressDir + "/"
                        + entry.getName();
                // Checked before anything is created, so an entry whose name resolves outside
                // decompressDir aborts the whole extraction with a ZipException.
                checkInsideDir(decompressDir, decompressFilePath);
                // 设置以zip文件为根目录的条目目录
                if (entry.isDirectory()) {
                    File decompressDirFile = new File(decompressFilePath);
                    if (!decompressDirFile.exists()) {
                        decompressDirFile.mkdirs();
                    }
                } else {
                    // 创建文件条目所在的目录
                    String fileDir = decompressFilePath.substring(0,
                            decompressFilePath.lastIndexOf("/"));
                    File fileDirFile = new File(fileDir);
                    if (!fileDirFile.exists()) {
                        fileDirFile.mkdirs();
                    }
                    // try-with-resources closes both streams for each entry even if a write fails,
                    // while the ZipFile itself is closed in the finally below.
                    try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(decompressFilePath));
                         BufferedInputStream bi = new BufferedInputStream(
                                 zf.getInputStream(entry))) {
                        byte[] readContent = new byte[1024];
                        int readCount = bi.read(readContent);
                        while (readCount != -1) {
                            bos.write(readContent, 0, readCount);
                            readCount = bi.read(readContent);
                        }
                    }
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links: with base /d/x, entry a/../b
     * passes as /d/x/b, while ../y resolves to /d/y and throws. The separator suffix keeps a
     * sibling such as /d/xy from matching the prefix /d/x.
     */
    private static void checkInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base + File.separator)) {
            throw new ZipException("Entry outside target directory: " + path);
        }
    }

    /**
     * 根据文件的url为其生成存放的文件夹
     */
    private static String getFileDirByUrl(String fileUrl){
        // Keeps everything up to and including the last slash, then turns the scheme separator
        // into a folder and any colon, such as one before a port, into #0A: scheme http, host h,
        // port 80 and path /a/index.html give http/h#0A80/a/.
        String urlDir = fileUrl.substring(0, fileUrl.lastIndexOf('/') + 1);
        return urlDir.replaceFirst("://", "/").replace(":", "#0A");

    }

    /**
     * 弹出网络异常提示
     */
    private void alertNetworkError(){
        // Runs on whichever thread failed; the first failure retries at once without any UI, and
        // every later one posts a dialog to the UI thread.
        retryTimes++;
        if (retryTimes > 1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("网络异常")
                            .setMessage("请确认连接网络后重试")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The button re-runs the check; retryTimes stays above 1, so
                                    // each further failure shows this dialog again.
                                    getVersionConfig();
                                }
                            })
                            .show()
                            .setCanceledOnTouchOutside(false) ;
                }
            });
        }else{
            getVersionConfig();
        }
    }
}
