/*
 * Callback that Transfer's read loop invokes once per decoded frame, in arrival order.
 */
package com.velnevik.mpc2.core;

import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

/**
 * 接收到一条消息时由 Transfer 的读取线程调用
 */
public interface IMessageReceiveListener {
    void onMessageReceived(Mpc2Protocol.Message message);
}
