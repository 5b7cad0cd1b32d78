/*
 * Routes inbound protocol messages in two ways: replies go back to the object that sent the
 * matching request, and typed messages go to every listener registered for that type. send records
 * the sending handler under the request's sequence, then passes the message to the default
 * client's transfer. A reply with sequence s is matched against the entry stored under s - 1.
 * Listener dispatch runs on ListenerExecutor threads, so the receiving thread only schedules work.
 */
package com.velnevik.mpc2.core.impl;

import com.velnevik.mpc2.core.IExchangeable;
import com.velnevik.mpc2.core.IMessageListener;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * 消息通讯框架下通讯对象管理类
 * </p>
 */
public final class ExchangeHandlerManager {
    private final static Logger logger = Logger.getLogger(ExchangeHandlerManager.class);
    /**
     * Keyed by request sequence number. Each entry is removed by the first reply that matches it.
     */
    private final Map<Integer, IExchangeable> exchangeHandlerMap = new ConcurrentHashMap<Integer, IExchangeable>();
    private final Map<Mpc2Protocol.MSG, MessageListenerSet> messageListenersMap = new ConcurrentHashMap<Mpc2Protocol.MSG, MessageListenerSet>();

    /**
     * 在提供Mpc2Protocol.Message 数据的入口处调用
     *
     * @param response
     */
    public void onMpc2ResponseReceive(Mpc2Protocol.Message response) {
        // Sequence 0 marks an unpaired message, so no handler lookup happens. Example: a request
        // with sequence 7 is stored under 7, and a reply with sequence 8 removes and calls that
        // handler.
        if (response.getSequence() != 0) {
            IExchangeable handler = exchangeHandlerMap.remove(response
                    .getSequence() - 1);
            if (handler != null) {
                handler.onMpc2ResponseReceive(response);
            }
        }

        if (response.getType() != null) {
            // Listener callbacks are gathered into a separate list first, and only then scheduled
            // one by one.
            List<IMessageListener> listeners = new ArrayList<IMessageListener>();
            MessageListenerSet set = messageListenersMap.get(response
                    .getType());
            if (set != null) {
                for (MessageListener listener : set) {
                    listeners.add(listener.getListener());
                }
            }

            for (IMessageListener listener : listeners) {
                // Each listener is submitted as its own task, so a slow listener does not hold up
                // this thread or the other listeners.
                ListenerExecutor.execute(response, listener);
            }
        }
    }

    /**
     * 增加一个消息通讯监听器
     *
     * @param handler  承载通讯的对象
     * @param type     类型
     * @param listener 响应监听器
     */
    public void addMessageListener(IExchangeable handler, Mpc2Protocol.MSG type,
                                   IMessageListener listener) {
        MessageListenerSet set = messageListenersMap.get(type);
        // The set for a type is created when the first listener for that type is added.
        if (set == null) {
            set = new MessageListenerSet();
            messageListenersMap.put(type, set);
        }

        MessageListener messageListener = new MessageListener(handler, type,
                listener);
        set.add(messageListener);
    }

    /**
     * 移除一个消息监听器
     *
     * @param handler  通讯对象
     * @param listener 监听器
     */
    public void removeMessageListener(IExchangeable handler,
                                      IMessageListener listener) {
        // A null type makes MessageListener.equals compare only the handler and the listener, so
        // this pair is removed under every message type.
        MessageListener messageListener = new MessageListener(handler, null,
                listener);
        for (Mpc2Protocol.MSG msg : messageListenersMap.keySet()) {
            MessageListenerSet set = messageListenersMap.get(msg);
            set.remove(messageListener);

            // Types whose last listener was removed are dropped from the map.
            if (set.isEmpty()) {
                messageListenersMap.remove(msg);
            }
        }
    }

    /**
     * 发送消息通讯请求
     *
     * @param handler 发起发送的通讯对象
     * @param request 请求
     */
    public void send(IExchangeable handler, Mpc2Protocol.Message request) {
        // A null handler or request is ignored without sending anything.
        if (handler != null && request != null) {
            // Sequence 0 is sent without registering a handler, so no reply can be routed back for
            // it.
            if (request.getSequence() != 0) {
                exchangeHandlerMap.put(request.getSequence(), handler);
            }

            Mpc2Client.forDefault().getTransfer().send(request);
        }
    }

}
