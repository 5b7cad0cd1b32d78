/*
 * Hands out request numbers from one shared counter through a compare-and-set retry loop, so
 * concurrent callers get distinct values.
 */
package com.velnevik.mpc2.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求序号。序号 0 表示不等待响应，响应的序号是请求序号加一，所以只发 1 .. 2^30 之间的序号，
 * 到顶后从 1 重新开始。
 */
public class SequenceMaker {
    private static final int MAX = 1 << 30;
    private static final AtomicInteger sequence = new AtomicInteger();

    public static int next() {
        int next;
        int current;
        do {
            current = sequence.get();
            // At 2^30 the next value wraps to 1, so 0 and 2^30 + 1 never occur.
            next = current >= MAX ? 1 : current + 1;
        } while (!sequence.compareAndSet(current, next));
        return next;
    }
}
