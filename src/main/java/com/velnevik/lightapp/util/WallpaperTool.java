/*
 * Chooses, stores and decodes background bitmaps from a fixed table of drawable resources. The
 * chosen index is kept in the "wallpaper_data" preferences, and readers fall back to index 0 when
 * it is unset or out of range. Every decode goes through compressBitmap, which picks a sample size
 * for a target size before decoding. The target is the screen, or a size the caller gives.
 */
package com.velnevik.lightapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velnevik.lightapp.R;

import java.util.ArrayList;

public class WallpaperTool
{
	private Context	mContext ;
	private Resources mRes ;
	private static final String WALLPAPER_DATA = "wallpaper_data";
	private static final String WALLPAPER_DATA_ID = "wallpaper_data_id";
	/**
	 * The table has one entry, so the only valid index is 0.
	 */
	private static int []	backGroundResources = {R.drawable.bj1_f1 };
	private static ArrayList<Bitmap> mBackGroundBitmaps = new ArrayList<Bitmap>() ;
	private int mId ;
	
	public WallpaperTool (Context context , Resources res){
		mContext = context ;
		mRes = res  ;
	}
	
	/**
	 * A bounds-only pass reads the image size without allocating pixels. Landscape images (wider
	 * than tall) are compared by height with point.y, others by width with point.x. Example: a
	 * portrait image 2160 px wide against point.x 1080 gives 2. One 1500 px wide gives 1500/1080 =
	 * 1, which is raised to 2, so any image larger than the target is at least halved. Images no
	 * larger than the target keep 1.
	 */
	public Bitmap compressBitmap (int id , Point point){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mRes,
                id, options);
        int inSampleSize=1;
        if(options.outWidth>options.outHeight){
        	
	        if(options.outHeight>point.y){
	        	inSampleSize=options.outHeight/point.y;
	        	inSampleSize=inSampleSize==1?2:inSampleSize;
	        	if(inSampleSize<0){
	        		inSampleSize=1;
	        	}
	        }
        }else{
        	if(options.outWidth>point.x){
	        	inSampleSize=options.outWidth/point.x;
	        	inSampleSize=inSampleSize==1?2:inSampleSize;
	        	if(inSampleSize<0){
	        		inSampleSize=1;
	        	}
	        }
        }
        options.inJustDecodeBounds = false;
        // The decoder rounds sample sizes down to a power of two, so 3 acts as 2.
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(mRes,
                id, options);
        return bitmap ;
	}
	
	/**
	 * Full size of the default display in pixels, as its metrics report it.
	 */
	public Point getDisPlayWH(){
		Point point = new Point();
		DisplayMetrics metric = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metric);
		point.x=metric.widthPixels;
		point.y=metric.heightPixels;
		return point;
	}
	
	public void saveBackGround(int id){
		// Ids outside the resource table are ignored. The id goes where getBackGround reads it, and
		// to iconName, which the message and city screens read.
		if(id>=0&&id<backGroundResources.length){
			mContext.getSharedPreferences(WALLPAPER_DATA, Context.MODE_PRIVATE).edit()
					.putInt(WALLPAPER_DATA_ID, id).commit();
    		SharePreferencesUtils.save(mContext, "iconName", id);
    	}
	}

	public Bitmap getBackGroundById(int id){
		if(id>=0&&id<backGroundResources.length){
			return compressBitmap(backGroundResources[id], getDisPlayWH());
		}else{
			return compressBitmap(backGroundResources[0], getDisPlayWH());
		}
	}
	
	public Bitmap getBackGround(){
		SharedPreferences sp = mContext.getSharedPreferences(WALLPAPER_DATA,
				Context.MODE_PRIVATE);
		// -1 means nothing was ever saved. It, like any id outside the table, falls back to index
		// 0.
		mId = sp.getInt(WALLPAPER_DATA_ID, -1);  
		if(mId>=0&&mId<backGroundResources.length){
			return compressBitmap(backGroundResources[mId], getDisPlayWH());
		}else{
			return compressBitmap(backGroundResources[0], getDisPlayWH());
		}
	}
	
	public int getBackGroundSaveId () {
		SharedPreferences sp = mContext.getSharedPreferences(WALLPAPER_DATA,
				Context.MODE_PRIVATE);
		// Same fallback as getBackGround, so the result is always a valid table index.
		mId = sp.getInt(WALLPAPER_DATA_ID, -1);   
		if(mId>=0&&mId<backGroundResources.length){
			return mId ;
		}else{
			return 0 ;
		}
	}
	
	/**
	 * Fills a static list shared by all instances, emptied first, so each call returns one full
	 * set.
	 */
	public ArrayList<Bitmap> getAllBackGroundBitmap(int w, int h){
		Bitmap bitmap= null ;
		Point point  = new Point(w,h) ;
		mBackGroundBitmaps.clear();
		for(int i = 0 ;i< backGroundResources.length ;i++){
			bitmap = compressBitmap(backGroundResources[i], point);
			mBackGroundBitmaps.add(bitmap) ;
		}
		return mBackGroundBitmaps ;
	}
	

}
