package com.velnevik.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

public class FontUtils {
	/**
	 * 设置字体：例如传入myfont.ttf则使用项目assets/fonts下文件名为myfont.ttf的字体
	 */
	public static void setFont(TextView textView,String name){
		// Does nothing for a null view or an empty name. The font is read from assets at
		// fonts/<name>.
		if(textView != null && !TextUtils.isEmpty(name)){
			Typeface typeface = Typeface.createFromAsset(textView.getContext().getAssets(),"fonts/"+name);
			textView.setTypeface(typeface);
		}
	}
}
