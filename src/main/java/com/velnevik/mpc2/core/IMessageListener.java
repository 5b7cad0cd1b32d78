/*
 * Callback contract that takes one received protocol message per call.
 */
package com.velnevik.mpc2.core;

import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

/**
 * 按消息类型注册的监听器，在监听线程池中执行
 */
public interface IMessageListener {
    void received(Mpc2Protocol.Message message);
}
