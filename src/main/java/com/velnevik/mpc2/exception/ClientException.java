/*
 * Checked exception for client communication failures, built with or without a message.
 */
package com.velnevik.mpc2.exception;

/**
 * 客户端通讯异常
 */
public class ClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientException() {
        super();
    }

    public ClientException(String message) {
        super(message);
    }
}
