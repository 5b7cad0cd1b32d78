/*
 * Two waiting getters, one yielding the response message and the other the client exception.
 */
package com.velnevik.mpc2.core;

import com.velnevik.mpc2.exception.ClientException;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

/**
 * 同步请求的结果，最多等待 timer 毫秒
 */
public interface IResultCollector {
    Mpc2Protocol.Message getResult(long timer);

    ClientException getException(long timer);
}
