/*
 * Application that keeps two parallel stacks, activity class names and activity instances, where
 * index i in one always matches index i in the other. Every add and remove method here changes
 * both lists at the same index; breaking that pairing would make name-based removal finish the
 * wrong screen. onCreate registers the SD-card receiver and sends APP_START to it, hooks screen
 * on/off events and starts the push service. The restart and exit variants finish every tracked
 * activity and clear the saved "globalObject" login data. Restart variants then relaunch a
 * LoadingActivity, and exit variants end the process.
 */
package com.velnevik.lightapp.frame;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.velnevik.common.JQApplication;
import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.common.SharePreferencesUtil;
import com.velnevik.lightapp.receiver.LockScreenReceiver;
import com.velnevik.lightapp.service.WeatherService;
import com.velnevik.lightapp.util.JQGlobalObjectUtil;
import com.velnevik.lightapp.util.MessagePushManager;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.util.JQFileUtils;
import com.velnevik.util.ZipRarUtils;

import java.io.File;
import java.util.ArrayList;

public class LightApplication extends JQApplication {

    protected static LightApplication mLightApplication;
    /**
     * Parallel to activityStacks: each entry is the name pushed with the activity at the same
     * index.
     */
    protected ArrayList<String> nameStacks = new ArrayList<String>();
    public ArrayList<Activity> activityStacks = new ArrayList<Activity>();
    /**
     * Raised by LightAppActivity.onStop when the app is no longer in the foreground; reset here
     * and in onPostResume.
     */
    public static boolean isToBackStage = false;    //当前app是否在后台
    public static boolean hasInitMPC = false;   //当前app  启动服务是否完成


    @Override
    public void onCreate() {
        super.onCreate();
        // Resets the flag on each new process before any activity reads it.
        isToBackStage = false;
        mLightApplication = this;
        JQGlobalObjectUtil.getInst(this);
        // 注册SD卡检测广播
        IntentFilter intentFilter = new IntentFilter(MediaMountedReceiver.ACTION_APP_START);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        MediaMountedReceiver receiver = new MediaMountedReceiver();
        registerReceiver(receiver, intentFilter);
        sendBroadcast(new Intent(MediaMountedReceiver.ACTION_APP_START));
        registerScreenLock();
        MessagePushManager.setSingleProject(getApplicationContext(), true);
        MessagePushManager.startMpc2Service(getApplicationContext(), "mpc.example", 8004);
    }


    @Override
    public void remove(Activity activity) {
        if (activityStacks.contains(activity)) {
            // The index is looked up in activityStacks and then used on nameStacks so the paired
            // name goes out with its activity.
            int location = activityStacks.indexOf(activity);
            nameStacks.remove(location);
            activityStacks.remove(activity);
        }
    }

    @Override
    public void exit() {
        try {
            // 退出当前应用登录时，恢复到初始的状态。
            // 将sp中登录后配置的信息清空

            SharePreferencesUtils.save(this, "globalObject", null);
            for (int i = 0; i < activityStacks.size(); i++) {
                activityStacks.get(i).finish();
            }
            activityStacks.clear();
            nameStacks.clear();
            // System.exit does not return, so the super.exit call below runs only if something in
            // this try block throws first.
            System.exit(0);
        } catch (Exception e) {
        }
        super.exit();
    }

    @Override
    public void restart() {
        for (int i = 0; i < activityStacks.size(); i++) {
            activityStacks.get(i).finish();
        }
        activityStacks.clear();
        nameStacks.clear();
        // Clearing the global store and "globalObject" drops the logged-in user before relaunch.
        JQGlobalObjectUtil.getInst(this).removeAll();
        SharePreferencesUtils.save(this, "globalObject", null);

        Intent intent = new Intent();
        ComponentName comp = new ComponentName(getApplicationContext().getPackageName(), "com.velnevik.lightapp.evergrande.LoadingActivity");
        intent.setComponent(comp);
        // NEW_TASK is needed because startActivity is called from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    public void addActivity(Activity activity) {
        nameStacks.add(activity.getClass().getName());
        activityStacks.add(activity);
    }

    public void restart(boolean flag) {
        for (int i = 0; i < activityStacks.size(); i++) {
            activityStacks.get(i).finish();
        }
        activityStacks.clear();
        nameStacks.clear();
        // 清空已下载的源码并重新解压缓存目录下的source.zip
        JQFileUtils.delete(FilePath.path);
        String unZipPath = FilePath.cachePath + File.separator + "source.zip";
        // The zip is deleted only if unzipping succeeded, so a failed unzip leaves source.zip in
        // place.
        if (unzipFile(unZipPath, FilePath.path)) {
            JQFileUtils.delete(unZipPath);
        }

        // 注销用户信息
        JQGlobalObjectUtil.getInst(this).removeAll();
        SharePreferencesUtils.save(this, "globalObject", null);

        Intent intent = new Intent();
        // Unlike restart(), the component name is built from the package name plus
        // ".LoadingActivity".
        ComponentName comp = new ComponentName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".LoadingActivity");
        intent.setComponent(comp);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    public void exit(boolean autoComplete) {
        try {
            // 退出当前应用登录时，恢复到初始的状态。
            // 将sp中登录后配置的信息清空

            SharePreferencesUtil.saveFirstUseFlag(this);

            SharePreferencesUtils.save(this, "globalObject", null);
            for (int i = 0; i < activityStacks.size(); i++) {
                activityStacks.get(i).finish();
            }
            activityStacks.clear();
            nameStacks.clear();
            String packageName = getApplicationContext().getPackageName();
            // 删除外部存储上的/Android/data/{packageName}目录
            String path = "/Android/data/" + packageName;
            // Deletes the app's whole directory under external storage, then ends the process.
            JQFileUtils.delete(Environment.getExternalStorageDirectory().getPath() + path);
            System.exit(0);
        } catch (Exception e) {
        }
        super.exit();
    }

    /**
     * Returns true only when ZipRarUtils.unzip completes; any exception is printed and reported as
     * false.
     */
    private boolean unzipFile(String sourcePath, String targetPath) {
        try {
            ZipRarUtils.unzip(sourcePath, targetPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pushes a caller-chosen name instead of the class name, so removeActivity and
     * removeToActivity can find this entry by that name.
     */
    public void addActivity(String name, Activity activity) {
        nameStacks.add(name);
        activityStacks.add(activity);
        Log.d("ActivityStack.size", activityStacks.size() + "");
        Log.d("NameStack.size", nameStacks.size() + "");
    }

    public static LightApplication getInst() {
        return LightApplication.mLightApplication;
    }

    /**
     * Pops from the top, count times; the size check turns extra iterations into no-ops. With 5
     * entries and count 2, indices 4 and 3 are finished.
     */
    public void removeActivities(final int count) {
        for (int i = 0; i < count; i++) {
            if (nameStacks.size() > 0 && activityStacks.size() > 0) {
                nameStacks.remove(nameStacks.size() - 1);
                Activity activity = activityStacks.get(activityStacks.size() - 1);
                activityStacks.remove(activity);
                activity.finish();
            }
        }
        Log.d("ActivityStack.size", activityStacks.size() + "");
        Log.d("NameStack.size", nameStacks.size() + "");
    }

    public void removeActivity(String name) {
        // indexOf matches the first entry with this name, so for duplicates the lowest one is
        // removed.
        if (nameStacks.contains(name)) {
            int location = nameStacks.indexOf(name);
            nameStacks.remove(location);
            Activity activity = activityStacks.get(location);
            activityStacks.remove(location);
            activity.finish();
        }
        Log.d("ActivityStack.size", activityStacks.size() + "");
        Log.d("NameStack.size", nameStacks.size() + "");
    }

    /**
     * Removes every entry but the top one, from just below the top down to the first.
     */
    public void removeAllActivity() {
        // Going downward means each removal shifts only entries above i. With 4 entries, i runs 2,
        // 1, 0, and the old top ends at index 0.
        for (int i = nameStacks.size() - 2; i >= 0; i--) {
            if (nameStacks.size() > 0 && activityStacks.size() > 0) {
                nameStacks.remove(i);
                Activity activity = activityStacks.get(i);
                activityStacks.remove(activity);
                activity.finish();
            }
        }
        Log.d("ActivityStack.size", activityStacks.size() + "");
        Log.d("NameStack.size", nameStacks.size() + "");
    }

    /**
     * Keeps the first entry with this name and everything below it. With names A, B, C, D and name
     * B, location is 1, so removeActivities(2) finishes D and C.
     */
    public void removeToActivity(final String name) {
        if (nameStacks.contains(name)) {
            int location = nameStacks.indexOf(name);
            removeActivities(nameStacks.size() - (location + 1));
        }
    }

    public boolean removeBetweenActivities(final String start, final String end) {
        if (this.nameStacks.contains(start) && this.nameStacks.contains(end)) {
            // lastIndexOf uses the highest occurrence of each name; if end is not above start,
            // count is not positive and nothing is removed.
            final int startIndex = this.nameStacks.lastIndexOf(start);
            final int endIndex = this.nameStacks.lastIndexOf(end);
            final int count = endIndex - startIndex - 1;

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    // Each removal shifts the next doomed entry down into startIndex + 1. With
                    // start at 1 and end at 4, count is 2 and index 2 is removed twice.
                    final int currentStart = startIndex + 1;
                    this.nameStacks.remove(currentStart);
                    final Activity activity = activityStacks.get(currentStart);
                    activityStacks.remove(currentStart);
                    activity.finish();
                }
                Log.d("ActivityStack.size", activityStacks.size() + "");
                Log.d("NameStack.size", nameStacks.size() + "");
                return true;
            }
        }
        return false;
    }

    public static void startWeatherService(final Context context) {
        context.startService(new Intent(context, WeatherService.class));
    }

    public static void stopWeatherService(final Context context) {
        context.stopService(new Intent(context, WeatherService.class));
    }

    /**
     * Called once from onCreate; each call registers a new receiver instance for screen off and
     * on.
     */
    public void registerScreenLock() {
        LockScreenReceiver receiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
