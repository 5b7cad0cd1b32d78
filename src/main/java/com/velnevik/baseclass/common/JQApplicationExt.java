/*
 * Sets up process-wide state when Android creates the application: device info, the logger's
 * package name, the framework config, the file-endings table and the crash handler, then publishes
 * itself through a static reference. Activities add and remove themselves in a shared list, which
 * restart, clearActivity and exit walk to finish each tracked screen.
 */
package com.velnevik.baseclass.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnevik.common.JQDeviceInformation;
import com.velnevik.common.JQFileEndings;
import com.velnevik.common.JQFrameworkConfig;
import com.velnevik.exception.JQCrashHandler;
import com.velnevik.log.JQLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class JQApplicationExt extends Application{
	private static final String TAG = "JQApplication";
	
	/**
	 * Assigned only at the end of onCreate, so getInst returns null until that method has
	 * finished.
	 */
	protected static JQApplicationExt application;//上下文对象
	
	public List<Activity> activityStack = new LinkedList<Activity>();
	
	/** 软件是否进入后台运行的标记 */
	public boolean isToBackStage = false;
	
	/** 是否打开了附件文件 */
	public boolean isOpenAttFile=false;
	
	/** 后台运行标志 */
	public boolean isRunAsBackStage=false;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	public void onCreate() {
		super.onCreate();
		
		JQDeviceInformation.init(getBaseContext());
		JQLogger.packageName = getPackageName();
		try {
			// 初始化config.xml文件
			// 检查文件是否存在，存在则不拷贝
			File finalFile = new File(getApplicationContext().getFilesDir(), "config.xml");
			// A copy already in the app's files directory is used in preference to the bundled
			// asset. The asset is read only when no such copy exists, and is then saved.
			if (finalFile.exists()) {
				JQFrameworkConfig.getInst(new FileInputStream(finalFile));
			} else {
				// The no-argument getInst below relies on this call having already created the
				// instance from the stream.
				JQFrameworkConfig.getInst(getBaseContext().getResources().getAssets().open("config.xml"));
				// 保存当前的config.xml配置信息
				JQFrameworkConfig.getInst().save(getBaseContext());
			}

			// 初始化fileendings.xml配置文件信息
			JQFileEndings.init(getBaseContext().getResources().getAssets().open("fileendings.xml"));
		} catch (IOException e) {
			// A missing file in either step is only logged. Startup continues and the crash
			// handler below is still installed.
			Log.e(TAG, "找不到assets/目录下的config.xml或者fileendings.xml配置文件", e);
			e.printStackTrace();
		}

		// 捕获异常处理
		JQCrashHandler crashHandler = JQCrashHandler.getInst();
		crashHandler.init(getApplicationContext());
		application=this;
	}
	
	/**
	 * 获取AppLication对象实例
	 * @return
	 */
	public static JQApplicationExt getInst() {
		return application;
	}

	/**
	 * 添加Activity到容器中
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}
	
	/**
	 * 移除activity
	 * @param activity
	 */
	public void remove(Activity activity){
		if(activityStack.contains(activity))
			activityStack.remove(activity);
	}
	
	/**
	 * 重启应用
	 */
	public void restart(){
		// Each tracked activity is asked to finish before the launch intent is started. CLEAR_TOP
		// stops the new launch from stacking on top of an instance that is still open.
		for (Activity activity : activityStack) {
			activity.finish();
		}
		PackageManager pm = getBaseContext().getPackageManager();
		Intent intent;
		intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void clearActivity(){
		for(int i = activityStack.size() - 1; i > -1; i--) {
			activityStack.get(i).finish();
		}
	}

	/**
	 * 遍历所有Activity并finish，然后退出进程
	 */
	public void exit() {
		for(int i = activityStack.size() - 1; i > -1; i--) {
			activityStack.get(i).finish();
		}
		// finish() only schedules each activity to close; System.exit then ends the whole process
		// with status 0.
		System.exit(0);
	}
}
