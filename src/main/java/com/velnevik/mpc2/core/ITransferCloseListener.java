package com.velnevik.mpc2.core;

/**
 * 链接关闭时调用
 */
public interface ITransferCloseListener {
    /**
     * @param byException 是否因异常（对端关闭或读写失败）而关闭
     * @param cause       关闭的原因
     */
    void onTransferClosed(boolean byException, Exception cause);
}
