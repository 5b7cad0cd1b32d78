/*
 * Application base that, at process start, loads device information, the framework config and the
 * file-ending table, then installs the crash handler. The config comes from a writable config.xml
 * under the app's files directory if one exists; otherwise the bundled asset is read and saved
 * there, so later launches use the saved copy. Activities register in a shared list through
 * addActivity and remove, which restart and exit walk to finish every screen before relaunching or
 * ending the process.
 */
package com.velnevik.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.velnevik.exception.JQCrashHandler;
import com.velnevik.log.JQLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class JQApplication extends Application {
    private static final String TAG = "JQApplication";

    /**
     * Set only at the end of onCreate, so getInst returns null until onCreate has finished.
     */
    protected static JQApplication application = null;

    protected List<Activity> activityStack = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // 信息初始化
        JQDeviceInformation.init(getBaseContext());

        JQLogger.packageName = getPackageName();

        // 取出/data/data/{packageName}/files/目录下的config.xml文件，如果没有找到，则取assets/下的默认config.xml文件
        try {
            File filesDir = getApplicationContext().getFilesDir();
            File configFile = new File(filesDir, "config.xml");
            if (configFile.exists()) {
                FileInputStream fis = new FileInputStream(configFile);
                JQFrameworkConfig.getInst(fis);
            } else {
                AssetManager assetManager = getBaseContext().getResources().getAssets();
                InputStream is = assetManager.open("config.xml");
                JQFrameworkConfig.getInst(is);
                // 首次使用从assets/下复制出config.xml到/data/data/{packageName}/files/,供修改
                JQFrameworkConfig.getInst().save(getBaseContext());
            }

            // 初始化文件后缀对应表
            AssetManager assetManager = getBaseContext().getResources().getAssets();
            // This shares the try block with config loading, so an IOException while reading
            // config.xml also skips the file-ending table.
            InputStream is = assetManager.open("fileendings.xml");
            JQFileEndings.init(is);
        } catch (IOException e) {
            Log.e(TAG, "找不到assets/目录下的config.xml或者fileendings.xml配置文件", e);
            e.printStackTrace();
        }

        // 初始化异常处理器
        JQCrashHandler.getInst().init(getApplicationContext());

        application = this;
    }

    public static JQApplication getInst() {
        return application;
    }

    public void addActivity(Activity activity) {
        this.activityStack.add(activity);
    }

    public void remove(Activity activity) {
        // The contains check makes removing an unregistered activity a no-op; LinkedList.remove
        // drops only the first match.
        if (activityStack.contains(activity)) {
            activityStack.remove(activity);
        }
    }

    public void restart() {
        for (Activity activity : activityStack) {
            activity.finish();
        }
        Context context = getBaseContext();
        // The launch intent is the package's default entry point; CLEAR_TOP clears anything above
        // it if it is still in the task.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void exit() {
        // Finishes from the newest entry down to the oldest, then System.exit(0) ends the process.
        for (int i = activityStack.size() - 1; i > -1; i--) {
            activityStack.get(i).finish();
        }
        System.exit(0);
    }
}
