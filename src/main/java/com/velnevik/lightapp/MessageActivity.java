/*
 * Shows the locally stored messages in a list and opens MessageDetail for the tapped one. The list
 * is loaded from MessageDao in onCreate and loaded again in onResume, so records deleted while a
 * detail screen was open are gone on return. onStop flags the application as sent to the
 * background once it is no longer in the foreground.
 */
package com.velnevik.lightapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevik.lightapp.adapter.MessageListAdapter;
import com.velnevik.lightapp.data.entity.message.MessageEntity;
import com.velnevik.lightapp.db.MessageDao;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.util.AppUtils;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.log.JQLogger;

import java.util.List;

public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView messageList;
    private ImageButton gobackBtn;
    private MessageListAdapter messageListAdapter;
    /**
     * List returned by the DAO and handed to the adapter, replaced on each reload.
     */
    private List<MessageEntity> messageEntityList;
    JQLogger LOG = JQLogger.getLogger(MessageActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_list);
        setBackGround();
        initViews();
        initData();
    }

    public void initViews() {
        messageList = (ListView) findViewById(R.id.message_lv_list);
        messageListAdapter = new MessageListAdapter(this);
        messageList.setAdapter(messageListAdapter);
        messageList.setOnItemClickListener(this);
        gobackBtn = (ImageButton) findViewById(R.id.message_ib_goback);
        gobackBtn.setOnClickListener(new myClickListener());
    }

    private void initData(){
        MessageDao dao = new MessageDao(this);
        // The DAO is closed right after reading, and the adapter keeps only the returned list.
        messageEntityList = dao.getMessageInfoList();
        dao.close();
        messageListAdapter.setData(messageEntityList);
        messageListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The message id comes from the tapped row's id view rather than from its position, so it
        // matches what the adapter rendered. The cast requires that view's text to be a String.
        TextView messageIdTv = (TextView)view.findViewById(R.id.message_tv_id);
        String m_id = (String)messageIdTv.getText();
        Intent intent = new Intent(MessageActivity.this,MessageDetail.class);
        intent.putExtra("m_id", m_id);
        startActivity(intent);
    }

    public void setBackGround(){
        LinearLayout ly = (LinearLayout)findViewById(R.id.message_list_lay);
        // The resource name ends with the integer preference iconName, so a value of 2 gives
        // drawable bj1_f2.
        String uri="com.pactera.zh.app:drawable/bj1_f"+SharePreferencesUtils.getIntValue(this, "iconName");
        int imageResource = this.getResources().getIdentifier(uri, "png", "com.pactera.zh.app");
        // getIdentifier returns 0 when no such resource exists, in which case the layout's own
        // background stays.
        if (imageResource != 0) {
            ly.setBackgroundResource(imageResource);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 后台处理
        if (!AppUtils.isAppOnForeground(this)) {
            // Set only when the whole app has left the foreground, not when another of its
            // activities covers this one.
            LightApplication.isToBackStage = true;
        }

    }
    class myClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(v.getId()==R.id.message_ib_goback){
                MessageActivity.this.onBackPressed();
            }
        }
    }
}
