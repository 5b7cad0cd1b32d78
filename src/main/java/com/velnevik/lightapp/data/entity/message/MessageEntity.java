package com.velnevik.lightapp.data.entity.message;

/**
 * <p>MessageEntity.java</p>
 * @description:消息内容数据实体
 */

public class MessageEntity {
    //消息ID
    public int m_id;
    //消息标题
    public String mtitle;
    // 消息内容
    public String mcontent;
    // 消息时间
    public String mdate;
    // 是否已读，默认未读
    public transient int isRead = 0;
    //来源（应用/系统）
    public String systemMsg;
    //消息类型
    public transient String mtype;
    /**
     * Like isRead and mtype, skipped by serializers that honour transient, yet MessageDao still
     * stores it.
     */
    public transient String mmessageID;
}
