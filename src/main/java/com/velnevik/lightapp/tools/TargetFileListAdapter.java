/*
 * Backs the folder-browsing dialog with one row per entry of a folder, each showing a folder or
 * file icon and the entry's name. The listing is taken once in the constructor, so later changes
 * on disk are not shown. getItem returns the File at a position for the click handler.
 */
package com.velnevik.lightapp.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnevik.lightapp.R;

import java.io.File;

public class TargetFileListAdapter extends BaseAdapter {

    private Context context;
    private File[] targetList;

    public TargetFileListAdapter(Context context, File targetFolder) {
        this.context = context;
        targetList = targetFolder.listFiles();
    }

    @Override
    public int getCount() {
        return targetList.length;
    }

    @Override
    public Object getItem(int position) {
        return targetList[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because the array order stays fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; a reused view has its icon and
        // text overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.jq_uncompress_file_item, parent, false);
        }
        
        File file = targetList[position];
        
        ImageView iconView = (ImageView) convertView.findViewById(R.id.jq_file_icon);
        if (file.isDirectory()) {
            iconView.setImageResource(R.drawable.jq_uncompress_folder);
        } else {
            iconView.setImageResource(R.drawable.jq_uncompress_file);
        }
        
        TextView nameView = (TextView) convertView.findViewById(R.id.jq_file_name);
        nameView.setText(file.getName());
        
        return convertView;
    }

}
