/*
 * Runs message listeners away from the caller's thread, on a cached thread pool whose threads have
 * numbered names. execute creates the pool when it is missing or shut down. shutdown stops the
 * pool and clears it, so the next execute builds a new pool and numbering restarts at 0.
 */
package com.velnevik.mpc2.core.impl;

import com.velnevik.mpc2.core.IMessageListener;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * <p>
 * 消息监听助手
 * </p>
 */
public class ListenerExecutor {
    private static ExecutorService executor;

    private static void makeSureReady() {
        if (executor == null || executor.isShutdown()) {
            // The numbering restarts for each new pool, so the first thread is named "Mpc2
            // Listener Processor (0)".
            counter = 0;
            executor = Executors.newCachedThreadPool(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "Mpc2 Listener Processor"
                            + " (" + nextProcessorNumber() + ")");
                }
            });
        }
    }

    private static int counter;

    /**
     * Synchronized because the pool may create threads from several submitting threads at once.
     */
    private static synchronized int nextProcessorNumber() {
        return counter++;
    }

    /**
     * <p>
     * 执行监听动作
     * </p>
     *
     * @param message  响应消息
     * @param listener 消息监听器
     */
    public static void execute(Mpc2Protocol.Message message, IMessageListener listener) {
        makeSureReady();
        // The returned Future is not kept, so an exception thrown by a listener is captured in it
        // and never reported.
        executor.submit(new ListenerCallable(message, listener));
    }

    /**
     * 关闭监听器线程池
     */
    public static void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            // Clearing the field lets the next execute build a new pool. shutdown does not
            // interrupt tasks already submitted.
            executor = null;
        }
    }

    /*
     * 监听线程
     */
    private static class ListenerCallable implements Callable<Void> {
        private Mpc2Protocol.Message message;
        private IMessageListener listener;

        public ListenerCallable(Mpc2Protocol.Message message, IMessageListener listener) {
            this.message = message;
            this.listener = listener;
        }

        @Override
        public Void call() throws Exception {
            // A null listener makes the task a no-op.
            if (listener != null) {
                listener.received(message);
            }
            return null;
        }
    }
}
