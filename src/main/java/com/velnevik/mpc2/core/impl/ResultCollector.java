/*
 * One-shot handoff between a thread that waits for a reply and the thread that delivers it.
 * getResult and getException wait up to the given milliseconds for notifyDone. If the wait ends
 * without notifyDone, they mark the collector done with a null result and a NoResponseException.
 * setResponse must be called before notifyDone so the waiter reads the result.
 */
package com.velnevik.mpc2.core.impl;

import com.velnevik.mpc2.core.IResultCollector;
import com.velnevik.mpc2.exception.ClientException;
import com.velnevik.mpc2.exception.NoResponseException;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import org.apache.log4j.Logger;

/**
 * <p>
 * 同步请求响应数据收集器
 * </p>
 */
public class ResultCollector implements IResultCollector {
	private final static Logger logger = Logger
			.getLogger(ResultCollector.class);
	private Mpc2Protocol.Message request;
	private Mpc2Protocol.Message result;
	private Object lock;
	private boolean done;
	private ClientException error;

	/**
	 * 构造方法
	 * 
	 * @param request 请求数据
	 */
	public ResultCollector(Mpc2Protocol.Message request) {
		this.request = request;
		this.lock = new Object();
	}

	/**
	 * Object.wait(0) waits with no time limit, and a negative timer makes wait throw
	 * IllegalArgumentException.
	 */
	private void checkDone(long timer) {
		if (!done) {
			synchronized (lock) {
				try {
					// done is read again under the lock, so a notifyDone just before is not missed.
					if (!done) {
						lock.wait(timer);
					}
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			}

			// A timeout, an interrupt or a wake-up without notifyDone all end here and count as no
			// response. Later calls return the same outcome without waiting.
			if (!done) {
				setResponse(null);
				setError(new NoResponseException(request));
				done = true;
			}
		}
	}

	@Override
	public ClientException getException(long timer) {
		checkDone(timer);
		return error;
	}

	private void setError(NoResponseException e) {
		this.error = e;
	}

	@Override
	public Mpc2Protocol.Message getResult(long timer) {
		checkDone(timer);
		return result;
	}

	public void setResponse(Mpc2Protocol.Message result) {
		this.result = result;
	}

	/**
	 * <p>
	 * 标记完成，唤醒等待返回结果的线程
	 * <p>
	 */
	public void notifyDone() {
		synchronized (lock) {
			done = true;
			// notify wakes only one waiting thread. Other waiters time out unless they check done
			// before waiting.
			lock.notify();
		}
	}
}
