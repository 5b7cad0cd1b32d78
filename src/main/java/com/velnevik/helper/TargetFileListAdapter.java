/*
 * Shows the entries directly inside one directory as list rows, each with a folder or file icon
 * and the entry name. The constructor takes a single snapshot of the children, and count, item and
 * row lookup all index that same array by position.
 */
package com.velnevik.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnevik.R;

import java.io.File;

public class TargetFileListAdapter extends BaseAdapter {
	private File[] targetList;
	private Context context;

	public TargetFileListAdapter(Context context, File targetFile) {
		this.context = context;
		// listFiles is read only once here, so later changes on disk don't appear until a new
		// adapter is built; the order is whatever the file system returns.
		this.targetList = targetFile.listFiles();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is given; the icon and text of a recycled
		// row are both reset below, so no stale values remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.uncompress_file_item, parent, false);
		}
		File file = targetList[position];
		ImageView imageIcon = (ImageView)convertView.findViewById(R.id.file_icon);
		if (file.isDirectory()) {
			imageIcon.setImageResource(R.drawable.uncompress_folder);
		} else {
			imageIcon.setImageResource(R.drawable.uncompress_file);   
		}
		TextView textFileName = (TextView)convertView.findViewById(R.id.file_name);
		textFileName.setText(file.getName());
		
		return convertView;
	}

}
