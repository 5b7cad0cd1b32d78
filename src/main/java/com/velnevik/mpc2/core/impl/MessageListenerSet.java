/*
 * Each change copies the backing array, so iterators walk a stable snapshot.
 */
package com.velnevik.mpc2.core.impl;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 同一消息类型的监听器集合。MessageListener 只定义了 equals，所以按 equals 逐个比较，不用哈希。
 */
class MessageListenerSet extends CopyOnWriteArraySet<MessageListener> {
    private static final long serialVersionUID = 1L;
}
