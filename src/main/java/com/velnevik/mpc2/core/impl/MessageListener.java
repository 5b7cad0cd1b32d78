/*
 * Holds the handler, message type and listener of one registration, with equality by reference on
 * these parts. When either side has a null type, equals ignores the type. This lets
 * ExchangeHandlerManager remove a handler/listener pair from every type by comparing with a
 * null-type key.
 */
package com.velnevik.mpc2.core.impl;

import com.velnevik.mpc2.core.IExchangeable;
import com.velnevik.mpc2.core.IMessageListener;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

/**
* 用以描述消息监听器的信息对象
*/
class MessageListener {
	private IExchangeable exchangeHandler;
	private Mpc2Protocol.MSG type;
	private IMessageListener listener;

	/**
	 * 构造线程对象
	 * 
	 * @param exchangeHandler 消息通信对象
	 * @param type            类型
	 * @param listener        监听器
	 */
	public MessageListener(IExchangeable exchangeHandler, Mpc2Protocol.MSG type,
                           IMessageListener listener) {
		super();
		this.exchangeHandler = exchangeHandler;
		this.type = type;
		this.listener = listener;
	}

	public IExchangeable getExchangeHandler() {
		return exchangeHandler;
	}

	public Mpc2Protocol.MSG getType() {
		return type;
	}

	public IMessageListener getListener() {
		return listener;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}

		MessageListener another = (MessageListener) obj;
		// Example: a stored (h, A, l) equals a probe (h, null, l), but not a probe (h, B, l).
		if (another.type == null || type == null) {
			return another.exchangeHandler == exchangeHandler
					&& another.listener == listener;
		}
		return another.exchangeHandler == exchangeHandler
				&& another.type == type
				&& another.listener == listener;
	}
}
