/*
 * Declares a messaging endpoint where listeners are registered per message type, removed by
 * instance, and requests are sent out.
 */
package com.velnevik.mpc2.core;

import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

/**
 * 可收发消息的通讯对象
 */
public interface IExchangeable {
    void addMessageListener(Mpc2Protocol.MSG type, IMessageListener listener);

    void removeMessageListener(IMessageListener listener);

    void send(Mpc2Protocol.Message request);

    /**
     * 收到序号为请求序号加一的响应时调用
     */
    void onMpc2ResponseReceive(Mpc2Protocol.Message response);
}
