package com.velnevik.ui.launcher;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * LAUNCHER数据绑定
 */
public class LauncherViewBinder implements SimpleAdapter.ViewBinder{
	@Override
	public boolean setViewValue(View view, Object data,
			String textRepresentation) {
		// Order matters. An Integer bound to an ImageView is a drawable resource id; an Integer on
		// any other view falls to the badge branch, which casts it to TextView.
		if ((view instanceof ImageView) && (data instanceof Bitmap)) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap((Bitmap) data);
			return true;
		}else if ((data instanceof Integer) && (view instanceof ImageView)) {
			ImageView imageView = (ImageView) view;
			imageView.setImageResource((Integer) data);
			return true;
		} else if ((data instanceof String) && (view instanceof TextView)) {
			TextView textView = (TextView) view;
			textView.setText(data.toString());
			return true;
		} else if ((data instanceof Boolean)) {
			boolean visible = ((Boolean) data).booleanValue();
			view.setVisibility(!visible ? View.GONE : View.VISIBLE);

			return true;
		} else  if (data instanceof View.OnClickListener) {
              view.setOnClickListener((View.OnClickListener) data);
              return true;
		} else if (data instanceof Integer) {
			// 未读数量角标，最多显示99
			int num = ((Integer) data).intValue();
			// Example: 150 shows "99". Zero or negative hides the badge but keeps its space.
			if (num > 0) {
				num = num > 99 ? 99 : num;
				((TextView) view).setText(num + "");
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		// Unmatched types return false so SimpleAdapter applies its default binding.
		return false;
	}
}
