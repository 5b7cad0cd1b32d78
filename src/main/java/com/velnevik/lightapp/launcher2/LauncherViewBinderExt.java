/*
 * Binds each value of a SimpleAdapter row to its view by checking the data type and the view type
 * in a fixed order. A String on an ImageView names an image file in the SD card temp folder, and
 * an Integer on an ImageView is a drawable resource. A Boolean sets visibility, and a click
 * listener is attached to the view. Any other Integer drives a count badge. Returning false leaves
 * the value to SimpleAdapter's default binding.
 */
package com.velnevik.lightapp.launcher2;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velnevik.common.JQDeviceInformation;
import com.velnevik.common.JQFrameworkConfig;

public class LauncherViewBinderExt implements SimpleAdapter.ViewBinder{

    @Override
    public boolean setViewValue(View view, Object data,
            String textRepresentation) {
        // The path is the SD card path, then the configured tempfilePath, then "/" and the name; a
        // file that cannot be decoded gives a null bitmap, which clears the image.
        if(data instanceof String && (view instanceof ImageView)){
            ((ImageView)view).setImageBitmap(BitmapFactory.decodeFile(JQDeviceInformation.getSDCardPath() +
                    JQFrameworkConfig.getInst().getConfigValue("tempfilePath")+"/" + data));
            return true;
        }
        // This branch comes before the badge branch, so an Integer bound to an ImageView is always
        // a resource id and never a count.
        if(data instanceof Integer && (view instanceof ImageView)){
            ((ImageView)view).setImageResource((Integer)data);
            return true;
        }
        if(data instanceof String && (view instanceof TextView)){
            ((TextView) view).setText(data.toString());
            return true;
        }
        // This applies to any view type; false uses GONE, so the view also gives up its layout
        // space.
        if(data instanceof Boolean){
            view.setVisibility(((Boolean)data) ? View.VISIBLE : View.GONE);
            return true;
        }
        if(data instanceof View.OnClickListener){
            view.setOnClickListener((View.OnClickListener) data);
            return true;
        }
        // message count badge, capped at 99
        if(data instanceof Integer){
            // Only non-image views reach this branch, and the view is cast to TextView.
            int count = (Integer)data;
            if(count > 0){
                // For example, 150 shows "99" and 7 shows "7", while 0 or a negative count hides
                // the badge with INVISIBLE and keeps its space.
                int shownCount = count > 99 ? 99 : count;
                ((TextView)view).setText(shownCount + "");
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        return false;
    }
}
