/*
 * Builds a home screen of launcher tiles and a row of right-side buttons from a HomeClass
 * description, and forwards taps to a WebView as JavaScript. onCreateView either parses the
 * description from shared preferences or, when the host has already set homeData, stores it there.
 * initLauncherItems then turns itemList into tiles and rbitemList into radio buttons. Tile taps
 * reach onItemClick and button taps reach MyClickListener; both run a stored script in webView,
 * which the host must set first. The weather tile's text comes from the weather_* fields, which
 * getWeatherInfo fills from WeatherDao.
 */
package com.velnevik.lightapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velnevik.lightapp.R;
import com.velnevik.lightapp.common.RadioBtnExt;
import com.velnevik.lightapp.data.entity.weather.DetailEntity;
import com.velnevik.lightapp.db.MessageDao;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;
import com.velnevik.lightapp.launcher2.LauncherWorkspaceExt;
import com.velnevik.lightapp.launcher2.NewLauncherItemData;
import com.velnevik.lightapp.model.HomeClass;
import com.velnevik.lightapp.model.LauncherItem;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.ui.launcher.LauncherItemData;
import com.velnevik.ui.launcher.OnLauncherItemChangeListener;
import com.velnevik.ui.launcher.OnLauncherItemClickListener;

import java.util.ArrayList;

public class HomeFragment2 extends Fragment implements OnLauncherItemClickListener{
    private View homeView = null;
    private Context mcontext;
    public LauncherWorkspaceExt mLauncherView;
    public HomeClass homeData;
    public WebView webView;
    private RadioGroup rightBtnGroup;
    /**
     * Text for the weather tile; each field stays null until getWeatherInfo assigns it.
     */
    private String weather_temp;
    private String weather_info;
    private String weather_weather;
    private String weather_iconName;
    private OnLauncherItemChangeListener mOnWorkspaceFromIosListener;

    public HomeFragment2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mcontext = getActivity();
        homeView = inflater.inflate(R.layout.home_activity, container, false);
        mLauncherView = (LauncherWorkspaceExt)homeView.findViewById(R.id.home_v_launcher);
        // Passes 8 and 2 to the launcher view as its page and column sizes.
        mLauncherView.setPageSize(8);
        mLauncherView.setColumnSize(2);
        rightBtnGroup= (RadioGroup)homeView.findViewById(R.id.right_menuBtn_group);

        // With no homeData set, the description is parsed from the homeData preference, which must
        // then hold valid JSON for the item loops to run. Otherwise the given homeData is written
        // there so a later recreation can restore it.
        if (homeData == null){
            String result = SharePreferencesUtils.getStringValue(mcontext, "homeData");
            Gson gson = new Gson();
            homeData = gson.fromJson(result, HomeClass.class);
            initLauncherItems(homeData);
        }else{
            Gson gson = new Gson();
            String data = gson.toJson(homeData);
            SharePreferencesUtils.save(mcontext, "homeData", data);
            initLauncherItems(homeData);
        }
        return homeView;
    }

    // 初始化底部图标
    private void initLauncherItems(HomeClass homeClass) {


        mOnWorkspaceFromIosListener = new OnLauncherItemChangeListener() {


            @Override
            public void onAddItem() {


            }
        };

        mLauncherView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
        ArrayList<NewLauncherItemData> items = new ArrayList<NewLauncherItemData>();
        // Only the types common, weather and message produce tiles, and any other type is skipped.
        // each.type is the receiver of equals, so it must not be null.
        for(LauncherItem each : homeClass.itemList) {
            if (each.type.equals("common")){
                NewLauncherItemData item = new NewLauncherItemData(each.bottomTitle,getIconIdByName(each.icon));
                item.tag = each.jsString;
                item.onItemClickListener = this;
                item.type="common";
                items.add(item);
            }else if(each.type.equals("weather")){
                // The weather tile uses a fixed title and the weather_* fields as they are when
                // this runs. Its tag m_weather is the value onItemClick checks for.
                NewLauncherItemData item = new NewLauncherItemData("天气",getIconIdByName(each.icon),weather_temp,weather_info,weather_weather,"");
                item.weatherIcon = getIconIdByName(weather_iconName);
                item.tag = "m_weather";
                item.onItemClickListener = this;
                item.type="weather";
                items.add(item);
            }else if (each.type.equals("message")){
                    NewLauncherItemData item = new NewLauncherItemData(each.bottomTitle,getIconIdByName(each.icon),"",
                            "","",each.messageNum);
                    item.tag = each.jsString;
                    item.onItemClickListener = this;
                    item.type="message";
                    items.add(item);
            }

        }
        // The match is exact and case-sensitive: only the string true enables editing.
        if (homeClass.isEdit.equals("true")) {
            mLauncherView.setEditable(true);
        } else {
            mLauncherView.setEditable(false);
        }
        mLauncherView.addItemList(items);
        MyClickListener click = new MyClickListener();
        // Each button's id and tag is its list index, which MyClickListener parses back to find
        // the matching jsString.
        for(int i=0;i<homeClass.rbitemList.size();i++){
            RadioBtnExt rb = new RadioBtnExt(mcontext);
            rb.setId(i);
            rb.setButtonDrawable(android.R.color.transparent);
            String imgName = homeClass.rbitemList.get(i).normal_icon;
            // Keeps the part after the last slash, so icons/navigate_btn_exit_normal.png becomes
            // navigate_btn_exit_normal.png. With no slash, lastIndexOf gives -1 and the whole name
            // is kept. Names other than the two below leave only the transparent button drawable.
            imgName = imgName.substring(imgName.lastIndexOf("/")+1,imgName.length());
            if(imgName.equals("navigate_btn_setting_normal.png")){
                rb.setBackgroundResource(R.drawable.navigate_btn_setting);
            }else if(imgName.equals("navigate_btn_exit_normal.png")){
                rb.setBackgroundResource(R.drawable.navigate_btn_exit);
            }

            rb.setTag(i);
            rb.setOnClickListener(click);
            rightBtnGroup.addView(rb);
        }
    }

    private int getMessageNum(){
        // Opens and closes its own MessageDao on every call.
        MessageDao dao = new MessageDao(mcontext);
        int num = dao.getMessageNum();
        dao.close();
        return num;
    }

    @Override
    public void onItemClick(LauncherItemData item) {
        // The weather tile only shows a notice; every other tile's tag is run as JavaScript in
        // webView.
        if(item.tag.equals("m_weather")){
            Toast.makeText(mcontext, "天气功能暂不提供", Toast.LENGTH_SHORT).show();
        }else{
            webView.loadUrl("javascript:"+item.tag);
        }
    }

    public static int dip2px(Context context, float dipValue){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 16 dp at density 2.0 gives
        // 32.5, which becomes 32, and at density 1.5 gives 24.5, which becomes 24.
        return (int)(dipValue * scale + 0.5f);
    }

    private void getWeatherInfo(){
        WeatherDao dao = new WeatherDao(mcontext);
        String cycode = dao.getShowCityCode();
        // With no default city stored, placeholder texts are used and weather_iconName keeps its
        // previous value.
        if(cycode==null||cycode.equals("")){
            dao.close();
            weather_temp = "无";
            weather_info = "无天气信息";
            weather_weather = "请添加天气";
        }else{
            // The DAO is closed right away because only the returned object is needed. If the row
            // is missing, detailed is null, Gson returns null for null input, and the placeholder
            // branch below runs.
            WeatherInfo winfo = dao.getWeatherInfoByCycode(cycode);
            dao.close();
            if(winfo!=null){
                weather_temp = winfo.currentTemp;
                Gson gson = new Gson();
                DetailEntity detail = gson.fromJson(winfo.detailed, DetailEntity.class);
                if (detail != null) {
                    weather_info = detail.city+" 今日  "+detail.temp;
                    weather_weather = detail.weather;
                    weather_iconName = detail.icon;
                }else{
                    weather_temp = "无";
                    weather_info = "无天气信息";
                    weather_weather = "无天气信息";
                }
            }
        }

    }
    public int  getIconIdByName(String iconName) {
        // Builds a fully qualified name of the form package:drawable/name, so the lookup targets
        // the app's drawables; the result is 0 when no such resource exists.
        String resourceName = mcontext.getApplicationContext().getPackageName() + ":drawable/" + iconName;
        return  mcontext.getResources().getIdentifier(resourceName,
                "xml",mcontext.getApplicationContext().getPackageName());
    }
    class MyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The tag set in initLauncherItems indexes homeData.rbitemList, so that list must not
            // change after the buttons are built.
            webView.loadUrl("javascript:"+homeData.rbitemList.get(Integer.parseInt(v.getTag().toString())).jsString);
        }

    }
}
