/*
 * Lists MessageEntity items: newView inflates a message_list_item row, and bindView writes the
 * entity's title and numeric id into its two text views.
 */
package com.velnevik.lightapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevik.lightapp.R;
import com.velnevik.lightapp.data.entity.message.MessageEntity;

public class MessageListAdapter extends BaseBizListAdapter<MessageEntity> {

	private Context mcontext;

	public MessageListAdapter(Context context) {
		super(context);
		mcontext = context;
	}

	@Override
	public View newView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				R.layout.message_list_item, null);
	}

	@Override
	public void bindView(View view, Context context, MessageEntity message) {

		TextView titleText = (TextView) view.findViewById(R.id.message_tv_title);
		TextView idText = (TextView) view.findViewById(R.id.message_tv_id);
		titleText.setText(message.mtitle);

		// m_id is an int, so it is turned into text first; an int given straight to setText is
		// treated as a string resource id.
		idText.setText(Integer.toString(message.m_id));
	}

}
