package com.velnevik.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;

import com.velnevik.log.JQLogger;

public class WatermarkUtils {

    private static final JQLogger LOG = JQLogger.getLogger(WatermarkUtils.class);

    
    
	/**
	 * Draws onto a new ARGB_8888 copy of the same size, so src is left unchanged. y is the text
	 * baseline.
	 */
	public static Bitmap addWatermark(Bitmap src, String title, Paint textPaint,
			int x, int y) {
		int w = src.getWidth();
		int h = src.getHeight();
		LOG.d("w = " + w + ", " + "h=" + h);
		Bitmap watermarked = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(watermarked);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawText(title, x, y, textPaint);
		return watermarked;
	}
	
	public static Bitmap addWatermark(Bitmap src, String title, int color,
			int fontSize, int gravity, ViewGroup.MarginLayoutParams layoutParams) {
		int imgWidth = src.getWidth();
		int imgHeight = src.getHeight();
		LOG.d("imgWidth = " + imgWidth + ", imgHeight=" + imgHeight);
		Paint paint = new Paint();
		paint.setColor(color);
		// 文字大小
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT);
		float fontWidth = paint.measureText(title);
		int x = 0 ;
		int y = 0 ;
		// TOP and LEFT add to 0, while BOTTOM and RIGHT overwrite. Example: for 1000x800, fontSize
		// 40, rightMargin and bottomMargin 20, text width 200, BOTTOM|RIGHT gives x=780, y=740.
		if((gravity & Gravity.TOP) == Gravity.TOP){
			y += layoutParams.topMargin;
		}
		if((gravity & Gravity.LEFT) == Gravity.LEFT){
			x += layoutParams.leftMargin;
		}
		if((gravity & Gravity.BOTTOM) == Gravity.BOTTOM){
			y = imgHeight - layoutParams.bottomMargin - fontSize;
		}
		if((gravity & Gravity.RIGHT) == Gravity.RIGHT){
			x = imgWidth - layoutParams.rightMargin - (int)fontWidth;
		}
		return addWatermark(src, title, paint, x, y);
	}
	
	
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: 4000x3000 requested at 800x600 gives round(3000/600)=5. 12,000,000/25 is within
        // the 960,000 cap, so the result stays 5.
        if (height > reqHeight || width > reqWidth) {
        	
            // Start from the ratio of the shorter side to its requested size
        	if(width > height){
        		inSampleSize = Math.round((float) height / (float) reqHeight);
        	}else{
        		inSampleSize = Math.round((float) width / (float) reqWidth);
        	}

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of a single
            // tile. We should thus
            // keep growing inSampleSize until the size corresponds to
            // something usable.
            final int totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final int totalPixelsCap = reqWidth * reqHeight * 2;
            float tmpValues = totalPixels;
            float tmpValuesCap = totalPixelsCap;
            // A panorama of 8000x1000 at 800x600 starts at 2. 8,000,000/4 exceeds the cap, so the
            // value grows to 3, since 888,889 is within it.
            while ((tmpValues / (inSampleSize*inSampleSize)) > tmpValuesCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

	
}
