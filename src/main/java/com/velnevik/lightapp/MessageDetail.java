/*
 * Shows one stored message, chosen by the m_id extra, and deletes its database record once it is
 * displayed. The message type sets the behaviour. Type 3 uses a layout with a comment box that
 * posts a reply, type 2 sends a read receipt as soon as it opens, and other types only display.
 * Server replies arrive in onNetworkResponseSucceed, which closes the screen after a successful
 * type 3 reply.
 */
package com.velnevik.lightapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevik.common.JQObjectStores;
import com.velnevik.lightapp.common.AppStoreBaseActivity;
import com.velnevik.lightapp.data.entity.message.MessageEntity;
import com.velnevik.lightapp.data.req.BaseRequest;
import com.velnevik.lightapp.data.resp.LoginResp;
import com.velnevik.lightapp.db.MessageDao;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.log.JQLogger;

import org.json.JSONException;

public class MessageDetail extends AppStoreBaseActivity<BaseRequest,LoginResp> {
    /**
     * Loaded once in onCreate; later methods read its type and server message id from it.
     */
    MessageEntity m;
    private TextView m_title;
    private TextView m_content;
    private ImageButton gobackBtn;
    private EditText comment;
    private Button messageOkBtn;
    JQLogger LOG = JQLogger.getLogger(MessageDetail.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        MessageDao dao = new MessageDao(this);
        // Requires the DAO to return a record, since the type checks below use m directly.
        m = dao.getMessageDetailById(intent.getStringExtra("m_id"));
        // The layout must be chosen before any findViewById. Only the type 3 layout wires up the
        // comment field and OK button, so those stay null for other types.
        if(m.mtype.equals("3")){
            setContentView(R.layout.message);
            comment = (EditText)findViewById(R.id.message_et_comment);
            messageOkBtn = (Button)findViewById(R.id.message_btn_ok);
            messageOkBtn.setOnClickListener(new myClickListener());
        }else{
            setContentView(R.layout.message2);
        }
        setBackGround();//设置背景
        m_title = (TextView)findViewById(R.id.message_detail_tv_title);
        m_content = (TextView)findViewById(R.id.message_detail_tv_content);
        gobackBtn = (ImageButton)findViewById(R.id.message_ib_goback);
        gobackBtn.setOnClickListener(new myClickListener());
        if(m.mtype.equals("2")){
            LOG.d("已阅读，发送回执！");
            // The receipt uses mmessageID, the server-side id, while the delete below uses the
            // local m_id.
            sendReceipt(m.mmessageID);
        }
        m_title.setText(m.mtitle);
        m_content.setText(m.mcontent);
        LOG.d("已经打开消息详细，删除消息记录！！");
        // The record is deleted after its fields have been copied into the views, so the list no
        // longer shows it.
        dao.deleteMessageInfo(Integer.toString(m.m_id));
        dao.close();
    }

    /**
     * Posts a readConfirm_v11 request with the message id and the session id stored in
     * JQObjectStores. The reply comes back through doRequest to onNetworkResponseSucceed.
     */
    public void sendReceipt(String messageId){
        BaseRequest post = new BaseRequest("readConfirm_v11");
        try {
            post.addBizParam("messageid", messageId);
            post.sessionId = (String) JQObjectStores.getInst().getObject("sessionId");
            this.doRequest(post, LoginResp.class);
        } catch (JSONException e) {
            LOG.e("Paramter value is invalid for json");
            e.printStackTrace();
        }

    }

    public void setBackGround(){
        RelativeLayout ly = (RelativeLayout)findViewById(R.id.message_content_lay);
        String uri="com.pactera.zh.app:drawable/bj1_f"+SharePreferencesUtils.getIntValue(this, "iconName");
        int imageResource = this.getResources().getIdentifier(uri, "png", "com.pactera.zh.app");
        if (imageResource != 0) {
            ly.setBackgroundResource(imageResource);
        }
    }
    /**
     * Same request shape as sendReceipt but to phoneReply_v11, with the typed comment text in the
     * message field.
     */
    public void sendComment(){
        BaseRequest post = new BaseRequest("phoneReply_v11");
        try {
            post.addBizParam("messageid", m.mmessageID);
            post.addBizParam("message", comment.getText().toString());
            post.sessionId = (String) JQObjectStores.getInst().getObject("sessionId");
            this.doRequest(post, LoginResp.class);
        } catch (JSONException e) {
            LOG.e("Paramter value is invalid for json");
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkResponseSucceed(LoginResp result) {
        // Only a type 3 message reacts to a reply, so a receipt response for a type 2 message is
        // ignored. The result check ignores case, so YES also counts.
        if (m.mtype.equals("3") && result.result.equalsIgnoreCase("yes")) {
            Toast.makeText(this, "发送表评论成功！！",
                    Toast.LENGTH_SHORT).show();
            MessageDetail.this.onBackPressed();

        }

    }

    class myClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(v.getId()==R.id.message_ib_goback){
                MessageDetail.this.onBackPressed();
            }else if(v.getId()==R.id.message_btn_ok){
                // Whitespace-only text counts as empty and is rejected with a toast instead of
                // being sent.
                if(!comment.getText().toString().trim().equals("")){
                    sendComment();
                }else{
                    Toast.makeText(MessageDetail.this, "评论不能为空",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
