/*
 * Shows one ViewPager page per stored city weather record, with a row of dot indicators beneath,
 * and remembers which city is showing. onResume rebuilds everything from WeatherDao each time: a
 * new adapter, the page views made by WeatherPaper, the dots, and finally the page for the saved
 * city code. Swiping calls onPageSelected, which highlights the matching dot and saves that city's
 * code, so the next resume opens on it. onStop sets LightApplication.isToBackStage once the app is
 * no longer in the foreground; PinLoginActivity reads that flag.
 */
package com.velnevik.lightapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnevik.common.JQObjectStores;
import com.velnevik.lightapp.adapter.WeatherAdapter;
import com.velnevik.lightapp.adapter.WeatherPaper;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.util.AppUtils;
import com.velnevik.lightapp.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherActivity extends BaseActivity {
	LayoutInflater mInflater;
	private ImageButton gobackBtn;
	private TextView settingcity;
	/**
	 * Records in page order; index i here matches index i in mPageViews and mImageViews, which
	 * onPageSelected and getSelectedNum rely on.
	 */
	private List<WeatherInfo> wiList;
	private ViewPager mViewPager; 
	private ArrayList<View> mPageViews; 
	
	private ImageView[] mImageViews; 
	private ImageView mImageView; 
	private ViewGroup indicatorViewGroup;
    
    private WeatherAdapter myweatherAdapter;
    /**
     * Long-lived DAO for saving the shown city code; it is opened in onCreate and closed in
     * onDestroy, while other lookups use short-lived instances.
     */
    private WeatherDao wdSaveShow;
	class pageChangeListener implements ViewPager.OnPageChangeListener {

	       public void onPageScrollStateChanged(int state) {
	              
	       }

	       public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	              
	       }

	       /**
	        * Marks only the dot at the selected position as focused and then saves that city's
	        * code. The position indexes wiList directly, so wiList must be in page order.
	        */
	       public void onPageSelected(int position) {
	              for (int i = 0; i < mImageViews.length; i++) 
                  { 
                      if (i == position) 
                      { 
                          mImageViews[i].setBackgroundResource(R.drawable.page_indicator_focused); 
                      } else 
                      { 
                          mImageViews[i].setBackgroundResource(R.drawable.page_indicator); 
                      } 

                  }
	              WeatherInfo wi=wiList.get(position);
	              wdSaveShow.saveShowCityCode(wi.cycode);	              
	       }
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weather_main);
		this.initBackGround();
		mViewPager=(ViewPager)findViewById(R.id.myviewpager);
		indicatorViewGroup = (ViewGroup) findViewById(R.id.mybottomviewgroup);
		settingcity=(TextView)findViewById(R.id.weather_btn_settingcity);
		settingcity.setOnClickListener(new myonClickListener());
		mViewPager.setOnPageChangeListener(new pageChangeListener());
		wdSaveShow=new WeatherDao(this);
		gobackBtn=(ImageButton)findViewById(R.id.weather_ib_goback);
		gobackBtn.setOnClickListener(new myonClickListener());
		/*
		 * 由于前次使用对此activity做过isToBackStage=true 的处理，所以到这里要把isTobackStage改成false
		 */
		LightApplication.isToBackStage = false;
	}
	
	public void initViews()
	{
		
	}
	
	/**
	 * Creates one 20x20 dot per page, with the first dot focused to match page 0. It must run
	 * after initPageViewList has filled mPageViews; with three cities, three dots are added and
	 * dot 0 is highlighted.
	 */
	public void createNavBar()
	{
		   mImageViews = new ImageView[mPageViews.size()]; 
		   for(int i = 0; i < mImageViews.length; i++) 
           { 
              mImageView = new ImageView(this); 
              mImageView.setLayoutParams(new ViewGroup.LayoutParams(20,20)); 
              mImageView.setPadding(20, 0, 20, 0); 
              if (i == 0) { 
                  mImageView.setBackgroundResource(R.drawable.page_indicator_focused); 
              } 
              else { 
                  mImageView.setBackgroundResource(R.drawable.page_indicator); 
              } 
              mImageViews[i] = mImageView; 
              indicatorViewGroup.addView(mImageViews[i]); 
           } 
	}
	
	public void initPageViewList() {
		// Loads the records with a temporary DAO that is closed straight away, turns each record
		// into one page view, and notifies the adapter. The adapter must already exist, which
		// onResume ensures by creating it first.
		WeatherDao wd=new WeatherDao(this);
		this.wiList =wd.getWeatherInfoList();	
		wd.close();
		WeatherPaper weatherpaper=new WeatherPaper(this);	
		mPageViews = new ArrayList<View>(); 
		for(WeatherInfo wi:wiList)
		{
			View v=weatherpaper.getPaper(wi);
			this.mPageViews.add(v);
		}
		myweatherAdapter.setData(mPageViews); 
		myweatherAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Raises the shared flag only when the whole app has left the foreground, not when another
		// screen of this app covers this one.
		if(!AppUtils.isAppOnForeground(WeatherActivity.this)){
			LightApplication.isToBackStage = true;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Old pages and dots are removed first; otherwise each resume would append another set of
		// dots to indicatorViewGroup.
		mViewPager.removeAllViews();
		indicatorViewGroup.removeAllViews();
		this.myweatherAdapter = new WeatherAdapter(); 
	    mViewPager.setAdapter(myweatherAdapter); 
	    initPageViewList();
	    createNavBar();
	    // Selection runs last because it needs wiList from initPageViewList; for example, a saved
	    // code matching the third record selects page 2.
	    mViewPager.setCurrentItem(this.getSelectedNum());		
	}
	/**
	 * Returns the index of the first record whose cycode equals the saved code, or 0 when no code
	 * is saved or no record matches.
	 */
	private int getSelectedNum()
	{
		int result=0;
		WeatherDao wd=new WeatherDao(this);
		String cycode=wd.getShowCityCode();
		if(cycode==null)
		{
			return 0;
		}
		for(int i=0;i<wiList.size();i++)
		{
			if(wiList.get(i).cycode.equals(cycode))
			{
				return i;
				
			}
		}
		return result;
	}
	@Override
	protected void onDestroy() {
		// wdSaveShow is null only if onCreate did not reach its creation, so the null check guards
		// the close.
		if(this.wdSaveShow!=null)
		{
			wdSaveShow.close();
		}
		super.onDestroy();
	}
	@SuppressLint("NewApi")
	public void initBackGround(){
        String filePath = SharePreferencesUtils.getStringValue(this,"backgroudImage");
        JQObjectStores.getInst().putObject("backgroudImage", filePath);
        if (filePath != null) {
            String realFilePath = FilePath.path + "/" + filePath;
            Drawable drawable = BitmapDrawable.createFromPath(realFilePath);
            if (drawable != null) {
            	this.findViewById(R.id.weather_contenet_lay).setBackground(drawable);
            }
        }     
        
    }
	class myonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			// One listener class serves both buttons, so it dispatches on the clicked view's id:
			// settings opens CityManagerActivity and go-back acts like the back key.
			if(v.getId()==R.id.weather_btn_settingcity)
			{
				Intent intent = new Intent(WeatherActivity.this,
						CityManagerActivity.class);
				startActivity(intent);
			}else if(v.getId()==R.id.weather_ib_goback)
			{
				onBackPressed();
			}

		}
		
	}

}
