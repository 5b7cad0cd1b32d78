/*
 * Fetches weather data in the background and stores it through WeatherDao. requestWeatherInfo
 * picks a URL from the city code and mode (1 for a multi-day forecast, 0 for the current
 * temperature), records the mode in type and calls execute. doInBackground downloads the page and
 * passes the body to saveWeatherInfo or saveCurrentWeatherInfo, depending on that mode. The
 * forecast path parses a "weatherinfo" JSON object into one detail entry, three following days and
 * a set of life indices, each stored as a JSON string. The current path updates the stored
 * temperature and reports to the handler.
 */
package com.velnevik.lightapp.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velnevik.lightapp.data.entity.weather.DayEntity;
import com.velnevik.lightapp.data.entity.weather.DetailEntity;
import com.velnevik.lightapp.data.entity.weather.LifeEntity;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;
import com.velnevik.util.JQUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtil extends AsyncTask<String,String,String>
{
	private Context mContext ;
	private Handler mHandler ;
	/**
	 * Monday comes first, so index 0 is Monday and 6 is Sunday. getWeek and the day rollover
	 * depend on this order.
	 */
	String[] weekDays = { "星期一","星期二", "星期三", "星期四",
			"星期五", "星期六", "星期日" };
	private int type = 1;//更新天气城市1，还是更新当前城市0
	public static int WEATHER_CITY = 1;
	public static int WEATHER_CURRENT = 0;
	
	public static String Current_Weather_Url = "http://www.weather.com.cn/data/sk/";
	public static String City_Weather_Url = "http://m.weather.com.cn/data/";
	
	public WeatherUtil(Context context , Handler  handler){
		mContext = context ;
		mHandler = handler ;
	}
	
	/**
	 * An AsyncTask instance runs only once, so a second call on the same object throws
	 * IllegalStateException; use a new WeatherUtil for each request. Any other weatherType leaves
	 * url null and shows a toast instead. cityCode must not be null, since it is trimmed.
	 */
	public void requestWeatherInfo(String cityCode,int weatherType){
		type = weatherType;
        String url = null;
        if(weatherType==WEATHER_CITY){
        	 url = City_Weather_Url+cityCode.trim()+".html";
        }else if(weatherType==WEATHER_CURRENT){
        	url = Current_Weather_Url+cityCode.trim()+".html";
        }
      
        if (url != null)
        {
        	execute(url);
        } else
        {
        	Toast.makeText(mContext, "更新天气URL错误", Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	protected String doInBackground(String... urls)
	{
		try
		{
			HttpGet httpGet = new HttpGet(urls[0]);
			HttpClient httpClient = new DefaultHttpClient();
			// Connecting and reading each time out after 5000 ms. Non-200 replies and any
			// exception are dropped silently, and the task always returns null.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				if(type==WEATHER_CITY){
					String weatherInfo = EntityUtils.toString(response.getEntity());
					// An empty html page is ignored for the forecast, so the stored forecast stays
					// unchanged.
					if(weatherInfo.trim().equals("<html></html>")){
						//服务器返回空html
					}else{
						saveWeatherInfo(weatherInfo);
					}
				}else if(type==WEATHER_CURRENT){
					String currentWeather = EntityUtils.toString(response.getEntity());
					saveCurrentWeatherInfo(currentWeather);
				}
				
			}else{
				//服务器返回异常
			}
		} catch (Exception e)
		{
			//连接服务器异常
		}
		
		return null;
	}

	public void saveWeatherInfo(String weatherInfo){
		 
		
		DetailEntity detailed = new DetailEntity();
		DayEntity day1 =new DayEntity();
		DayEntity day2 =new DayEntity();
		DayEntity day3 =new DayEntity();
		LifeEntity life =new LifeEntity();
		
		int week =0; 
		try
		{
			JSONObject jsonObject = new JSONObject(weatherInfo);
			JSONObject weatherObject = jsonObject.getJSONObject("weatherinfo");
			
			// getWeek maps the day name to 0–6, and gives 0 (Monday) for an unknown name.
			week = getWeek(weatherObject.getString("week"));
			
			int img2 = weatherObject.getInt("img2");
			// When img2 is 99 the icon comes from img1 instead. The same rule holds for each later
			// pair: img4/img3, img6/img5 and img8/img7.
			if(img2==99){
				detailed.icon= getIconName(weatherObject.getInt("img1"));
			}else{
				detailed.icon=getIconName(img2);
			}
			detailed.city=weatherObject.getString("city");
			detailed.temp=weatherObject.getString("temp1");
			detailed.weather=weatherObject.getString("weather1");
			detailed.wind=weatherObject.getString("wind1");
			detailed.dress=weatherObject.getString("index_d");
			
			int img4 = weatherObject.getInt("img4");
			if(img4==99){
				day1.icon= getIconName(weatherObject.getInt("img3"));
			}else{
				day1.icon= getIconName(img4);
			}
			// Keeps the text before the first "~", so "30~20" gives "30". A value with no "~" is
			// kept whole.
			day1.maxtemp=weatherObject.getString("temp2").split("~")[0];
			day1.weather=weatherObject.getString("weather2");
			// Moves to the next weekday, wrapping Sunday (6) to Monday (0). Example: a Saturday
			// week (5) gives day1 Sunday, day2 Monday and day3 Tuesday.
			if(week==6){
				week=0;
			}else{
				week++;
			}
			day1.week=weekDays[week];
			
			
			int img6 = weatherObject.getInt("img6");
			if(img6==99){
				day2.icon= getIconName(weatherObject.getInt("img5"));
			}else{
				day2.icon = getIconName(img6);
			}
			day2.maxtemp=weatherObject.getString("temp3").split("~")[0];
			day2.weather=weatherObject.getString("weather3");
			if(week==6){
				week=0;
			}else{
				week++;
			}
			day2.week=weekDays[week];
			
			int img8 = weatherObject.getInt("img8");	
			if(img8==99){
				day3.icon= getIconName(weatherObject.getInt("img7"));
			}else{
				day3.icon = getIconName(img8);
			}
			day3.maxtemp=weatherObject.getString("temp4").split("~")[0];
			day3.weather=weatherObject.getString("weather4");
			if(week==6){
				week=0;
			}else{
				week++;
			}
			day3.week=weekDays[week];
			
			life.index_uv=weatherObject.getString("index_uv");
			life.index_xc=weatherObject.getString("index_xc");
			life.index_tr=weatherObject.getString("index_tr");
			life.index_co=weatherObject.getString("index_co");
			life.index_cl=weatherObject.getString("index_cl");
			life.index_ls=weatherObject.getString("index_ls");
			life.index_ag=weatherObject.getString("index_ag");
			
			Gson gson = new Gson();
			WeatherInfo weather = new WeatherInfo();
			weather.cycode=weatherObject.getString("cityid");
			weather.detailed=gson.toJson(detailed);
			weather.day1=gson.toJson(day1);
			weather.day2=gson.toJson(day2);
			weather.day3=gson.toJson(day3);
			weather.life=gson.toJson(life);
			// The current temperature starts as just the degree sign, and saveCurrentWeatherInfo
			// fills it in later.
			weather.currentTemp="°";
			weather.uptime=JQUtils.getFormatTime();
			
			WeatherDao weatherDao = new WeatherDao(mContext);
			weatherDao.saveWeatherInfo(weather);
			weatherDao.close();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void saveCurrentWeatherInfo(String currentWeather){
		try{
			// what=0 tells the handler the server sent an empty page. what=1 follows once the
			// temperature, with a degree sign added, is saved for the matching cityid. A JSON
			// error sends no message.
			if(currentWeather.trim().equals("<html></html>")){
				//服务器返回空html
				Message msg = new Message();
				msg.what=0;
				mHandler.sendMessage(msg);
				return;
			}
			JSONObject jsonObject = new JSONObject(currentWeather);
			JSONObject weatherObject = jsonObject.getJSONObject("weatherinfo");
			
			WeatherDao weatherDao = new WeatherDao(mContext);
			weatherDao.updateCurrentWeather(weatherObject.getString("temp")+"°", weatherObject.getString("cityid"));
			weatherDao.close();
			Message msg = new Message();
			msg.what=1;
			mHandler.sendMessage(msg);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	public int getWeek(String chineseWeek){
		for(int i=0;i<weekDays.length;i++){
			if(chineseWeek.equals(weekDays[i])){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Pads one-digit ids with a zero: 3 gives "d03", 12 gives "d12".
	 */
	public String getIconName(int iconId){
		String iconName = "";
		if(iconId<10){
			iconName="d"+"0"+Integer.toString(iconId);
		}else{
			iconName="d"+Integer.toString(iconId);
		}
		return iconName;
		
	}

	
}
