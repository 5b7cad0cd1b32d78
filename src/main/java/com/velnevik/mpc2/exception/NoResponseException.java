/*
 * Exception for a request that got no reply; the request constructor puts the request's text into
 * the message.
 */
package com.velnevik.mpc2.exception;

import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

/**
 * 没有获取到返回信号
 */
public class NoResponseException extends ClientException {
    private static final long serialVersionUID = 196998424904723534L;

    public NoResponseException() {
        super();
    }

    public NoResponseException(Mpc2Protocol.Message request) {
        super("No response for request: " + request);
    }

}
