/*
 * Periodically refreshes weather for the user's selected cities. Starting the service schedules a
 * Timer task. Each run reads the selected city codes from WeatherDao and issues two WeatherUtil
 * requests per city, and the service handler logs each reply whose what is 1. Destroying the
 * service cancels the timer.
 */
package com.velnevik.lightapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.util.WeatherUtil;
import com.velnevik.log.JQLogger;
import com.velnevik.util.JQUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Weather Refresh Service
 */
public class WeatherService extends Service {

    JQLogger LOG = JQLogger.getLogger(WeatherService.class);
    public Timer mTimer = null;
    public int currentapiVersion = 0;
 
    public Handler mHandler;
    
    public WeatherService() {
        currentapiVersion =  Build.VERSION.SDK_INT;
        // A no-arg Handler binds to the looper of the constructing thread, which is the main
        // thread for a service, so replies are handled there.
        mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
			        LOG . d("WeatherService", "一个城市的天气更新成功!");
				}
			}
        };
    }
 

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
		mTimer = new Timer();
		// The first run comes after 60,000 ms (60*1*1000); after that it repeats every 14,400,000
		// ms (60,000*60*4), which is four hours.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Below HONEYCOMB_MR2 the timer thread gets its own Looper and the service stops
				// itself after one update; Looper.loop then keeps that thread inside its message
				// loop.
				if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {// 旧版本在此线程中准备Looper
					Looper.prepare();
					updateWeatherMessage(getApplicationContext());
					LOG.d("启动更新天气" + JQUtils.getFormatTime());
					stopSelf();
					Looper.loop();
				} else {
					updateWeatherMessage(getApplicationContext());
					LOG.d("定时请求更新天气" + JQUtils.getFormatTime());
				}
			}
        }, 60 * 1 * 1000, 60 * 1 * 1000 * 60 * 4);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
    
    /**
     * 更新天气
     * @param context
     */
    public void updateWeatherMessage(Context context){
    	WeatherDao weatherDao = new WeatherDao(context);
    	List<String> cityCodeList = weatherDao.getSelectedCityCodeList();
    	// The DAO is closed as soon as the code list is read, before any request starts; each city
    	// gets separate WeatherUtil instances for the arguments 1 and 0.
    	weatherDao.close();
    	for (String code : cityCodeList) {
			new WeatherUtil(context, mHandler).requestWeatherInfo(code, 1);
			new WeatherUtil(context, mHandler).requestWeatherInfo(code, 0);
		}
    }
}
