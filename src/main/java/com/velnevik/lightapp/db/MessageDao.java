/*
 * Reads and writes the message_info table through one SQLiteDatabase, opened in the constructor
 * through JQDbHelper as appstore.db, version 1. The helper is given no create SQL, so message_info
 * is expected to exist already. The callers share that connection and must call close when they
 * are done with it.
 */
package com.velnevik.lightapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnevik.lightapp.data.entity.message.MessageEntity;
import com.velnevik.util.JQUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>MessageDao.java</p>
 *
 * @description:消息内容管理类
 */

public class MessageDao {
    private SQLiteDatabase db;

    public MessageDao(Context context) {
        JQDbHelper helper = new JQDbHelper(context, "appstore.db", 1);
        // This helper resolves appstore.db in the standard databases directory, not the db
        // directory used by JQDbHelper's static methods.
        db = helper.getReadableDatabase();
    }

    /**
     * @return:int未读通知消息条数
     * @Description:获取未读消息条数
     */
    public int getMessageNum() {
        int totalNum = 0;
        String sql = "select count(m_id) as num from message_info where isRead=0";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // A count query always returns exactly one row, so the loop reads one value, which is
            // 0 when there are no unread messages.
            totalNum = cursor.getInt(cursor.getColumnIndex("num"));
        }
        cursor.close();
        return totalNum;
    }

    /**
     * @param:id 消息ID
     * @return:MessageEntity 消息实体
     * @Description:根据消息ID获取消息详情，包括消息类型、内容及摘要
     */
    public MessageEntity getMessageDetailById(String id) {
        // Stays null when no row matches the id; isRead is not read back, so it keeps its default
        // of 0.
        MessageEntity message = null;
        //获取消息实体
        String sql = "select * from message_info where m_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        while (cursor.moveToNext()) {
            message = new MessageEntity();
            message.m_id = cursor.getInt(cursor.getColumnIndex("m_id"));
            message.mtitle = cursor.getString(cursor.getColumnIndex("mtitle"));
            message.mcontent = cursor.getString(cursor.getColumnIndex("mcontent"));
            message.mdate = cursor.getString(cursor.getColumnIndex("mdate"));
            message.systemMsg = cursor.getString(cursor.getColumnIndex("systemMsg"));
            message.mtype = cursor.getString(cursor.getColumnIndex("mtype"));
            message.mmessageID = cursor.getString(cursor.getColumnIndex("mmessageID"));
        }
        cursor.close();
        return message;

    }

    //通知入库
    public void insertMessageInfo(MessageEntity messageEntity) {
        // m_id is left out of the column list, and mdate is set to the current formatted time
        // rather than taken from the entity.
        String sql = "insert into message_info(mtitle,mcontent,mdate,isRead,systemMsg,mtype,mmessageID) values (?,?,?,?,?,?,?)";
        String[] params = new String[]{messageEntity.mtitle, messageEntity.mcontent, JQUtils.getFormatTime(),
                Integer.toString(messageEntity.isRead), messageEntity.systemMsg, messageEntity.mtype, messageEntity.mmessageID};
        db.execSQL(sql, params);
    }

    //删除单条消息
    public void deleteMessageInfo(String m_id) {
        String deleteSql = "delete from message_info where m_id=?";
        String[] params = new String[]{m_id};
        // Deleting an id that does not exist changes nothing and raises no error.
        db.execSQL(deleteSql, params);
    }

    //获取未读消息id和标题列表
    public List<MessageEntity> getMessageInfoList() {
        List<MessageEntity> messageList = new ArrayList<MessageEntity>();
        // Returns only unread messages, newest id first, with only m_id and mtitle filled; with no
        // unread rows the list is empty.
        String getMessageListSql = "select m_id,mtitle from message_info where isRead=0 order by m_id desc";
        Cursor cursor = db.rawQuery(getMessageListSql, null);
        while (cursor.moveToNext()) {
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.m_id = cursor.getInt(cursor.getColumnIndex("m_id"));
            messageEntity.mtitle = cursor.getString(cursor.getColumnIndex("mtitle"));
            messageList.add(messageEntity);
        }
        cursor.close();
        return messageList;

    }

    public void close() {
        if (db != null) {
            try {
                // Any failure while closing is printed and not rethrown.
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
