/*
 * Wipes application data and shuts the app down when a broadcast with one specific action arrives.
 * It clears data under the app's save-file path, stops the weather service, then exits the running
 * application.
 */
package com.velnevik.lightapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnevik.baseclass.util.DataCleanManager;
import com.velnevik.baseclass.util.FileUtil;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.log.JQLogger;

/**
 * 收到擦除广播时清除数据并退出应用
 * 
 */
public class ErasureDataReceiver extends BroadcastReceiver {

	JQLogger LOG = JQLogger.getLogger(ErasureDataReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (intent.getAction().equals("com.pactera.zh.erasure.allData")) {
			LOG.d(context.getPackageName() + "_收到擦出广播，擦出数据==" + action);
			DataCleanManager.cleanApplicationData(context, FileUtil.getSaveFilePath(context));
			LightApplication.stopWeatherService(context);
			// Data cleanup and the service stop run either way; exit runs only when
			// LightApplication has an instance.
			if (LightApplication.getInst() != null) {
				System.out.println("退出应用了------------lightapp");

				LightApplication.getInst().exit();
			}
			
		}

	}
}
