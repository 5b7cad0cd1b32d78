/*
 * Client lifecycle contract: connect, query state, reconnect, disconnect or shut down, plus a
 * factory for extension contexts of a requested type.
 */
package com.velnevik.mpc2.core;

import com.velnevik.mpc2.core.impl.Mpc2ExtContext;

/**
 * 应用终端通讯框架客户端
 */
public interface IMpc2Client {
    void connect(String host, int port) throws Exception;

    void disconnect();

    boolean isConnected();

    /**
     * 以上次的地址和端口重新连接
     */
    void reConnect() throws Exception;

    void shutdown();

    <T extends Mpc2ExtContext> T createMpc2ExtClient(Class<T> clazz);
}
