/*
 * Base for extension modules. It sends through the default client's exchange manager, registers
 * listeners with itself as the handler, and supports blocking request/reply. sendForResult stores
 * a ResultCollector under the request's sequence, sends, and returns at once. When the manager
 * passes a reply back through onMpc2ResponseReceive, the collector stored under the reply sequence
 * minus one gets the response and is woken. Subclasses override the lifecycle hooks and can set a
 * one-shot wait time.
 */
package com.velnevik.mpc2.core.impl;

import com.velnevik.mpc2.core.IExchangeable;
import com.velnevik.mpc2.core.IMessageListener;
import com.velnevik.mpc2.core.IResultCollector;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Mpc2模块管理对象
 * </p>
 */
public abstract class Mpc2ExtContext implements IExchangeable {
    /**
     * Pending synchronous requests keyed by request sequence, each removed by its first reply.
     */
    private Map<Integer, ResultCollector> mapResultCollector = new ConcurrentHashMap<Integer, ResultCollector>();
    private static final long NO_SPECIAL_TIMER = -1;
    /**
     * 30 * 1000 = 30000 ms, the wait used when no one-shot value is set.
     */
    private static final long DEFAULT_WAITING_TIMER = 30 * 1000;
    private long tempTimer = NO_SPECIAL_TIMER;

    /**
     * Mpc2模块初始化调用
     */
    public void onInitialize() {
    }

    /**
     * Mpc2模块释放资源调用
     */
    public void onRelease() {
    }

    /**
     * Mpc2链接关闭
     * @param byException 是否因异常（对端关闭或读写失败）而关闭
     * @param cause 关闭的原因
     */
    public void onTransferClosed(boolean byException, Exception cause) {

    }

    /**
     * Applies only to the next getWaitingTimer call.
     */
    protected void setTimerTemporarily(long timer) {
        this.tempTimer = timer;
    }

    protected long getWaitingTimer() {
        long timer = DEFAULT_WAITING_TIMER;

        // The one-shot value is used once and then reset; negative values are ignored. Example:
        // after setTimerTemporarily(5000), calls return 5000 and then 30000.
        if (NO_SPECIAL_TIMER != tempTimer && tempTimer >= 0) {
            timer = tempTimer;
            tempTimer = NO_SPECIAL_TIMER;
        }

        return timer;
    }

    /**
     * 由客户端通讯框架调用
     *
     * @param response
     */
    public final void handleMpc2Response(Mpc2Protocol.Message response) {
        if (response == null) {
            return;
        }

        // A reply with sequence 0 never matches a collector. A reply with sequence 8 completes the
        // collector stored for request 7.
        if (response.getSequence() != 0) {
            ResultCollector collector = mapResultCollector.remove(response
                    .getSequence() - 1);
            if (collector != null) {
                // The response is set before notifyDone, so the woken waiter sees it.
                collector.setResponse(response);
                collector.notifyDone();
            }
        }
    }

    @Override
    public void addMessageListener(Mpc2Protocol.MSG type, IMessageListener listener) {
        Mpc2Client.forDefault().getExchangeManager()
                .addMessageListener(this, type, listener);
    }

    @Override
    public void removeMessageListener(IMessageListener listener) {
        Mpc2Client.forDefault().getExchangeManager()
                .removeMessageListener(this, listener);
    }

    /**
     * <p>
     * 同步发送消息
     * </p>
     *
     * @param request
     * @return {@link IResultCollector}
     */
    protected IResultCollector sendForResult(Mpc2Protocol.Message request) {
        ResultCollector collector = new ResultCollector(request);
        // 发送消息请求
        routeRequest(request, collector);
        return collector;
    }

    /*
     * 路由器
     */
    private void routeRequest(Mpc2Protocol.Message request, ResultCollector collector) {
        // With sequence 0 no collector is stored, so waiting on it ends in a NoResponseException
        // after the timeout.
        if (request.getSequence() != 0) {
            mapResultCollector.put(request.getSequence(), collector);
        }
        send(request);
    }

    @Override
    public void send(Mpc2Protocol.Message request) {
        Mpc2Client.forDefault().getExchangeManager().send(this, request);
    }

    @Override
    public void onMpc2ResponseReceive(Mpc2Protocol.Message response) {
        handleMpc2Response(response);
    }
}
